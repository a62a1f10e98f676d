/*
 * Static list helpers: fixed-size and copied lists from arrays or collections, a size hint, and
 * joining elements into text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Small list helpers shared by the catalog, the bridge and the device-key code.
 */
public abstract class CollectionUtils {
    @SafeVarargs
    public static <T> List<T> asList(T... elements) {
        // Arrays.asList gives a fixed-size view backed by the array; add or remove throws.
        return Arrays.asList(elements);
    }

    public static List toList(Object[] elements) {
        // Copying into an ArrayList lets the result grow, unlike asList.
        return new ArrayList(Arrays.asList(elements));
    }

    public static List toList(Collection elements) {
        return new ArrayList(elements);
    }

    /** The size of a collection, or 10 as a starting capacity for any other iterable. */
    public static int collectionSize(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    /**
     * The elements as text (through transform when given) between prefix and suffix, separated
     * by separator; null prefix or suffix is empty. mask is the caller's default-argument mask.
     */
    public static String joinToString(Iterable elements, String separator, String prefix, String suffix, Transform transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        int count = 0;
        for (Object element : elements) {
            // The separator goes before every element except the first, so three elements get two
            // separators.
            if (count++ > 0) {
                builder.append(separator);
            }
            // A null element or a null transform result shows as the text null.
            builder.append(transform == null ? String.valueOf(element) : String.valueOf(transform.apply(element)));
        }
        return builder.append(suffix == null ? "" : suffix).toString();
    }
}
