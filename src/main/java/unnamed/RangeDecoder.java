/*
 * Decodes bits with an adaptive binary range coder. Each probability is a value out of 2048 that
 * decodeBit both uses and updates, bitTreeDecode chains bits into a number, and normalize shifts
 * the next buffer byte into code.
 */
package unnamed;

import java.util.Arrays;

public final class RangeDecoder {
    public int range = 0;
    public int code = 0;
    public final byte[] buffer;
    public int bufferPos;

    public RangeDecoder(ByteSource2 source) {
        buffer = source.readBytes(65531);
        bufferPos = buffer.length;
    }

    public static final void initProbs(short[] probs) {
        Arrays.fill(probs, (short) 1024);
    }

    /**
     * Gives 0 when code is below range scaled by s/2048. A 0 raises s=1024 to 1056, and a 1 lowers
     * it to 992.
     */
    public final int decodeBit(short[] probs, int index) throws CorruptDataException {
        normalize();
        short s = probs[index];
        int bound = (range >>> 11) * s;
        int bit;
        // unsigned comparison of code against bound
        if (Integer.compare(code ^ 0x80000000, 0x80000000 ^ bound) < 0) {
            range = bound;
            probs[index] = (short) (s + (2048 - s >>> 5));
            bit = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (s - (s >>> 5));
            bit = 1;
        }
        return bit;
    }

    /**
     * Starts at node 1 and appends one bit per step; with 8 entries it reads 3 bits and returns 0
     * to 7.
     */
    public final int bitTreeDecode(short[] probs) throws CorruptDataException {
        int i = 1;
        do {
            int shifted = i << 1;
            i = decodeBit(probs, i) | shifted;
        } while (i < probs.length);
        return i - probs.length;
    }

    public final void normalize() throws CorruptDataException {
        int range = this.range;
        // pull in the next input byte once the top byte of the range is empty
        if ((~0xffffff & range) == 0) {
            try {
                code = code << 8 | buffer[bufferPos++] & 0xff;
                this.range = range << 8;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new CorruptDataException();
            }
        }
    }
}
