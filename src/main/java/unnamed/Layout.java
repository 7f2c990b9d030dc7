/*
 * Parses one record from a stream: it skips a short, reads the solid flag, skips an int and two
 * bytes, then reads a row count followed by that many rows of four shorts into grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Layout {
    public short[][] grid;
    public boolean solid;

    public Layout(DataInputStream is) {
        readFrom(is);
    }

    private void readFrom(DataInputStream is) {
        try {
            is.readShort();
            solid = is.readBoolean();
            is.readInt();
            is.readByte();
            is.readByte();
            int rows = is.readShort();
            grid = new short[rows][4];
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < 4; col++) {
                    grid[row][col] = is.readShort();
                }
            }
        } catch (IOException e) {
            // If the stream ends early, grid stays null or partly filled.
            e.printStackTrace();
        }
    }
}
