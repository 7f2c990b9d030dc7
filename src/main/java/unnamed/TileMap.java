package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/** Tile map loaded from a binary resource: name lists, a title and two tile layers. */
public final class TileMap {

    public byte columns = 0;
    public byte rows = 0;
    public boolean wrapped = false;

    public byte[] labelFlags;
    public String[] labels;
    public byte[] tagFlags;
    public String[] tags;
    public String[] alternateNames;
    public String[] extraNames;
    public String[] nameList;
    public String title;

    public byte[][] layerOne;
    public byte[][] layerTwo;

    /** Load and parse a binary map file. */
    public TileMap(String path) {
        super();
        this.load(path);
    }

    private void readMap(DataInputStream in) {
        // readStage records the last section begun, so the error message names where parsing
        // stopped.
        int readStage = 0;
        try {
            this.columns = in.readByte();
            this.rows = in.readByte();
            // Only a byte of 1 means wrapped; every other value reads as false.
            this.wrapped = in.readByte() == 1;

            readStage = 1;
            // Counts are signed bytes, so file values 128 to 255 read negative and the section is
            // skipped. A count of zero or less leaves the arrays null.
            int segmentCount = in.readByte();
            if (segmentCount > 0) {
                this.labelFlags = new byte[segmentCount];
                this.labels = new String[segmentCount];
                // Entries interleave a UTF string and then one flag byte.
                for (int i = 0; i < segmentCount; i++) {
                    this.labels[i] = in.readUTF();
                    this.labelFlags[i] = in.readByte();
                }
            }

            readStage = 2;
            int tagCount = in.readByte();
            if (tagCount > 0) {
                this.tagFlags = new byte[tagCount];
                this.tags = new String[tagCount];
                for (int i = 0; i < tagCount; i++) {
                    this.tags[i] = in.readUTF();
                    this.tagFlags[i] = in.readByte();
                }
            }

            readStage = 3;
            int altCount = in.readByte();
            if (altCount > 0) {
                this.alternateNames = new String[altCount];
                for (int i = 0; i < altCount; i++) {
                    this.alternateNames[i] = in.readUTF();
                }
            }

            readStage = 4;
            int extraCount = in.readByte();
            if (extraCount > 0) {
                this.extraNames = new String[extraCount];
                for (int i = 0; i < extraCount; i++) {
                    this.extraNames[i] = in.readUTF();
                }
            }

            readStage = 5;
            int nameCount = in.readByte();
            if (nameCount > 0) {
                this.nameList = new String[nameCount];
                for (int i = 0; i < nameCount; i++) {
                    this.nameList[i] = in.readUTF();
                }
            }

            // The title is read inside stage 5, so a failure here reports 5.
            this.title = in.readUTF();

            readStage = 6;
            // rows and columns are signed bytes. A negative value throws
            // NegativeArraySizeException, which the catch below handles.
            this.layerOne = new byte[this.rows][this.columns];
            for (int r = 0; r < this.layerOne.length; r++) {
                for (int c = 0; c < this.layerOne[0].length; c++) {
                    this.layerOne[r][c] = in.readByte();
                    // Stored tiles are one less than the file byte: 0 becomes -1 and 5 becomes 4.
                    // Byte -128 wraps to 127.
                    this.layerOne[r][c]--;
                }
            }

            readStage = 7;
            this.layerTwo = new byte[this.rows][this.columns];
            for (int r = 0; r < this.layerTwo.length; r++) {
                for (int c = 0; c < this.layerTwo[0].length; c++) {
                    this.layerTwo[r][c] = in.readByte();
                    this.layerTwo[r][c]--;
                }
            }
        } catch (Exception e) {
            // Sections parsed before the failure keep their values; later fields stay null or 0.
            e.printStackTrace();
            System.err.println(new StringBuffer().append("Map Error at :").append(readStage).toString());
        }
    }

    private void load(String resurl) {
        try {
            InputStream raw = MIDletBridge.getResourceAsStream(this.getClass(), resurl);
            DataInputStream in = new DataInputStream(raw);
            this.readMap(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
