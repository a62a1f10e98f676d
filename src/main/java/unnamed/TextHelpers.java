/*
 * Static string utilities: blank checks, literal replacement, trimming, prefix and segment
 * extraction, splitting on chars, and phone-number normalisation. Each method works only on its
 * arguments, with no shared state. split and truncate reject negative limits through
 * validateLimit.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class TextHelpers extends TextHelpersBaseThree {
    public static boolean isBlank(CharSequence charSequence) {
        Checks.requireNonNullParam(charSequence, "<this>");
        if (charSequence.length() != 0) {
            IndexRange progression = new IndexRange(0, charSequence.length() - 1);
            if (!(progression instanceof Collection) || !((Collection) progression).isEmpty()) {
                Iterator it = progression.iterator();
                while (it.hasNext()) {
                    char charAt = charSequence.charAt(((IndexRangeIterator) it).nextIndex());
                    if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Replaces every non-overlapping occurrence of oldValue, scanning left to right; with no
     * match, the same string is returned.
     */
    public static String replaceAll(String text, String oldValue, String newValue) {
        Checks.requireNonNullParam(newValue, "newValue");
        int indexOf = text.indexOf(oldValue);
        if (indexOf < 0) {
            return text;
        }
        int length = oldValue.length();
        // With an empty oldValue the search steps one char at a time, so "ab" with "-" becomes
        // "-a-b-".
        int step = length >= 1 ? length : 1;
        int remaining = text.length() + (-length);
        // Capacity is sized for one replacement; a negative value means the int sum overflowed,
        // which is reported as OutOfMemoryError.
        int newLength = newValue.length() + remaining;
        if (newLength >= 0) {
            StringBuilder sb = new StringBuilder(newLength);
            int start = 0;
            do {
                sb.append(text, start, indexOf).append(newValue);
                start = indexOf + length;
                // This break ends the empty-oldValue case after the match at the end of the text,
                // where the next search would find the end again.
                if (indexOf >= text.length()) {
                    break;
                }
                indexOf = text.indexOf(oldValue, indexOf + step);
            } while (indexOf > 0);
            sb.append(text, start, text.length());
            String result = sb.toString();
            Checks.requireNonNullNamed(result, "toString(...)");
            return result;
        }
        throw new OutOfMemoryError();
    }

    /** The first maxLength characters of text, or all of it when shorter. */
    public static String truncate(int maxLength, String text) {
        // A negative maxLength throws IllegalArgumentException.
        validateLimit(maxLength);
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /** Text without leading and trailing whitespace (Character.isWhitespace). */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** Text without any of chars at either end. */
    public static String trimChars(String text, char[] chars) {
        int start = 0;
        int end = text.length();
        // For example, "--a-" with '-' gives "a", and text made only of those chars gives "".
        while (start < end && containsChar(new String(chars), text.charAt(start))) {
            start++;
        }
        while (end > start && containsChar(new String(chars), text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    /** Text without any trailing ch. */
    public static String trimEnd(String text, char ch) {
        int end = text.length();
        // For example, "a//" with '/' gives "a".
        while (end > 0 && text.charAt(end - 1) == ch) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * The prefix is removed once: "aab" with "a" gives "ab".
     */
    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /** Text up to its first '/', or all of it. */
    public static String firstSegment(String text) {
        int slash = text.indexOf('/');
        return slash < 0 ? text : text.substring(0, slash);
    }

    /** Text after the first ch, or missing when there is none. */
    public static String substringAfterChar(String text, char ch, String missing) {
        int index = text.indexOf(ch);
        return index < 0 ? missing : text.substring(index + 1);
    }

    /** Text after the last '.', or missing when there is none. */
    public static String fileExtension(String text, String missing) {
        // The last dot anywhere counts, so "a.b/c" gives "b/c" and "x.tar.gz" gives "gz".
        int index = text.lastIndexOf('.');
        return index < 0 ? missing : text.substring(index + 1);
    }

    public static boolean containsChar(CharSequence text, char ch) {
        return text.toString().indexOf(ch) >= 0;
    }

    public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
        // Locale.ROOT keeps case mapping independent of the device locale, so 'I' maps to 'i' even
        // under a Turkish locale.
        return ignoreCase ? text.toString().toLowerCase(java.util.Locale.ROOT).contains(part.toString().toLowerCase(java.util.Locale.ROOT))
                : text.toString().contains(part);
    }

    /**
     * Splits text at any of the delimiters into at most limit pieces (0: no limit); the last
     * piece keeps the rest. mask is the caller's default-argument mask and changes nothing.
     */
    public static List split(String text, char[] delimiters, int limit, int mask) {
        validateLimit(limit);
        ArrayList parts = new ArrayList();
        int start = 0;
        // The loop stops once limit - 1 pieces exist, so "a,b,c" with ',' and limit 2 gives ["a",
        // "b,c"]; adjacent delimiters give empty pieces, and empty text gives [""].
        for (int i = 0; i < text.length() && (limit == 0 || parts.size() < limit - 1); i++) {
            if (containsChar(new String(delimiters), text.charAt(i))) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    public static void validateLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }

    /**
     * A phone number or code as the server takes it: Persian and Arabic-Indic digits become ASCII,
     * and blanks, hyphens and parentheses are dropped.
     */
    public static String normalizePhone(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Persian digits U+06F0–U+06F9 and Arabic-Indic digits U+0660–U+0669 shift down to
            // '0'–'9'; for example, 1781 - 1728 = 53, which is '5'.
            if (1776 <= ch && ch < 1786) {
                ch -= 1728;
            } else if (1632 <= ch && ch < 1642) {
                ch -= 1584;
            }
            // For example, "(۰۹۱) ۲-3" gives "09123".
            if (!Character.isWhitespace(ch) && ch != '-' && ch != '(' && ch != ')') {
                builder.append(ch);
            }
        }
        return builder.toString();
    }
}
