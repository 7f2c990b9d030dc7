/*
 * Reads one short from a stream when constructed and copies it into a Role's statusFlags on
 * request.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Flags {
    public short value = 0;

    public Flags(DataInputStream is) {
        readFrom(is);
    }

    private void readFrom(DataInputStream is) {
        try {
            value = is.readShort();
        } catch (IOException e) {
            // If the read fails, value stays 0.
            e.printStackTrace();
        }
    }

    public final void applyToPlayer(Role player) {
        player.statusFlags = value;
    }
}
