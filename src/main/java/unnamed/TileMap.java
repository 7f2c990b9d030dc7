/*
 * Parses a binary map resource in one fixed order: column and row counts, a layout flag, two name
 * lists each paired with per-name count bytes, three plain name lists, the music file name, then
 * two rows-by-columns byte grids. load opens the resource and hands the stream to readMap, which
 * fills the public fields directly. A count byte of zero or less leaves its list arrays null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/** Tile map loaded from a binary resource: name lists, the music file and two tile layers. */
public final class TileMap {

    public byte columns = 0;
    public byte rows = 0;
    public boolean randomLayout = false;

    public byte[] itemCounts;
    public String[] itemNames;
    public byte[] enemyCounts;
    public String[] enemyNames;
    public String[] stripImageNames;
    public String[] groundNames;
    public String[] blockNames;
    public String musicFile;

    public byte[][] blockLayer;
    public byte[][] groundLayer;

    /** Load and parse a binary map file. */
    public TileMap(String path) {
        super();
        this.load(path);
    }

    private void readMap(DataInputStream in) {
        // readStage records which section was being read, so the error message can name where
        // parsing stopped; sections read before the failure keep their values.
        int readStage = 0;
        try {
            this.columns = in.readByte();
            this.rows = in.readByte();
            // Only a byte of 1 means randomLayout; every other value reads as false.
            this.randomLayout = in.readByte() == 1;

            readStage = 1;
            // Each count is a signed byte, so a stored count of 128 or above reads as negative and
            // the list is skipped, leaving its arrays null.
            int segmentCount = in.readByte();
            if (segmentCount > 0) {
                this.itemCounts = new byte[segmentCount];
                this.itemNames = new String[segmentCount];
                for (int i = 0; i < segmentCount; i++) {
                    this.itemNames[i] = in.readUTF();
                    this.itemCounts[i] = in.readByte();
                }
            }

            readStage = 2;
            int tagCount = in.readByte();
            if (tagCount > 0) {
                this.enemyCounts = new byte[tagCount];
                this.enemyNames = new String[tagCount];
                for (int i = 0; i < tagCount; i++) {
                    this.enemyNames[i] = in.readUTF();
                    this.enemyCounts[i] = in.readByte();
                }
            }

            readStage = 3;
            int altCount = in.readByte();
            if (altCount > 0) {
                this.stripImageNames = new String[altCount];
                for (int i = 0; i < altCount; i++) {
                    this.stripImageNames[i] = in.readUTF();
                }
            }

            readStage = 4;
            int extraCount = in.readByte();
            if (extraCount > 0) {
                this.groundNames = new String[extraCount];
                for (int i = 0; i < extraCount; i++) {
                    this.groundNames[i] = in.readUTF();
                }
            }

            readStage = 5;
            int nameCount = in.readByte();
            if (nameCount > 0) {
                this.blockNames = new String[nameCount];
                for (int i = 0; i < nameCount; i++) {
                    this.blockNames[i] = in.readUTF();
                }
            }

            // The musicFile is read inside stage 5, so a failure here reports 5.
            this.musicFile = in.readUTF();

            readStage = 6;
            // Grids are indexed [row][column]; a negative rows or columns byte makes this
            // allocation throw, which is reported as stage 6.
            this.blockLayer = new byte[this.rows][this.columns];
            for (int r = 0; r < this.blockLayer.length; r++) {
                for (int c = 0; c < this.blockLayer[0].length; c++) {
                    this.blockLayer[r][c] = in.readByte();
                    // Each cell holds one less than its file byte, so 0 becomes -1 and 5 becomes
                    // 4; -128 wraps to 127 because the decrement narrows back to byte.
                    this.blockLayer[r][c]--;
                }
            }

            readStage = 7;
            this.groundLayer = new byte[this.rows][this.columns];
            for (int r = 0; r < this.groundLayer.length; r++) {
                for (int c = 0; c < this.groundLayer[0].length; c++) {
                    this.groundLayer[r][c] = in.readByte();
                    this.groundLayer[r][c]--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(new StringBuffer().append("Map Error at :").append(readStage).toString());
        }
    }

    private void load(String resurl) {
        try {
            // If this lookup yields null, the DataInputStream still wraps it; the first read
            // inside readMap then throws and reports stage 0, and close throws into the catch
            // below.
            InputStream raw = MIDletBridge.getResourceAsStream(this.getClass(), resurl);
            DataInputStream in = new DataInputStream(raw);
            this.readMap(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
