/*
 * Reads a NamedVersion by walking tagged fields until the object's end offset. Known ids fill
 * name, legacyVersion and version; any other id is skipped. The final position is checked against
 * that end before the object is built.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator of the app's length-prefixed Parcel values; kind 14 reads a NamedVersion
 * as NamedVersion.writeToParcel writes it.
 */
public final class ParcelUtil implements Parcelable.Creator {
    public final int kind;

    public ParcelUtil(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // Checks.readObjectHeader returns the end offset of this object, and the loop reads fields
        // until the position reaches it.
        int end = Checks.readObjectHeader(parcel);
        String name = null;
        int legacyVersion = 0;
        // These defaults stand when a field is absent: name stays null, legacyVersion 0 and
        // version -1.
        long version = -1L;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The char cast keeps the low 16 bits of the header as the field id, while the Checks
            // readers get the whole header.
            switch ((char) header) {
                case 1:
                    // If an id appears twice, the later field overwrites the earlier one.
                    name = Checks.readStringField(parcel, header);
                    break;
                case 2:
                    legacyVersion = Checks.readInt32Field(parcel, header);
                    break;
                case 3:
                    // Field 3 must declare exactly 8 bytes before the long is read.
                    Checks.expectSize(parcel, header, 8);
                    version = parcel.readLong();
                    break;
                default:
                    // Unknown ids are skipped rather than refused, so extra fields don't stop the
                    // read.
                    Checks.skipField(parcel, header);
                    break;
            }
        }
        Checks.checkNoOverread(parcel, end);
        return new NamedVersion(name, legacyVersion, version);
    }

    @Override
    public Object[] newArray(int size) {
        return new NamedVersion[size];
    }
}
