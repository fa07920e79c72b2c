/*
 * Holds a level and an active flag and writes them to a Parcel, level first.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import parcelutil.SafeParcelWriter;

public final class ToggleState extends AbstractSafeParcelable {
    public final int level;

    public final boolean active;

    public static final Parcelable.Creator<ToggleState> CREATOR = new MultiTypeCreator(12);

    /**
     * Values are stored unchanged, and level has no range check.
     */
    public ToggleState(int level, boolean active) {
        this.level = level;
        this.active = active;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.F(dest, 20293);
        SafeParcelWriter.J(dest, 2, 4);
        dest.writeInt(this.level);
        SafeParcelWriter.J(dest, 3, 4);
        // active becomes 1 when true and 0 when false, so the flag travels as a plain int.
        dest.writeInt(this.active ? 1 : 0);
        SafeParcelWriter.I(dest, header);
    }
}
