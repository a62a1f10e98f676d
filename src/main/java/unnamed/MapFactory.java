/*
 * Builds maps from ObjectPair entries. One entry uses Collections.singletonMap; several go into a
 * LinkedHashMap that is returned read-only.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only maps built from ObjectPair entries, in the given order.
 */
public abstract class MapFactory {
    public static Map singletonMap(ObjectPair entry) {
        return Collections.singletonMap(entry.first, entry.second);
    }

    public static Map mapOf(ObjectPair... entries) {
        // The map is presized from the entry count. A repeated key keeps its first position but
        // takes the last value.
        LinkedHashMap map = new LinkedHashMap(Checks.mapCapacity(entries.length));
        for (ObjectPair entry : entries) {
            map.put(entry.first, entry.second);
        }
        return Collections.unmodifiableMap(map);
    }
}
