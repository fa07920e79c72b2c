/*
 * Bundles a version, a timestamp and an item list and writes them into a Parcel in that order;
 * CREATOR comes from ParcelCreator with 10.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import b5.AbstractSafeParcelable;
import j4.SafeParcelWriter;

import java.util.ArrayList;
import java.util.List;

public final class TimedListParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<TimedListParcel> CREATOR = new ParcelCreator(10);

    public final int version;
    public final long timestamp;
    public final List items;

    /**
     * The list is kept by reference, and as a raw List its element type goes unchecked.
     */
    public TimedListParcel(int version, long timestamp, ArrayList items) {
        this.version = version;
        this.timestamp = timestamp;
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.F(out, 20293);

        SafeParcelWriter.J(out, 2, 4);
        out.writeInt(this.version);

        // Pairs 8 with the long written next, as 4 goes with the int above.
        SafeParcelWriter.J(out, 3, 8);
        out.writeLong(this.timestamp);

        SafeParcelWriter.E(out, 4, items);

        SafeParcelWriter.I(out, header);
    }
}
