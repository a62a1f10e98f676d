/*
 * Each getValue call runs a fresh search of regex over input from offset start. Checks.findMatch
 * wraps a hit in a MatchHolder.
 */
package unnamed;

/**
 * The first match of regex in input from start, as a MatchHolder, or null.
 */
public final class SmsExtractor implements ValueProvider {
    public final TextPattern regex;
    public final CharSequence input;
    public final int start;

    public SmsExtractor(TextPattern regex, CharSequence input, int start) {
        this.regex = regex;
        this.input = input;
        this.start = start;
    }

    @Override
    public Object getValue() {
        return Checks.findMatch(regex.pattern.matcher(input), start, input);
    }
}
