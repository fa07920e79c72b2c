/*
 * Carries two ints and a byte array, writing them as fields 1, 2 and 3 of a parcel that
 * MultiTypeCreator's type-24 branch reads back into a new instance.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

public final class BytesPairHolder extends AbstractSafeParcelable {
    /**
     * Changing 24 would make unparceling build another class from the bytes this class writes.
     */
    public static final Parcelable.Creator<BytesPairHolder> CREATOR = new MultiTypeCreator(24);
    public final int intA;
    public final int intB;
    public final byte[] bytes;

    public BytesPairHolder(byte[] bytes, int intA, int intB) {
        this.intA = intA;
        this.intB = intB;
        this.bytes = bytes;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.F(parcel, 20293);
        // Fields 1 and 2 are written as 4-byte ints.
        SafeParcelWriter.J(parcel, 1, 4);
        parcel.writeInt(this.intA);
        SafeParcelWriter.J(parcel, 2, 4);
        parcel.writeInt(this.intB);
        SafeParcelWriter.y(parcel, 3, this.bytes);
        SafeParcelWriter.I(parcel, headerPosition);
    }
}
