package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * In-memory PNG patcher. Loads a PNG resource, overwrites bytes at a
 * given offset, locates the PLTE chunk, recomputes its CRC-32 via Crc32,
 * and produces an Image from the patched bytes.
 */
public final class PngImageBuilder {

    static {
        byte[] IEND = new byte[] { // empty IEND chunk
            0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE,
            0x42, 0x60, (byte) 0x82
        };
    }

    private byte[] data;
    private int dataStart;
    private int dataEnd;
    private int pixelCount;

    /** Blank constructor. */
    public PngImageBuilder() {
    }

    /** Read a 32-bit big-endian int from this.data at offset. */
    private int readBigEndianInt(int off) {
        return ((this.data[off] & 0xff) << 24) | ((this.data[off + 1] & 0xff) << 16)
                | ((this.data[off + 2] & 0xff) << 8) | (this.data[off + 3] & 0xff);
    }

    /**
     * Scan this.data for the PLTE chunk type bytes 'P','L','T','E', read
     * its big-endian length field, then set pixelCount/dataStart/dataEnd.
     */
    private void locatePalette() {
        // Starts after the fixed 8-byte PNG signature. The loop has no end check, so the data must
        // contain a PLTE chunk.
        int offset = 8;
        while (true) {
            if ((this.data[offset + 4] == 'P' && this.data[offset + 5] == 'L'
                    && this.data[offset + 6] == 'T' && this.data[offset + 7] == 'E')) {
                break;
            }
            int length = this.readBigEndianInt(offset);
            // A chunk is 4 bytes of length, 4 of type, the data, then a 4-byte CRC. Example: an
            // IHDR of length 13 at 8 puts the next chunk at 33.
            offset = offset + length + 8 + 4;
        }

        int chunkLength = this.readBigEndianInt(offset);
        // PLTE entries are 3 bytes each (RGB), so a length of 48 gives 16 entries.
        this.pixelCount = chunkLength / 3;
        offset += 8;
        // dataStart is the first palette byte and dataEnd is where the chunk's CRC sits.
        this.dataStart = offset;
        offset += chunkLength;
        this.dataEnd = offset;
    }

    /** Store the PNG bytes and locate the palette chunk. */
    private void setData(byte[] input) {
        this.data = input;
        this.locatePalette();
    }

    /** Recompute CRC-32 over the palette chunk and write it at dataEnd. */
    private void updateCrc() {
        // A PNG CRC covers the type field plus the data, so it starts 4 bytes before dataStart.
        // Example: 16 entries give 52 bytes.
        int crc = Crc32.crc32(this.data, this.dataStart - 4, this.pixelCount * 3 + 4);
        this.data[this.dataEnd] = (byte) (crc >> 24 & 0xff);
        this.data[this.dataEnd + 1] = (byte) (crc >> 16 & 0xff);
        this.data[this.dataEnd + 2] = (byte) (crc >> 8 & 0xff);
        this.data[this.dataEnd + 3] = (byte) (crc & 0xff);
    }

    /** Recompute CRC, build an Image from the bytes, then release them. */
    public final Image toImage() {
        // Requires patchResource to have run first, since it sets data and the palette positions.
        if (this.data == null) {
            return null;
        }
        this.updateCrc();
        Image result = Image.createImage(this.data, 0, this.data.length);
        // data is released here, so each loaded resource yields one Image.
        this.data = null;
        return result;
    }

    /**
     * Load a PNG resource by name, overwrite bytes at the given offset
     * with the patch buffer, store the patched bytes, and locate the
     * palette in them.
     */
    public final void patchResource(String name, int offset, byte[] patch) {
        try {
            // The lookup goes through name.getClass(), which is java.lang.String's class.
            InputStream in = MIDletBridge.getResourceAsStream(name.getClass(), name);
            // A null stream is reported and leaves data unset, so toImage returns null.
            if (in == null) {
                System.out.println(new StringBuffer().append(name).append("no find").toString());
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            while (true) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                buf.write(b);
            }

            byte[] bytes = buf.toByteArray();

            // offset + patch.length must not exceed the resource length.
            for (int i = 0; i < patch.length; i++) {
                bytes[offset + i] = patch[i];
            }

            // setData runs after patching, so the palette is found in the patched bytes and the
            // later CRC covers them.
            this.setData(bytes);
            buf.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
