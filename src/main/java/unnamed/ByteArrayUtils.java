package unnamed;

import java.util.Arrays;

/**
 * Only the upper bound gets a message naming both values. A negative start, or a start past the
 * end, is left to Arrays.copyOfRange, which throws its own exception.
 */
public abstract class ByteArrayUtils {
    public static byte[] copyRange(byte[] bArr, int i, int i2) {
        byte[] bArrCopyOfRange;
        int length = bArr.length;
        if (i2 > length) {
            throw new IndexOutOfBoundsException("toIndex (" + i2 + ") is greater than size (" + length + ").");
        }
        bArrCopyOfRange = Arrays.copyOfRange(bArr, i, i2);
        Checks.requireNonNullNamed(bArrCopyOfRange, "copyOfRange(...)");
        return bArrCopyOfRange;
    }

    /**
     * Concatenates the formatter's text for each byte, in order. The prefix, separator and suffix
     * appended are all empty. An empty array gives an empty string.
     */
    public static String encodeBytes(byte[] bArr, ByteFormatter formatter) {
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            ((Appendable) sb).append((CharSequence) "");
            int i = 0;
            for (byte b : bArr) {
                i++;
                if (i > 1) {
                    ((Appendable) sb).append((CharSequence) "");
                }
                ((Appendable) sb).append((CharSequence) formatter.apply(Byte.valueOf(b)));
            }
            ((Appendable) sb).append((CharSequence) "");
            String string = sb.toString();
            Checks.requireNonNullNamed(string, "toString(...)");
            return string;
        } catch (Throwable thrown) {
            // Anything the formatter throws, checked or not, propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /** Overwrites secret bytes with zeros once they are no longer needed; null is ignored. */
    public static void wipe(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
