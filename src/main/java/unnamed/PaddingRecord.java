package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Reads and discards 2 bytes and 4 shorts from the stream. */
public final class PaddingRecord {

    /** Load by discarding fields. */
    public PaddingRecord(DataInputStream in) {
        this.readFields(in);
    }

    private void readFields(DataInputStream in) {
        try {
            // Consumes 10 bytes (2 + 4 × 2) only to keep the stream positioned for the next
            // record.
            in.readByte();
            in.readByte();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
