/*
 * Maps a source sequence lazily through a Transform. The source's iterator is taken once, at
 * construction, and each next applies the transform to exactly one element.
 */
package unnamed;

import java.util.Iterator;

/**
 * The values of a sequence, each passed through transform.
 */
public final class FilterIterator implements Iterator {
    public final Iterator source;
    public final Transform transform;

    public FilterIterator(Iterable source, Transform transform) {
        this.source = source.iterator();
        this.transform = transform;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        // Only the source decides when iteration ends, so an exhausted source throws from its own
        // next.
        return transform.apply(source.next());
    }
}
