/*
 * Computes SHA-256 when the algorithm is 1, and CRC32 for any other value, over the bytes passed
 * to write. The constructor sets label to the algorithm name and position to the output length: 32
 * bytes for SHA-256, 4 for CRC32. toBytes returns the result and resets the state, so the same
 * instance can start a new checksum.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public final class Digest extends ByteSource {
    public final Object state;
    public final int algorithm;

    public Digest(int algorithm) throws NoSuchAlgorithmException {
        // Any value other than 1, such as 5, is stored as 0, so write and toBytes take the CRC32
        // branch.
        this.algorithm = algorithm == 1 ? 1 : 0;
        switch (algorithm) {
            case 1:
                this.state = MessageDigest.getInstance("SHA-256");
                this.label = "SHA-256";
                this.position = 32;
                return;
            default:
                this.state = new CRC32();
                this.label = "CRC32";
                this.position = 4;
                return;
        }
    }

    @Override
    public final void write(byte[] data, int offset, int length) {
        switch (this.algorithm) {
            case 0:
                ((CRC32) this.state).update(data, offset, length);
                return;
            default:
                ((MessageDigest) this.state).update(data, offset, length);
                return;
        }
    }

    @Override
    public final byte[] toBytes() {
        switch (this.algorithm) {
            case 0:
                byte[] ret = new byte[4];
                CRC32 crc = (CRC32) this.state;
                // The long CRC value holds 32 bits, so the int cast keeps all of them; they are
                // written as four little-endian bytes.
                ClientBuilder.writeIntLittleEndian(ret, 0, (int) crc.getValue());
                crc.reset();
                return ret;
            default:
                MessageDigest messageDigest = (MessageDigest) this.state;
                byte[] hash = messageDigest.digest();
                messageDigest.reset();
                return hash;
        }
    }
}
