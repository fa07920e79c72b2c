/*
 * Reverses NamedDataHolder.writeToParcel. It reads fields 1 and 2 back into a new NamedDataHolder,
 * and builds the DataHolder through DataHolder.CREATOR.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

import w4.b_2;

public final class NamedDataHolderCreator implements Parcelable.Creator {
    // Field 1 holds the name, field 2 the data holder; other fields are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Either value stays null if its field is missing, so the constructor may receive nulls. A
        // duplicate field keeps the last value read.
        DataHolder dataHolder = null;
        int end = b_2.B(parcel);
        String name = null;
        while (parcel.dataPosition() < end) {
            int header = b_2.u(parcel);
            int fieldId = b_2.m(header);
            if (fieldId == 1) {
                name = b_2.g(parcel, header);
            } else if (fieldId != 2) {
                b_2.A(parcel, header);
            } else {
                dataHolder = (DataHolder) b_2.f(parcel, header, DataHolder.CREATOR);
            }
        }
        b_2.l(parcel, end);
        return new NamedDataHolder(name, dataHolder);
    }

    @Override
    public final Object[] newArray(int i) {
        return new NamedDataHolder[i];
    }
}
