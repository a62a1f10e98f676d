package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable holding a string list and a title, written as numbered fields 1 and 2.
 */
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
        int objectHeader = m1.A(parcel, 20293);
        List list = this.names;
        // A null names list writes no field 1 at all, so the field is simply absent from the
        // parcel.
        if (list != null) {
            int listHeader = m1.A(parcel, 1);
            parcel.writeStringList(list);
            m1.B(parcel, listHeader);
        }
        m1.x(parcel, 2, this.title);
        m1.B(parcel, objectHeader);
    }
}
