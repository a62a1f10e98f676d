/*
 * Keeps the next value and a done flag; next and nextIndex advance them.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an IndexRange upwards; hasNext is a field so callers can test it without a call.
 */
public final class IndexRangeIterator implements Iterator<Integer> {
    public final int last;
    public boolean hasNext;
    public int next;

    public IndexRangeIterator(int first, int last) {
        this.last = last;
        // When first is above last the iterator starts exhausted, so 5..3 yields nothing.
        this.hasNext = first <= last;
        this.next = first;
    }

    public int nextIndex() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        // The iterator stops at last instead of incrementing past it, so a range ending at
        // Integer.MAX_VALUE ends without overflow. For example, 3..5 yields 3, 4 and 5, and then
        // hasNext turns false.
        if (value == last) {
            hasNext = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        return nextIndex();
    }
}
