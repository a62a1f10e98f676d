/*
 * An unchecked error for Parcel reads. The two-argument form appends the parcel's position and
 * size, e.g. "... Parcel: pos=40 size=36".
 */
package unnamed;

import android.os.Parcel;

/**
 * A malformed length-prefixed Parcel field, or another state that cannot go on.
 */
public final class ParcelException extends RuntimeException {
    public ParcelException(String message) {
        super(message);
    }

    public ParcelException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
