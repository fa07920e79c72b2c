/*
 * Pairs a name with a DataHolder and writes them as fields 1 and 2 of a parcel.
 * NamedDataHolderCreator reads the same ids back, so the ids must change together in both classes.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

import w4.a_2;
import w4.c_2;

public final class NamedDataHolder extends a_2 {
    public static final Parcelable.Creator<NamedDataHolder> CREATOR = new NamedDataHolderCreator();
    public final DataHolder dataHolder;
    public final String name;

    public NamedDataHolder(String name, DataHolder dataHolder) {
        this.name = name;
        this.dataHolder = dataHolder;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        String name = this.name;
        // The value from c_2.a is handed to c_2.b after both field writes, so those writes sit
        // between the two calls.
        int header = c_2.a(parcel);
        c_2.t(parcel, 1, name, false);
        // The flags argument i is passed through to the DataHolder write.
        c_2.s(parcel, 2, this.dataHolder, i, false);
        c_2.b(parcel, header);
    }
}
