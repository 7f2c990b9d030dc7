/*
 * Reads a length-prefixed, modified UTF-8 string from the data stream on construction and keeps it
 * in a public field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one string read on construction. A read error is printed and leaves text null instead of
 * throwing.
 */
public final class SummonRecord {

    public String text;

    /**
     * The stream must be positioned at the string, and construction advances it past it.
     */
    public SummonRecord(DataInputStream stream) {
        this.readText(stream);
    }

    private void readText(DataInputStream stream) {
        try {
            // Read a modified UTF-8 string from the data stream
            this.text = stream.readUTF();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
