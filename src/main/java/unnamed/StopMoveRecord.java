/*
 * Two static overloads that end an actor's movement: a Role through resetAction and an Item
 * through clearMove.
 */
package unnamed;

/**
 * Static helpers forwarding to Role and Item.
 */
public final class StopMoveRecord {

    /**
     * These are static forwarders that add no logic beyond the one call.
     */
    public static void stopMove(Role role) {
        role.resetAction();
    }

    public static void stopMove(Item actor) {
        actor.clearMove();
    }
}
