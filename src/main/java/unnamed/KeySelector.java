/*
 * Lets a one-argument lookup serve wherever a Transform is expected, by forwarding apply to
 * nextMatch.
 */
package unnamed;

/**
 * Maps a value to the one that follows it (the next match after a match); as a Transform it can
 * drive a Generator.
 */
public interface KeySelector extends Transform {
    Object nextMatch(Object arg);

    @Override
    default Object apply(Object arg) {
        return nextMatch(arg);
    }
}
