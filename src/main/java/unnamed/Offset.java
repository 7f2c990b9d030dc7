/*
 * Holds an x,y pair read from a stream as two big-endian shorts, and copies it onto the box of an
 * Effect, Role or Item.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Offset {
    public short x = 0;
    public short y = 0;

    public Offset(DataInputStream is) {
        read(is);
    }

    /**
     * x is read before y; on an IOException the stack trace is printed and any field not yet read
     * keeps 0.
     */
    private void read(DataInputStream dis) {
        try {
            this.x = dis.readShort();
            this.y = dis.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void applyTo(Effect target) {
        target.bounds.setX(this.x);
        target.bounds.setY(this.y);
    }

    public final void applyTo(Role target) {
        target.hitBox.setX(this.x);
        target.hitBox.setY(this.y);
    }

    public final void applyTo(Item target) {
        target.box.setX(this.x);
        target.box.setY(this.y);
    }
}
