/*
 * Stores only the two bounds. Each iteration gets a fresh IndexRangeIterator, so one range can be
 * walked any number of times.
 */
package unnamed;

import java.util.Iterator;

/**
 * The whole numbers first..last, both included; empty when last is below first.
 */
public class IndexRange implements Iterable<Integer> {
    public final int first;
    public final int last;

    public IndexRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexRangeIterator(first, last);
    }
}
