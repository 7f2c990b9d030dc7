/*
 * Holds a rectangle read from a DataInputStream as four big-endian shorts: x, y, width and height,
 * in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Bounds {

    public short x;
    public short y;
    public short width;
    public short height;

    public Bounds(DataInputStream stream) {
        this.readBounds(stream);
    }

    private void readBounds(DataInputStream stream) {
        try {
            this.x = stream.readShort();
            this.y = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
