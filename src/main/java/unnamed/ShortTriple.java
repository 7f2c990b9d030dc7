package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Frame part: three shorts (x, y, z) read from a DataInputStream during
 * SpriteFrame construction. x and y are draw offsets; z is the key parts
 * are searched by.
 */
public final class ShortTriple {

    public short x;
    public short y;
    public short z;

    /** Load from stream. */
    public ShortTriple(DataInputStream in) {
        this.readFields(in);
    }

    private void readFields(DataInputStream in) {
        try {
            // Stream order is x, y, z, each a big-endian two-byte short.
            this.x = in.readShort();
            this.y = in.readShort();
            this.z = in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
