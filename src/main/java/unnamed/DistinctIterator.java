/*
 * Iterator that lazily drops elements whose key, computed by keySelector, has already been
 * returned, so the first occurrence wins. hasNext pulls ahead and caches one element in nextValue,
 * and next hands it out and resets the state; repeated hasNext calls therefore do not advance the
 * source. Every key seen stays in observedKeys for the iterator's lifetime.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class DistinctIterator implements Iterator {

    public Object nextValue;

    public IteratorState state;

    public final Iterator source;

    public final KeySelector keySelector;

    public final HashSet observedKeys;

    public DistinctIterator(Iterator it, KeySelector keySelector) {
        Checks.requireNonNullParam(it, "source");
        Checks.requireNonNullParam(keySelector, "keySelector");

        this.state = IteratorState.NotReady;
        this.source = it;
        this.keySelector = keySelector;
        this.observedKeys = new HashSet();
    }

    @Override
    public final boolean hasNext() {
        IteratorState current = this.state;
        IteratorState failed = IteratorState.Failed;
        if (current == failed) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // A state with ordinal 0 answers true and one with ordinal 2 answers false without
        // touching the source; any other state pulls ahead.
        int ordinal = current.ordinal();
        boolean result = true;
        if (ordinal != 0) {
            if (ordinal != 2) {
                // Stays Failed if the source or keySelector throws, so every later hasNext call
                // throws IllegalArgumentException.
                this.state = failed;
                while (true) {
                    if (this.source.hasNext()) {
                        Object next = this.source.next();
                        Object key = this.keySelector.select(next);
                        // skip elements whose key was already returned
                        if (!this.observedKeys.add(key)) {
                            continue;
                        }
                        this.nextValue = next;
                        this.state = IteratorState.Ready;
                    } else {
                        this.state = IteratorState.Done;
                    }
                    if (this.state == IteratorState.Ready) {
                        return result;
                    }
                    break;
                }
            }
            result = false;
        }
        return result;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.state = IteratorState.NotReady;
            return this.nextValue;
        } else throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
