/*
 * Encodes bytes as URL-safe base64 without padding, and decodes that form back to bytes.
 * encodeStandard reuses the URL-safe encoder, swaps '-' and '_' for '+' and '/', and pads with '='
 * to a multiple of four. decode accepts only the URL-safe alphabet through decodeTable, so
 * standard-alphabet text containing '+' or '/' is rejected, while '=' padding is stripped first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public abstract class Base64 {

    /**
     * Maps each ASCII code to its 6-bit value, or -1 for any character outside the URL-safe
     * alphabet; it is sized 128 so decode can index it directly after ruling out chars of 128 or
     * more.
     */
    public static final int[] decodeTable;

    static {
        int[] table = new int[128];
        for (int i = 0; i < table.length; i++) {
            table[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            table["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(i)] = i;
        }
        decodeTable = table;
    }

    public static byte[] decode(String text) {
        Checks.requireNonNullParam(text, "text");
        String trimmed = TextHelpers.trimChars(text, new char[]{'='});
        // A single leftover character carries only 6 bits, too few for a byte, so such lengths
        // cannot come from any encoding; for example 5 characters is rejected, while 6 characters
        // (36 bits) yields 4 bytes.
        if (trimmed.length() % 4 == 1) {
            throw new IllegalArgumentException("bad base64");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(trimmed.length() * 3 / 4);
        int bitBuffer = 0;
        int bitCount = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            // Chars of 128 or more would index past the table, so they are mapped to -1 here and
            // rejected below.
            int value = ch < 128 ? decodeTable[ch] : -1;
            if (value < 0) {
                throw new IllegalArgumentException("bad base64");
            }
            // Bits accumulate 6 at a time, and one byte is emitted whenever 8 are pending. For
            // "QQ" (16, 16): 16, then 1040 with 12 bits, which emits (1040 >> 4) & 255 = 65 and
            // discards the 4 leftover bits. Only the low 14 bits are ever read, so the buffer
            // overflowing its high bits does no harm.
            bitBuffer = (bitBuffer << 6) | value;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out.write((bitBuffer >> bitCount) & 255);
            }
        }
        byte[] byteArray = out.toByteArray();
        Checks.requireNonNullNamed(byteArray, "toByteArray(...)");
        return byteArray;
    }

    public static String encodeUrlSafe(byte[] bytes) {
        Checks.requireNonNullParam(bytes, "bytes");
        // Capacity is 4n/3 rounded up, the exact unpadded output length.
        StringBuilder sb = new StringBuilder(((bytes.length * 4) + 2) / 3);
        int i = 0;
        // Encodes whole 3-byte groups only; any remaining 1 or 2 bytes are handled after the loop.
        while (i + 2 < bytes.length) {
            int triple = ((bytes[i] & 255) << 16) | ((bytes[i + 1] & 255) << 8) | (bytes[i + 2] & 255);
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((triple >> 18) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((triple >> 12) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((triple >> 6) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(triple & 63));
            i += 3;
        }
        int length = bytes.length - i;
        // One remaining byte needs 2 characters and two need 3, and no '=' is added. For example,
        // {0x41} gives bits 0x410000, whose top two 6-bit groups are 16 and 16, producing "QQ".
        if (length == 1) {
            int bits = (bytes[i] & 255) << 16;
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((bits >> 18) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((bits >> 12) & 63));
        } else if (length == 2) {
            int bits = ((bytes[i] & 255) << 16) | ((bytes[i + 1] & 255) << 8);
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((bits >> 18) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((bits >> 12) & 63));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((bits >> 6) & 63));
        }
        String string = sb.toString();
        Checks.requireNonNullNamed(string, "toString(...)");
        return string;
    }

    public static String encodeStandard(byte[] bytes) {
        Checks.requireNonNullParam(bytes, "bytes");
        String urlSafe = encodeUrlSafe(bytes);
        String replaced = urlSafe.replace('-', '+');
        Checks.requireNonNullNamed(replaced, "replace(...)");
        String standard = replaced.replace('_', '/');
        Checks.requireNonNullNamed(standard, "replace(...)");
        // Pads to a multiple of four; a length of 6 gives 2 '=', while the outer % 4 makes a
        // length of 8 give 0 rather than 4.
        int i = (4 - (standard.length() % 4)) % 4;
        if (i < 0) {
            throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + i + ".");
        }
        String padding;
        if (i == 0) {
            padding = "";
        } else if (i == 1) {
            padding = "=";
        } else {
            // Only the 2- and 3-character cases reach here, because 0 and 1 are handled above.
            char[] chars = new char[i];
            for (int j = 0; j < i; j++) {
                chars[j] = '=';
            }
            padding = new String(chars);
        }
        return standard + padding;
    }
}
