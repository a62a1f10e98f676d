/*
 * MATCH_VALUE lets FilterIterator turn a sequence of MatchHolder objects into their matched
 * strings.
 */
package unnamed;

/**
 * Small shared functions.
 */
public final class Helpers {
    /** The text of a match (a MatchHolder). */
    public static final Transform MATCH_VALUE = match -> ((MatchHolder) match).matcher.group();

    private Helpers() {
    }
}
