/*
 * Finds the next regex match after an earlier one by running the same pattern on the same input
 * from where that match ended; returns null past the end.
 */
package unnamed;

import java.util.regex.Matcher;

public final class MatchAdvancer extends FunctionBase implements KeySelector {
    public static final MatchAdvancer INSTANCE = new MatchAdvancer();

    @Override
    public final Object nextMatch(Object arg) {
        MatchHolder match = (MatchHolder) arg;
        Checks.requireNonNullParam(match, "p0");

        Matcher matcher = match.matcher;
        // After an empty match the search starts one character later, or the same empty match
        // would repeat forever; e.g. start = end = 3 gives offset 4.
        int nextOffset = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        CharSequence input = match.input;

        // An offset equal to the length is allowed, so an empty match at the very end can still be
        // found.
        if (nextOffset <= input.length()) {
            Matcher newMatcher = matcher.pattern().matcher(input);
            return Checks.findMatch(newMatcher, nextOffset, input);
        }
        return null;
    }
}
