/*
 * Reads one short from a stream at construction and copies it into the hitMask of an Effect, Role
 * or Item on request.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Single short value read from a stream and copied onto other objects. */
public final class HitMaskRecord {

    /**
     * Stays 0 if the read fails.
     */
    public short value = 0;

    /** Load from stream. */
    public HitMaskRecord(DataInputStream in) {
        this.readValue(in);
    }

    private void readValue(DataInputStream in) {
        try {
            // Consumes two bytes. EOFException is an IOException, so a stream that ends early also
            // leaves value 0.
            this.value = in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copy the value to the effect's hitMask. */
    public final void applyTo(Effect target) {
        // The overload is chosen at compile time by the argument's static type, so the same short
        // lands in the effect's, the role's or the item's hitMask.
        target.hitMask = this.value;
    }

    /** Copy the value to the role's hitMask. */
    public final void applyTo(Role target) {
        target.hitMask = this.value;
    }

    /** Copy the value to the item's hitMask. */
    public final void applyTo(Item target) {
        target.hitMask = this.value;
    }
}
