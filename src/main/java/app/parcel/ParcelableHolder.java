/*
 * Pairs an int count with a NodeInfo payload and writes the count, then the payload, into a
 * Parcel; CREATOR comes from MultiTypeCreator with 22.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

public final class ParcelableHolder extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ParcelableHolder> CREATOR = new MultiTypeCreator(22);

    public final int count;
    public final NodeInfo payload;

    public ParcelableHolder(int count, NodeInfo payload) {
        this.count = count;
        this.payload = payload;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.F(out, 20293);

        SafeParcelWriter.J(out, 2, 4);
        out.writeInt(this.count);

        // The payload gets the caller's flags unchanged, unlike the descriptor in FdParcel.
        SafeParcelWriter.A(out, 3, this.payload, flags);

        SafeParcelWriter.I(out, header);
    }
}
