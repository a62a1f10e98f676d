package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Wraps a compiled java.util.regex Pattern; instances are immutable once constructed.
 */
public final class CaseInsensitiveRegex implements Serializable {
    public final Pattern pattern;

    public CaseInsensitiveRegex(String regex) {
        Pattern compile = Pattern.compile(regex);
        Checks.requireNonNullNamed(compile, "compile(...)");
        this.pattern = compile;
    }

    // Flags 66 = CASE_INSENSITIVE | UNICODE_CASE; the options argument is not used.
    public CaseInsensitiveRegex(int options, String regex) {
        Pattern compile = Pattern.compile(regex, 66);
        Checks.requireNonNullNamed(compile, "compile(...)");
        this.pattern = compile;
    }

    public final boolean matches(CharSequence input) {
        Checks.requireNonNullParam(input, "input");
        // Uses matches(), so the whole input must match; a match on only part of the input returns
        // false.
        return this.pattern.matcher(input).matches();
    }

    public final String replaceAll(CharSequence input, String replacement) {
        // The replacement string follows Matcher rules, so '$' and '\' in it are treated as group
        // references and escapes.
        String replaceAll = this.pattern.matcher(input).replaceAll(replacement);
        Checks.requireNonNullNamed(replaceAll, "replaceAll(...)");
        return replaceAll;
    }

    @Override
    public final String toString() {
        String pattern = this.pattern.toString();
        Checks.requireNonNullNamed(pattern, "toString(...)");
        return pattern;
    }
}
