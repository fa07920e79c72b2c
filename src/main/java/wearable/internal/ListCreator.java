/*
 * Rebuilds a ListHolder from a parcel. It walks the field headers until the data position reaches
 * the end value from b_2.B, collecting an int and a list of ListItem entries built through
 * ListItem.CREATOR.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import w4.b_2;

public final class ListCreator implements Parcelable.Creator {
    // Field 2 holds the int value, field 3 the item list; other fields are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.B(parcel);
        // Defaults when a field is absent: value 0 and list null. A repeated field overwrites the
        // earlier value.
        int value = 0;
        ArrayList list = null;
        while (parcel.dataPosition() < end) {
            int header = b_2.u(parcel);
            int fieldId = b_2.m(header);
            // Nested test: any id other than 2 or 3 is handed to b_2.A with its header.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    b_2.A(parcel, header);
                } else {
                    list = b_2.k(parcel, header, ListItem.CREATOR);
                }
            } else {
                value = b_2.w(parcel, header);
            }
        }
        b_2.l(parcel, end);
        return new ListHolder(value, list);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ListHolder[i];
    }
}
