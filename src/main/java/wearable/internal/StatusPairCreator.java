/*
 * Builds an ItemValue from a parcel. It loops over field headers until the end value from b_2.B,
 * keeping one int and one string, and newArray returns ItemValue arrays.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import w4.b_2;

public final class StatusPairCreator implements Parcelable.Creator {
    // Field 1 holds the int value, field 2 the string; other fields are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String text = null;
        int end = b_2.B(parcel);
        // Defaults when a field is absent: value 0 and text null. Later duplicates overwrite
        // earlier ones.
        int value = 0;
        while (parcel.dataPosition() < end) {
            int header = b_2.u(parcel);
            int fieldId = b_2.m(header);
            if (fieldId == 1) {
                value = b_2.w(parcel, header);
            } else if (fieldId != 2) {
                b_2.A(parcel, header);
            } else {
                text = b_2.g(parcel, header);
            }
        }
        b_2.l(parcel, end);
        // The int is passed as the first constructor argument and the string as the second.
        return new ItemValue(value, text);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemValue[i];
    }
}
