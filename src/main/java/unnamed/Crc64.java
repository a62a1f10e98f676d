package unnamed;

public final class Crc64 extends Hasher {
    public static final long[][] tables;
    public long crc = -1L;

    // slicing-by-4 lookup tables for the reflected polynomial
    static {
        tables = new long[4][256];
        for (int i = 0; i < 4; i++) {
            for (int i2 = 0; i2 < 256; i2++) {
                // Each table is the previous one advanced by one more byte, which lets update fold
                // four input bytes per step.
                long j = i == 0 ? i2 : tables[i - 1][i2];
                for (int i3 = 0; i3 < 8; i3++) {
                    long j2 = 1 & j;
                    j >>>= 1;
                    if (j2 == 1) {
                        j ^= 0xc96c5795d7870f42L;
                    }
                }
                tables[i][i2] = j;
            }
        }
    }

    @Override
    public final byte[] digest() {
        long j = this.crc;
        // The digest is the inverted register, written low byte first as 8 bytes.
        long j2 = ~j;
        byte[] bArr = {(byte) j2, (byte) (j2 >>> 8), (byte) (j2 >>> 16), (byte) (j2 >>> 24), (byte) (j2 >>> 32), (byte) (j2 >>> 40), (byte) (j2 >>> 48), (byte) (j2 >>> 56)};
        // Resetting to all ones starts the next message fresh.
        this.crc = -1L;
        return bArr;
    }

    @Override
    public final void update(byte[] data, int start, int length) {
        int end = length + start;
        // Stops three short of the end so every pass has four bytes; leftovers go one at a time
        // below.
        int i = end - 3;
        long[][] jArr = tables;
        while (start < i) {
            long j = this.crc;
            int i2 = (int) j;
            this.crc = (j >>> 32) ^ (((jArr[3][(data[start] ^ i2) & 255] ^ jArr[2][((data[start + 1] ^ (i2 >>> 8)) & 255)]) ^ jArr[1][((data[start + 2] ^ (i2 >>> 16)) & 255)]) ^ jArr[0][((data[start + 3] ^ (i2 >>> 24)) & 255)]);
            start += 4;
        }
        while (start < end) {
            this.crc = (this.crc >>> 8) ^ jArr[0][(((int) this.crc) ^ data[start]) & 255];
            start++;
        }
    }
}
