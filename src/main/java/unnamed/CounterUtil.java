package unnamed;

import java.io.DataInputStream;

public final class CounterUtil {
    /**
     * Reads nothing from the stream.
     */
    public CounterUtil(DataInputStream dis) {
    }

    /**
     * Plays move 0 only when stepAccum is zero or below.
     */
    public static void clampCounter(Actor2 actor) {
        if (actor.stepAccum <= 0) {
            actor.playMove(0);
        }
    }
}
