/*
 * A rectangle stored as shorts. Item keeps pos and box in instances, fills their sizes from its
 * data file, moves pos with setX and setY, and clears both with reset. intersects keeps no result
 * between calls; its static fields only hold the two offsets while a call runs.
 */
package unnamed;

/**
 * Rectangle stored as shorts, with a static test of a point against
 * extents around an origin.
 */
public final class Rect {

    public short x = 0;
    public short y = 0;
    public short width = 0;
    public short height = 0;

    /**
     * Static scratch values shared by every intersects call. They carry nothing between calls.
     */
    private static short deltaX = (short) 0;
    private static short deltaY = (short) 0;

    /** Blank constructor. */
    public Rect() {
    }

    /** Reset geometry to origin. */
    public final void reset() {
        this.x = (short) 0;
        this.y = (short) 0;
        this.width = (short) 0;
        this.height = (short) 0;
    }

    /** Assign X. */
    public final void setX(int value) {
        // All setters truncate to short, so 40000 is stored as -25536.
        this.x = (short) value;
    }

    /** Assign Y. */
    public final void setY(int value) {
        this.y = (short) value;
    }

    /** Assign width. */
    public final void setWidth(int value) {
        this.width = (short) value;
    }

    /** Assign height. */
    public final void setHeight(int value) {
        this.height = (short) value;
    }

    /** Assign all four fields at once. */
    public final void set(int x, int y, int width, int height) {
        // Each argument is cast on its own, so one out-of-range value changes only its own field.
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * Tests whether (ax, ay) lies within range of (bx, by): positive
     * offsets are checked against bw/bh, negative ones against b's width
     * and height.
     */
    public static boolean intersects(int ax, int ay, Rect b,
                                   int bx, int by, int bw, int bh) {
        // The difference is truncated to short, so 40000 becomes -25536 and takes the negative
        // branch.
        deltaX = (short) (ax - bx);
        deltaY = (short) (ay - by);

        // Bounds are inclusive. Positive offsets test bw and bh, negative ones b.width and
        // b.height. Example: with bw 10 and b.width 4, an offset of 8 hits and -8 misses.
        if ((deltaX >= 0)) {
            if ((deltaY >= 0)) {
                // Both offsets are non-negative, so the point is tested against bw by bh; for
                // example, (5, 12) with bw 10 and bh 10 misses on y.
                if ((deltaX <= bw && deltaY <= bh)) {
                    return true;
                }
                return false;
            }
            // Positive x and negative y: x is checked against bw, and the size of y against
            // b.height.
            if ((deltaX <= bw && -deltaY <= b.height)) {
                return true;
            }
            return false;
        }
        if ((deltaY >= 0)) {
            // Negative x and positive y: the size of x is checked against b.width, and y against
            // bh.
            if ((-deltaX <= b.width && deltaY <= bh)) {
                return true;
            }
            return false;
        }
        // Both offsets are negative, so only b's own width and height matter and bw and bh are
        // ignored.
        if ((-deltaX <= b.width && -deltaY <= b.height)) {
            return true;
        }
        return false;
    }
}
