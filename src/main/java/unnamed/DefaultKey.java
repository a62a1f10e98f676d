/*
 * Singleton Key where every DefaultKey instance counts as equal to every other, and the hash comes
 * from a constant array, so the hash is the same on every call.
 */
package unnamed;

import java.util.Arrays;

public final class DefaultKey implements Key {
    public static final DefaultKey INSTANCE = new DefaultKey();

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DefaultKey)) {
            return false;
        }
        return Utils.equalsNullable(null, null) && Utils.equalsNullable(null, null) && Utils.equalsNullable(null, null) && Utils.equalsNullable(null, null) && Utils.equalsNullable(null, null);
    }

    @Override
    public final int hashCode() {
        // The array contents never vary, so the hash is identical for every instance.
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
