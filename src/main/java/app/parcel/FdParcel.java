/*
 * Wraps a ParcelFileDescriptor with an int index and writes both into a Parcel, index first;
 * CREATOR comes from MultiTypeCreator with 21.
 */
package app.parcel;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

public final class FdParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<FdParcel> CREATOR = new MultiTypeCreator(21);

    public final ParcelFileDescriptor descriptor;
    public final int index;

    public FdParcel(int index, ParcelFileDescriptor descriptor) {
        this.index = index;
        this.descriptor = descriptor;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.F(out, 20293);

        SafeParcelWriter.J(out, 2, 4);
        out.writeInt(index);

        // Or-ing in 1 sets Parcelable.PARCELABLE_WRITE_RETURN_VALUE on the flags passed with the
        // descriptor, whatever flags the caller gave.
        SafeParcelWriter.A(out, 3, this.descriptor, flags | 1);

        SafeParcelWriter.I(out, header);
    }
}
