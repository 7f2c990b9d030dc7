/*
 * Holds one Random and small helpers built on it or beside it: inclusive range rolls, in-place
 * rotation of short arrays, and a step that eases a value toward a target.
 */
package unnamed;

import java.util.Random;

/**
 * Random rolls for the map, the AI and kicks, and the title menu wheel.
 */
public final class Animator {

    private Random random = new Random();

    /**
     * A value from lo to hi, both included, e.g. nextInt(1, 4) gives 1, 2, 3 or 4.
     */
    public final int nextInt(int lo, int hi) {
        // hi - lo + 1 is how many values there are; hi equal to lo always gives lo, and hi below
        // lo gives a non-positive bound, which Random.nextInt rejects with
        // IllegalArgumentException.
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Same roll as nextInt. */
    public final int randomInt(int lo, int hi) {
        return nextInt(lo, hi);
    }

    /**
     * Moves every entry one place toward the front; the first goes to the end. Rotates in place
     * and returns the same array.
     */
    public final short[] rotateLeft(short[] frames) {
        // Needs at least one entry, since an empty array throws at frames[0]; a single entry is
        // left unchanged.
        short first = frames[0];
        System.arraycopy(frames, 1, frames, 0, frames.length - 1);
        frames[frames.length - 1] = first;
        return frames;
    }

    /** Moves every entry one place toward the end; the last goes to the front. */
    public final short[] rotateRight(short[] frames) {
        short last = frames[frames.length - 1];
        System.arraycopy(frames, 0, frames, 1, frames.length - 1);
        frames[0] = last;
        return frames;
    }

    /**
     * A third of the distance, or 1 toward target within 2, so repeated steps land exactly on
     * target. For 10 the steps are 3, 2, 1, 1, 1, 1, 1.
     */
    public static int scrollStep(int current, int target) {
        int diff = target - current;
        if (diff == 0) {
            return 0;
        }
        // diff / 3 truncates toward zero, so going from 0 to -10 the steps are -3, -2, -1, -1, -1,
        // -1, -1, mirroring the positive case.
        return diff <= 2 && diff >= -2 ? (diff > 0 ? 1 : -1) : diff / 3;
    }
}
