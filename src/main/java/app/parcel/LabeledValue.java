/*
 * Holds an int code and a message string and writes them into a Parcel in that order: the code as
 * a raw int, then the message through B.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import parcelutil.SafeParcelWriter;

public final class LabeledValue extends AbstractSafeParcelable {
    public final int code;

    public final String message;
    public static final Parcelable.Creator<LabeledValue> CREATOR = new MultiTypeCreator(13);

    /**
     * message is stored as given, and a null is not replaced.
     */
    public LabeledValue(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.F(dest, 20293);
        SafeParcelWriter.J(dest, 2, 4);
        dest.writeInt(this.code);
        SafeParcelWriter.B(dest, 3, this.message);
        SafeParcelWriter.I(dest, header);
    }
}
