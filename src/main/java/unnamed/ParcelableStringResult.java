/*
 * Parcelable holding a string list and a title. writeToParcel writes an outer object header, the
 * list as field 1 inside its own header, and the title as field 2 through Utils.writeString, then
 * closes the outer header. CREATOR comes from ParcelableCreator with variant 4.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ParcelableStringResult extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableStringResult> CREATOR = new ParcelableCreator(4);
    public final List names;
    public final String title;

    public ParcelableStringResult(ArrayList arrayList, String str) {
        this.names = arrayList;
        this.title = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int objectHeader = Utils.beginObjectHeader(parcel, 20293);
        List list = this.names;
        // A null list is left out entirely rather than written empty, so field 1 is absent.
        if (list != null) {
            int listHeader = Utils.beginObjectHeader(parcel, 1);
            parcel.writeStringList(list);
            Utils.finishObjectHeader(parcel, listHeader);
        }
        Utils.writeString(parcel, 2, this.title);
        Utils.finishObjectHeader(parcel, objectHeader);
    }
}
