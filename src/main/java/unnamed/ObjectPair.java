/*
 * Immutable, serializable pair of two nullable values with value equality, used by
 * DeviceKeyManager for its (StrongBox, attestation) options.
 */
package unnamed;

import java.io.Serializable;

public final class ObjectPair implements Serializable {

    public final Object first;

    public final Object second;

    public ObjectPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectPair)) {
            return false;
        }
        ObjectPair other = (ObjectPair) obj;
        // Members are compared null-safely, so (null, x) equals another (null, x).
        return Checks.equalsNullable(this.first, other.first) && Checks.equalsNullable(this.second, other.second);
    }

    @Override
    public final int hashCode() {
        // Null members hash as 0, so (null, null) hashes to 0 and (a, null) to 31 times a's hash.
        return (first == null ? 0 : first.hashCode()) * 31 + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
