/*
 * settle restarts move animation 0 on an Item whose accumulated step is not positive; because the
 * index is 0, it never counts on the player, even in mode 1.
 */
package unnamed;

import java.io.DataInputStream;

public final class SettleRecord {
    /**
     * Reads nothing from the stream.
     */
    public SettleRecord(DataInputStream dis) {
    }

    /**
     * Plays move 0 only when stepAccum is zero or below.
     */
    public static void settle(Item actor) {
        if (actor.stepAccum <= 0) {
            actor.playMove(0);
        }
    }
}
