/*
 * Holds a version number and a string and writes the version, then the string, into a Parcel;
 * CREATOR comes from MultiTypeCreator with 23.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

public final class StringParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<StringParcel> CREATOR = new MultiTypeCreator(23);

    public final String value;
    public final int version;

    /**
     * Version comes first, matching the write order rather than the order the fields are declared.
     */
    public StringParcel(int version, String value) {
        this.version = version;
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.F(out, 20293);

        SafeParcelWriter.J(out, 2, 4);
        out.writeInt(this.version);

        SafeParcelWriter.B(out, 3, this.value);

        SafeParcelWriter.I(out, header);
    }
}
