/*
 * Pairs a Matcher with the text it searched. Helpers.MATCH_VALUE calls group() on it, which works
 * only while the matcher still sits on a successful match.
 */
package unnamed;

import java.util.regex.Matcher;

/**
 * One match of a pattern: the matcher positioned on it and the text it searched.
 */
public final class MatchHolder {
    public final Matcher matcher;
    public final CharSequence input;

    public MatchHolder(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
