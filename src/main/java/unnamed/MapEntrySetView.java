/*
 * Set view over an m collection in one of two modes chosen by flags. Mode 0 treats elements as
 * Map.Entry pairs; any other value treats them as keys. Reads and writes go through m's members,
 * some key operations through the Map returned by c(), so the view keeps no data of its own. Entry
 * mode rejects add, remove, removeAll, retainAll and toArray, and key mode rejects add and addAll.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapEntrySetView implements Set {
    /**
     * 0 selects entry behaviour; any other value selects key behaviour in every switch below.
     */
    public final int flags;
    public final m backingMap;

    public MapEntrySetView(m collections, int i) {
        this.flags = i;
        this.backingMap = collections;
    }

    @Override
    public final boolean add(Object obj) {
        switch (this.flags) {
            case 0:
                // In entry mode a non-entry argument fails the cast with ClassCastException before
                // the UnsupportedOperationException is thrown.
                Map.Entry entry = (Map.Entry) obj;
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean addAll(Collection collection) {
        switch (this.flags) {
            case 0:
                m collections = this.backingMap;
                int size = collections.d();
                for (Map.Entry entry : (Collection<Map.Entry>) collection) {
                    collections.g(entry.getKey(), entry.getValue());
                }
                // The result compares d() before and after the g calls, so it is true only when
                // that count changed.
                return size != collections.d();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        // clear ignores flags and goes through a() in both modes.
        this.backingMap.a();
    }

    @Override
    public final boolean contains(Object obj) {
        switch (this.flags) {
            case 0:
                if (!(obj instanceof Map.Entry)) {
                    return false;
                }
                Map.Entry entry = (Map.Entry) obj;
                m collections = this.backingMap;
                // Entry membership needs a non-negative index from e for the key, then a null-safe
                // equal value at b(index, 1); for example, an entry with a null value matches only
                // a stored null.
                int indexOf = collections.e(entry.getKey());
                if (indexOf < 0) {
                    return false;
                }
                Object storedValue = collections.b(indexOf, 1);
                Object value = entry.getValue();
                if (storedValue == value || (storedValue != null && storedValue.equals(value))) {
                    return true;
                }
                return false;
            default:
                // Key mode needs only a non-negative index from e.
                if (this.backingMap.e(obj) >= 0) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public final boolean containsAll(Collection collection) {
        switch (this.flags) {
            case 0:
                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    if (!contains(it.next())) {
                        return false;
                    }
                }
                return true;
            default:
                // Every element is checked with containsKey on the Map from c(); an empty
                // collection gives true in both modes.
                Map map = this.backingMap.c();
                Iterator keys = collection.iterator();
                while (keys.hasNext()) {
                    if (!map.containsKey(keys.next())) {
                        return false;
                    }
                }
                return true;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        return m.j(this, obj);
    }

    @Override
    public final int hashCode() {
        switch (this.flags) {
            case 0:
                m collections = this.backingMap;
                int i = 0;
                // Each index adds hash(b(i,0)) XOR hash(b(i,1)), with null counting as 0, which is
                // the arithmetic of the java.util Set and Map.Entry hash contracts; for example,
                // one pair ("a", null) gives 97.
                for (int index = collections.d() - 1; index >= 0; index--) {
                    Object key = collections.b(index, 0);
                    Object value = collections.b(index, 1);
                    i += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
                }
                return i;
            default:
                m keyCollections = this.backingMap;
                int hash = 0;
                // Key mode sums only the b(i,0) hashes, with null counting as 0.
                for (int index = keyCollections.d() - 1; index >= 0; index--) {
                    Object key = keyCollections.b(index, 0);
                    hash += key == null ? 0 : key.hashCode();
                }
                return hash;
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.backingMap.d() == 0;
    }

    @Override
    public final Iterator iterator() {
        switch (this.flags) {
            case 0:
                // Entries come from EntryIterator, and keys from MapEntryIterator at offset 0,
                // which reads b(i,0) in index order.
                return new EntryIterator(this.backingMap);
            default:
                return new MapEntryIterator(this.backingMap, 0);
        }
    }

    @Override
    public final boolean remove(Object obj) {
        switch (this.flags) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                m collections = this.backingMap;
                int indexOf = collections.e(obj);
                if (indexOf < 0) {
                    return false;
                }
                // Key removal deletes by index through h; an absent key gives false and changes
                // nothing.
                collections.h(indexOf);
                return true;
        }
    }

    @Override
    public final boolean removeAll(Collection collection) {
        switch (this.flags) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // The result is true only when the c() map shrank; elements that are not present
                // are ignored.
                Map map = this.backingMap.c();
                int size = map.size();
                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    map.remove(it.next());
                }
                if (size != map.size()) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        switch (this.flags) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                Map map = this.backingMap.c();
                int size = map.size();
                // Keys missing from the given collection are removed through the key-set iterator
                // of the c() map, so an empty collection removes them all.
                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {
                    if (!collection.contains(it.next())) {
                        it.remove();
                    }
                }
                if (size != map.size()) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public final int size() {
        return this.backingMap.d();
    }

    @Override
    public final Object[] toArray() {
        switch (this.flags) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                m collections = this.backingMap;
                int size = collections.d();
                Object[] objArr = new Object[size];
                for (int i = 0; i < size; i++) {
                    // Keys are copied in index order from 0 to d()-1.
                    objArr[i] = collections.b(i, 0);
                }
                return objArr;
        }
    }

    @Override
    public final Object[] toArray(Object[] objArr) {
        switch (this.flags) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Filling the given array is left to k with offset 0.
                return this.backingMap.k(objArr, 0);
        }
    }
}
