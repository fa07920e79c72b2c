/*
 * Rebuilds a BytesHolder from a parcel. It loops over field headers while the parcel's data
 * position is below the value from b_2.B, and keeps the byte array found under field 1. newArray
 * supplies typed arrays for the Parcelable framework.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import w4.b_2;

public final class BytesCreator implements Parcelable.Creator {
    // Only field 1 (the byte array) is read; other fields are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.B(parcel);
        byte[] bytes = null;
        while (parcel.dataPosition() < end) {
            int header = b_2.u(parcel);
            if (b_2.m(header) != 1) {
                b_2.A(parcel, header);
            } else {
                bytes = b_2.b(parcel, header);
            }
        }
        b_2.l(parcel, end);
        // bytes stays null when the parcel has no field 1, and a repeated field 1 leaves the last
        // array read.
        return new BytesHolder(bytes);
    }

    @Override
    public final Object[] newArray(int i) {
        return new BytesHolder[i];
    }
}
