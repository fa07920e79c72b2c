/*
 * Wraps one int so it can be sent in a Parcel.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import creators.IndexedCreator;
import safeparcel.AbstractSafeParcelable;
import parcelutil.SafeParcelWriter;

public final class IntParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntParcel> CREATOR = new IndexedCreator(27);
    public final int value;

    public IntParcel(int value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.F(parcel, 20293);
        SafeParcelWriter.J(parcel, 2, 4);
        parcel.writeInt(this.value);
        SafeParcelWriter.I(parcel, header);
    }
}
