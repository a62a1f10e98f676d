package unnamed;

import java.util.Collection;
import java.util.Iterator;

public abstract class TextHelpers extends TaskBaseThree {
    /**
     * True for empty text, and for text made only of whitespace or space characters.
     */
    public static boolean isBlank(CharSequence charSequence) {
        m1.j(charSequence, "<this>");
        if (charSequence.length() != 0) {
            j1 progression = new l1(0, charSequence.length() - 1, 1);
            if (!(progression instanceof Collection) || !((Collection) progression).isEmpty()) {
                Iterator it = progression.iterator();
                while (it.hasNext()) {
                    char charAt = charSequence.charAt(((k1) it).a());
                    if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Replaces matches of oldValue left to right. If there is no match, text is returned
     * unchanged.
     */
    public static String replaceAll(String text, String oldValue, String newValue) {
        m1.j(newValue, "newValue");
        int indexOf = y2.C(text, oldValue, 0, false);
        if (indexOf < 0) {
            return text;
        }
        int length = oldValue.length();
        // With an empty oldValue the step is 1, so the search still moves forward.
        int step = length >= 1 ? length : 1;
        int remaining = text.length() + (-length);
        // Initial capacity assumes a single match. For example, 10 chars of text, an old value of
        // 3 and a new value of 5 give 12.
        int newLength = newValue.length() + remaining;
        // A negative capacity means the int sum overflowed, and that case ends in
        // OutOfMemoryError.
        if (newLength >= 0) {
            StringBuilder sb = new StringBuilder(newLength);
            int start = 0;
            do {
                sb.append(text, start, indexOf).append(newValue);
                start = indexOf + length;
                // Stops once a match sits at the very end of text, which only an empty oldValue
                // can produce.
                if (indexOf >= text.length()) {
                    break;
                }
                indexOf = y2.C(text, oldValue, indexOf + step, false);
            } while (indexOf > 0);
            sb.append(text, start, text.length());
            String result = sb.toString();
            m1.i(result, "toString(...)");
            return result;
        }
        throw new OutOfMemoryError();
    }
}
