/*
 * Index-based iterator over an m collection: each next returns b(index, offset) and advances, and
 * remove deletes the last returned slot through h. remove steps index and size back by one, so the
 * element shifted into that slot is returned next.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator {
    public int index;
    public final m map;
    public boolean canRemove = false;
    public final int offset;
    public int size;

    public MapEntryIterator(m collections, int i) {
        this.map = collections;
        this.offset = i;
        // size is read once here and changes only through this iterator's remove.
        this.size = collections.d();
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            Object obj = this.map.b(this.index, this.offset);
            this.index++;
            this.canRemove = true;
            return obj;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        // canRemove allows one remove per next; a second remove throws IllegalStateException.
        if (this.canRemove) {
            int i = this.index - 1;
            this.index = i;
            this.size--;
            this.canRemove = false;
            this.map.h(i);
            return;
        }
        throw new IllegalStateException();
    }
}
