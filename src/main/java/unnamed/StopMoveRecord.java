package unnamed;

/**
 * Static helpers forwarding to Role and Actor2.
 */
public final class StopMoveRecord {

    /**
     * These are static forwarders that add no logic beyond the one call.
     */
    public static void stopMove(Role role) {
        role.resetAction();
    }

    public static void stopMove(Actor2 actor) {
        actor.clearMove();
    }
}
