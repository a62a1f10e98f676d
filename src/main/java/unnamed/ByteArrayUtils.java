/*
 * Static byte-array helpers: a copy of a range with a checked upper bound, a string made by
 * formatting each byte, and zeroing of secret data.
 */
package unnamed;

import java.util.Arrays;

public abstract class ByteArrayUtils {
    public static byte[] copyRange(byte[] bytes, int fromIndex, int toIndex) {
        int length = bytes.length;
        // Only toIndex is checked here. A negative fromIndex, or a fromIndex above toIndex, is
        // left for Arrays.copyOfRange to reject.
        if (toIndex > length) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + length + ").");
        }
        byte[] copy = Arrays.copyOfRange(bytes, fromIndex, toIndex);
        Checks.requireNonNullNamed(copy, "copyOfRange(...)");
        return copy;
    }

    public static String encodeBytes(byte[] bytes, ByteFormatter formatter) {
        try {
            StringBuilder sb = new StringBuilder();
            // The prefix, separator and suffix are all empty, so the result is just the formatted
            // bytes joined together. For example, a two-hex-digit formatter turns {1, -1} into
            // "01ff", and an empty array gives "".
            sb.append("");
            int i = 0;
            for (byte b : bytes) {
                i++;
                if (i > 1) {
                    sb.append("");
                }
                sb.append(formatter.apply(Byte.valueOf(b)));
            }
            sb.append("");
            String string = sb.toString();
            Checks.requireNonNullNamed(string, "toString(...)");
            return string;
        } catch (Throwable thrown) {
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
