package unnamed;

/**
 * Minimal CRC-32 implementation (IEEE 802.3 polynomial). Used by
 * PngImageBuilder to recompute the PLTE chunk CRC after patching
 * a PNG in memory.
 */
public final class Crc32 {

    /**
     * Built lazily on the first computeCrc call and reused afterwards.
     */
    private static int[] crcTable;

    public Crc32() {
        // Blank constructor; state is held in the static crcTable array.
    }

    /**
     * Compute CRC-32 over buf[offset .. offset + count - 1].
     * The returned int is the final, complemented CRC.
     */
    public static int crc32(byte[] buf, int offset, int count) {
        int crc = computeCrc(buf, offset, count);
        // The standard final inversion. For ASCII "123456789" the result is 0xCBF43926.
        return ~crc;
    }

    /**
     * Build the standard 256-entry CRC-32 lookup table using the
     * reflected polynomial 0xEDB88320.
     */
    private static void buildTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = (c >>> 1) ^ 0xEDB88320;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /** Run the byte-by-byte table-driven CRC loop without applying the final ~. */
    private static int computeCrc(byte[] buf, int offset, int count) {
        if (crcTable == null) {
            buildTable();
        }
        // The register starts at all ones, as CRC-32 requires.
        int c = -1;
        for (int i = offset; i < count + offset; i++) {
            // & 0xFF removes sign extension from the byte, and >>> keeps the shift unsigned.
            c = crcTable[(buf[i] ^ c) & 0xFF] ^ (c >>> 8);
        }
        return c;
    }
}
