/*
 * Computes a checksum with one of two engines chosen once in the constructor: argument 1 selects
 * SHA-256 with a 32-byte result, and any other value selects CRC32 with a 4-byte result. Callers
 * feed data through update2 and then call finish, which returns the result and resets the engine
 * so the same instance can hash again.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public final class DigestChecksum extends Hasher {
    public final Object engine;
    public final int variant;

    public DigestChecksum(int n) throws NoSuchAlgorithmException {
        super();
        // Only 1 maps to variant 1; every other argument, including 0 and negatives, falls to the
        // CRC32 branch as variant 0.
        this.variant = n == 1 ? 1 : 0;
        switch (n) {
            default: {
                n = 4;
                this.digestLength = n;
                this.algorithmName = "CRC32";
                this.engine = new CRC32();
                break;
            }
            case 1: {
                n = 32;
                this.digestLength = n;
                this.algorithmName = "SHA-256";
                this.engine = MessageDigest.getInstance("SHA-256");
            }
        }
    }

    @Override
    public final byte[] finish() {
        switch (this.variant) {
            default: {
                MessageDigest messageDigest = (MessageDigest) this.engine;
                byte[] bytes = messageDigest.digest();
                messageDigest.reset();
                return bytes;
            }
            case 0:
                break;
        }
        // The int cast keeps the 32 CRC bits that getValue holds in a long before they are written
        // into four bytes.
        CRC32 crc = (CRC32) this.engine;
        byte[] bytes = new byte[4];
        Utils.writeIntLittleEndian(bytes, 0, (int) crc.getValue());
        crc.reset();
        return bytes;
    }

    @Override
    public final void update2(byte[] bytes, int n, int n2) {
        switch (this.variant) {
            default: {
                ((MessageDigest) this.engine).update(bytes, n, n2);
                return;
            }
            case 0:
                break;
        }
        ((CRC32) this.engine).update(bytes, n, n2);
    }
}
