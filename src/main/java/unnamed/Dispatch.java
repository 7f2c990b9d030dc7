package unnamed;

/**
 * Static helpers forwarding to Role and Actor2.
 */
public final class Dispatch {

    /**
     * These are static forwarders that add no logic beyond the one call.
     */
    public static void run(Role role) {
        role.resetAction();
    }

    public static void run(Actor2 actor) {
        actor.clearMove();
    }
}
