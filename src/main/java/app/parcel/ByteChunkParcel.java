/*
 * Carries a byte array with an offset and a length and writes all three into a Parcel as one
 * object, in that order; CREATOR, built from ParcelCreator with 7, is the Parcelable entry point
 * for rebuilding instances.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

public final class ByteChunkParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ByteChunkParcel> CREATOR = new ParcelCreator(7);

    public final int offset;
    public final int length;
    public final byte[] data;

    /**
     * Keeps the array by reference, so later changes to it show up in what is written, and does
     * not check offset or length against its size.
     */
    public ByteChunkParcel(byte[] data, int offset, int length) {
        this.offset = offset;
        this.length = length;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Opens the object header; the returned position is used to close it at the end.
        int header = SafeParcelWriter.F(out, 20293);

        SafeParcelWriter.J(out, 1, 4);
        out.writeInt(this.offset);

        SafeParcelWriter.J(out, 2, 4);
        out.writeInt(this.length);

        SafeParcelWriter.y(out, 3, this.data);

        SafeParcelWriter.I(out, header);
    }
}
