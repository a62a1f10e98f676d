/*
 * Computes a 64-bit CRC over byte ranges using four static lookup tables that are built once per
 * class load. The update method folds bytes into the crc field four at a time and then one at a
 * time. The digest method inverts the running value, writes it out low byte first, and resets the
 * state so the instance can hash the next input.
 */
package unnamed;

public final class Crc64 extends Hasher {
    public static final long[][] tables;
    public long crc = -1L;

    // slicing-by-4 lookup tables for the reflected polynomial
    static {
        tables = new long[4][256];
        for (int t = 0; t < 4; t++) {
            for (int b = 0; b < 256; b++) {
                // Table 0 starts from the byte value itself. Each later table takes the previous
                // table's entry through eight more bit steps, so update can consume four bytes in
                // one step.
                long value = t == 0 ? b : tables[t - 1][b];
                for (int bit = 0; bit < 8; bit++) {
                    long lowBit = 1 & value;
                    value >>>= 1;
                    if (lowBit == 1) {
                        value ^= 0xc96c5795d7870f42L;
                    }
                }
                tables[t][b] = value;
            }
        }
    }

    @Override
    public final byte[] digest() {
        // The crc field starts at all ones (-1) and is inverted here. Byte 0 of the result holds
        // the lowest 8 bits.
        long value = ~this.crc;
        byte[] result = {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24), (byte) (value >>> 32), (byte) (value >>> 40), (byte) (value >>> 48), (byte) (value >>> 56)};
        this.crc = -1L;
        return result;
    }

    @Override
    public final void update(byte[] data, int start, int length) {
        int end = length + start;
        // With lastBlock = end - 3, the loop only runs while start + 3 < end. For example, start 0
        // and length 10 give blocks at 0 and 4, and bytes 8 and 9 go through the single-byte loop.
        int lastBlock = end - 3;
        while (start < lastBlock) {
            long crc = this.crc;
            int low = (int) crc;
            // Only the low 32 bits of crc mix with the four data bytes. The high 32 bits shift
            // down unchanged into the result.
            this.crc = (crc >>> 32) ^ (((tables[3][(data[start] ^ low) & 255] ^ tables[2][((data[start + 1] ^ (low >>> 8)) & 255)]) ^ tables[1][((data[start + 2] ^ (low >>> 16)) & 255)]) ^ tables[0][((data[start + 3] ^ (low >>> 24)) & 255)]);
            start += 4;
        }
        while (start < end) {
            this.crc = (this.crc >>> 8) ^ tables[0][(((int) this.crc) ^ data[start]) & 255];
            start++;
        }
    }
}
