/*
 * Stateful filter that processes a byte stream in consecutive chunks through repeated filter
 * calls. nowPos keeps the stream offset of the chunk start, which the target arithmetic needs.
 * prevMask keeps which of the last three positions held E8/E9 candidates, so a pattern can span
 * chunk boundaries. Each call returns how many bytes it finished; the unfinished tail must be
 * passed again at the start of the next call.
 */
package unnamed;

// Converts the absolute targets of x86 CALL/JMP (E8/E9) instructions back to relative ones.
public final class X86BranchFilter implements ByteFilter {
    public static final boolean[] MASK_TO_ALLOWED_STATUS = {true, true, true, false, true, false, false, false};
    public static final int[] MASK_TO_BIT_NUMBER = {0, 1, 2, 2, 3, 3, 3, 3};
    public int nowPos;
    public int prevMask;

    @Override
    public final int filter(byte[] buffer, int pos, int len) {
        int bufferSize = pos + len;
        int prevPos = pos - 1;
        int i = pos;
        while (true) {
            // An opcode is examined only if its four operand bytes also lie in the chunk.
            int limit = bufferSize - 5;
            if (i <= limit) {
                // Masking the lowest bit matches both 0xE8 and 0xE9.
                if ((buffer[i] & 254) == 232) {
                    check: {
                        int distance = i - prevPos;
                        // If the previous candidate is 4 or more bytes back, it no longer affects
                        // this one.
                        if ((distance & -4) != 0) {
                            this.prevMask = 0;
                        } else {
                            // Ages the history by the gap; for example, mask 1 with a distance of
                            // 2 becomes 2.
                            int mask = (this.prevMask << (distance - 1)) & 7;
                            this.prevMask = mask;
                            if (mask != 0) {
                                // Masks 3, 5, 6 and 7 mark this opcode as too close to earlier
                                // ones. It is then left unchanged but still recorded as a
                                // candidate.
                                if (!MASK_TO_ALLOWED_STATUS[mask]) {
                                    this.prevMask = (mask << 1) | 1;
                                    prevPos = i;
                                    break check;
                                }
                                int numByte = buffer[(i + 4) - MASK_TO_BIT_NUMBER[mask]] & 255;
                                if (numByte == 0 || numByte == 255) {
                                    this.prevMask = (mask << 1) | 1;
                                    prevPos = i;
                                    break check;
                                }
                            }
                        }
                        int highByte = buffer[i + 4] & 255;
                        // Only operands whose top byte is 0x00 or 0xFF are converted; any other
                        // value means the bytes are not treated as a branch target.
                        if (highByte == 0 || highByte == 255) {
                            int offset = i + 1;
                            int src = Utils.readIntLittleEndian(buffer, offset);
                            int dest;
                            while (true) {
                                // Subtracts the stream position of the instruction's end, five bytes
                                // past the opcode. The stream position is nowPos plus the offset
                                // within this call.
                                dest = src - (this.nowPos + i - pos + 5);
                                if (this.prevMask == 0) {
                                    break;
                                }
                                // When earlier candidates overlap this operand, a result whose
                                // checked byte is 0x00 or 0xFF is inverted in its low bits and
                                // converted again.
                                int shift = MASK_TO_BIT_NUMBER[this.prevMask] * 8;
                                int opByte = ((byte) (dest >>> (24 - shift))) & 255;
                                if (opByte != 0 && opByte != 255) {
                                    break;
                                }
                                src = dest ^ ((1 << (32 - shift)) - 1);
                            }
                            // Sign-extend the 25-bit target.
                            Utils.writeIntLittleEndian(buffer, offset, (dest << 7) >> 7);
                            prevPos = i;
                            // Together with the i++ below, this skips the four rewritten operand
                            // bytes.
                            i += 4;
                        } else {
                            this.prevMask = (this.prevMask << 1) | 1;
                            prevPos = i;
                        }
                    }
                }
                i++;
            } else {
                // Ages prevMask by the distance from the last candidate to the stop point, so the
                // next call continues the same history.
                int distance = i - prevPos;
                if ((distance & (-4)) != 0) {
                    this.prevMask = 0;
                } else {
                    this.prevMask <<= distance - 1;
                }
                // With pos 0, len 10 and no conversions, the loop stops at i = 6 and returns 6, so
                // bytes 6 to 9 must be supplied again next call.
                int processed = i - pos;
                this.nowPos += processed;
                return processed;
            }
        }
    }
}
