/*
 * Construction reads one UTF string, consuming its two-byte length prefix and then the encoded
 * bytes from the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpawnItemRecord {
    public String text;

    public SpawnItemRecord(DataInputStream is) {
        readFrom(is);
    }

    private void readFrom(DataInputStream is) {
        try {
            // If the read fails, text stays null.
            text = is.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
