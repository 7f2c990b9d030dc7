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
            this.value = in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copy the value to the character's speed. */
    public final void applyTo(Character target) {
        // The overload is chosen at compile time by the argument's static type, so the same short
        // lands in speed, startX or power.
        target.speed = this.value;
    }

    /** Copy the value to the role's startX. */
    public final void applyTo(Role target) {
        target.startX = this.value;
    }

    /** Copy the value to the actor's power. */
    public final void applyTo(Actor2 target) {
        target.power = this.value;
    }
}
