/*
 * Wraps java.util.regex.Pattern for the app's validation and extraction patterns. The regex is
 * compiled once in the constructor. matches tests the whole input, while replaceAll and toString
 * delegate to Matcher and Pattern.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Wraps a compiled java.util.regex Pattern; instances are immutable once constructed.
 */
public final class TextPattern implements Serializable {
    public final Pattern pattern;

    public TextPattern(String regex) {
        // Compiling here means a bad regex throws PatternSyntaxException when the object is
        // created, not on first use.
        Pattern compile = Pattern.compile(regex);
        Checks.requireNonNullNamed(compile, "compile(...)");
        this.pattern = compile;
    }

    // Case-insensitive in Unicode; the options argument is not used.
    public TextPattern(int options, String regex) {
        Pattern compile = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Checks.requireNonNullNamed(compile, "compile(...)");
        this.pattern = compile;
    }

    /**
     * For example, with the pattern [0-9]{4}, "1234" gives true and "12345" gives false. A null
     * input is refused.
     */
    public final boolean matches(CharSequence input) {
        Checks.requireNonNullParam(input, "input");
        // Uses matches(), so the whole input must match; a match on only part of the input returns
        // false.
        return this.pattern.matcher(input).matches();
    }

    /**
     * Every match is replaced, not only the first.
     */
    public final String replaceAll(CharSequence input, String replacement) {
        // The replacement string follows Matcher rules, so '$' and '\' in it are treated as group
        // references and escapes.
        String replaceAll = this.pattern.matcher(input).replaceAll(replacement);
        Checks.requireNonNullNamed(replaceAll, "replaceAll(...)");
        return replaceAll;
    }

    @Override
    public final String toString() {
        // The result is the source regex text, without flags.
        String pattern = this.pattern.toString();
        Checks.requireNonNullNamed(pattern, "toString(...)");
        return pattern;
    }
}
