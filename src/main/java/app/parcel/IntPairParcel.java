/*
 * Stores two ints, start and end, and writes them into a Parcel in that order; CREATOR comes from
 * ParcelCreator with 8.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

public final class IntPairParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<IntPairParcel> CREATOR = new ParcelCreator(8);

    public final int start;
    public final int end;

    /**
     * No order between start and end is enforced; both are kept exactly as given.
     */
    public IntPairParcel(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.F(out, 20293);

        SafeParcelWriter.J(out, 2, 4);
        out.writeInt(this.start);

        SafeParcelWriter.J(out, 3, 4);
        out.writeInt(this.end);

        SafeParcelWriter.I(out, header);
    }
}
