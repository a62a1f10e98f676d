/*
 * Parcelable pair of a name and a version. One constructor takes an int legacy version and a long
 * version; the other takes just the long and sets the legacy version to -1. Equality, hashing, the
 * string form and parceling all use the effective version from getVersion.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class NamedVersion extends ParcelableBase {
    public static final Parcelable.Creator<NamedVersion> CREATOR = new ParcelUtil(14);
    public final int legacyVersion;
    public final String name;
    public final long version;

    public NamedVersion(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    /**
     * A long version of -1 means none was set, so the int legacy version is used instead. For
     * example, ("x", 7, -1) reports 7 and equals ("x", 7L).
     */
    public final long getVersion() {
        long version = this.version;
        return version == -1 ? this.legacyVersion : version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof NamedVersion)) {
            return false;
        }
        NamedVersion namedVersion = (NamedVersion) obj;
        String name = this.name;
        return ((name != null && name.equals(namedVersion.name)) || (name == null && namedVersion.name == null)) && getVersion() == namedVersion.getVersion();
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.name, Long.valueOf(getVersion())});
    }

    @Override
    public final String toString() {
        TypedHolder typedHolder = new TypedHolder(this);
        typedHolder.addField(this.name, "name");
        typedHolder.addField(Long.valueOf(getVersion()), "version");
        return typedHolder.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel out, int flags) {
        int header = Utils.beginObjectHeader(out, 20293);
        Utils.writeString(out, 1, this.name);
        Utils.writeSmallHeader(out, 2, 4);
        out.writeInt(this.legacyVersion);
        long version = getVersion();
        Utils.writeSmallHeader(out, 3, 8);
        out.writeLong(version);
        Utils.finishObjectHeader(out, header);
    }

    public NamedVersion(String name, long version) {
        this.name = name;
        this.version = version;
        this.legacyVersion = -1;
    }
}
