package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A single animation frame — image layer index, sub-region index,
 * transform byte, and an array of ShortTriples (x, y, z) placing the
 * region for each renderer frame.
 */
public final class SpriteFrame {

    public byte layer;
    public short regionIndex;
    public byte flip;
    public ShortTriple[] parts;

    /** Load from stream. */
    public SpriteFrame(DataInputStream in) {
        this.readFields(in);
    }

    /**
     * Binary search parts array for a given z.
     * Returns matching index or -1 if not found.
     */
    private int findPartIndex(int targetZ) {
        // Requires parts to be non-empty and sorted ascending by z. drawFrame's null check covers
        // the empty case.
        int left = 0;
        int right = this.parts.length - 1;
        int mid = (left + right) >> 1;

        while (true) {
            if ((this.parts[mid].z == targetZ)) {
                return mid;
            }
            if (this.parts[mid].z > targetZ) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
            if (left > right) {
                break;
            }
            mid = (left + right) / 2;
        }
        // This is reached only after the loop breaks with left > right, so it yields -1.
        return (left > right) ? -1 : mid;
    }

    private void readFields(DataInputStream in) {
        try {
            this.layer = in.readByte();
            this.regionIndex = in.readShort();
            this.flip = in.readByte();

            int partCount = in.readShort();
            // A count of zero or less leaves parts null, which drawFrame treats as nothing to
            // draw.
            if (partCount > 0) {
                this.parts = new ShortTriple[partCount];
            }
            for (int i = 0; i < partCount; i++) {
                this.parts[i] = new ShortTriple(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw the part matching the renderer's current frame. flipMode 2
     * mirrors the x offset; a non-zero flipMode is combined with the
     * frame's own transform.
     */
    public final void drawFrame(Graphics g, SpriteRenderer renderer,
                           int screenX, int screenY, int flipMode) {
        if (this.parts == null) {
            return;
        }

        int index = this.findPartIndex(renderer.currentFrame);

        if ((index < 0)) {
            return;
        }
        ShortTriple part = this.parts[index];
        // layer and regionIndex are used as indexes with no range check. Out-of-range values throw
        // ArrayIndexOutOfBoundsException.
        ImageContent img = renderer.images[this.layer];
        Bounds bounds = img.parts[this.regionIndex];

        int xOffset;
        if ((flipMode != 2)) {
            xOffset = (int) part.x;
        } else {
            // MIDP transforms 4 to 7 rotate by 90 or 270 degrees, so the drawn width is the
            // region's height. Example: width 40, part.x 5, height 10 gives an offset of 25.
            if ((this.flip == 4 || this.flip == 7 || this.flip == 6 || this.flip == 5)) {
                xOffset = renderer.width - part.x - bounds.height;
            } else {
                xOffset = renderer.width - part.x - bounds.width;
            }
        }

        int transform;
        // For flips 0 to 3 the two ^2 cancel, so transform is flipMode ^ flip. Example: flipMode 2
        // with flip 0 gives 2.
        if ((flipMode != 0)) {
            if ((this.flip == 4 || this.flip == 7 || this.flip == 6 || this.flip == 5)) {
                transform = flipMode ^ 2 ^ this.flip;
            } else {
                transform = flipMode ^ 2 ^ this.flip ^ 2;
            }
        } else {
            transform = this.flip;
        }

        // In MIDP an anchor of 0 is treated as TOP|LEFT.
        g.drawRegion(img.getImage(), bounds.x, bounds.y, bounds.width,
                     bounds.height, transform,
                     xOffset + screenX, part.y + screenY, 0);
    }
}
