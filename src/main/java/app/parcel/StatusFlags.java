/*
 * Holds a count and an enabled flag, with value equality over both, and writes them to a Parcel as
 * two ints.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import safeparcel.AbstractSafeParcelable;
import parcelutil.SafeParcelWriter;

public final class StatusFlags extends AbstractSafeParcelable {
    public final int count;

    public final boolean enabled;
    public static final Parcelable.Creator<StatusFlags> CREATOR = new ParcelCreator(16);

    public StatusFlags(int count, boolean enabled) {
        this.count = count;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same instance returns true at once; null or another type fails the instanceof check
        // and gives false.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatusFlags)) {
            return false;
        }
        StatusFlags other = (StatusFlags) obj;
        // Both fields must match: (3, true) equals (3, true) but not (3, false) or (4, true).
        if (this.count == other.count) {
            return this.enabled == other.enabled;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(Integer.valueOf(this.count), Boolean.valueOf(this.enabled));
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.F(dest, 20293);
        SafeParcelWriter.J(dest, 1, 4);
        dest.writeInt(this.count);
        SafeParcelWriter.J(dest, 2, 4);
        dest.writeInt(this.enabled ? 1 : 0);
        SafeParcelWriter.I(dest, header);
    }
}
