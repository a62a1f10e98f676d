/*
 * Pairs a seed with a step function and hands both to SequenceIterator, which walks them.
 */
package unnamed;

import java.util.Iterator;

/**
 * A sequence made from a first value and a function from each value to the next; a null ends it.
 * Made from a ValueProvider it yields the regular-expression matches that MatchAdvancer steps
 * through; made from another Generator it yields the same values.
 */
public final class Generator implements Iterable {
    public final Object first;
    public final Object second;

    public Generator(Object source) {
        // Copying both fields keeps a wrapped Generator one level deep, so its iterator behaves
        // like the original's.
        if (source instanceof Generator) {
            this.first = ((Generator) source).first;
            this.second = ((Generator) source).second;
        } else {
            this.first = source;
            // Any other source becomes the seed, and MatchAdvancer is the step that produces each
            // following value.
            this.second = MatchAdvancer.INSTANCE;
        }
    }

    @Override
    public Iterator iterator() {
        return new SequenceIterator(this);
    }
}
