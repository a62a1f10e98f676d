/*
 * Subclasses inherit describeContents, so each needs only writeToParcel and a Creator.
 */
package unnamed;

import android.os.Parcelable;

/**
 * Base of the app's Parcelable values; none of them holds file descriptors.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
