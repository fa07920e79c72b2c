/*
 * Pairs a string label with a DataHolder and writes both into a Parcel, the label first and then
 * the holder, with the caller's flags passed through.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

import safeparcel.AbstractSafeParcelable;
import parcelutil.SafeParcelWriter;

public final class DataWrapper extends AbstractSafeParcelable {
    public final DataHolder dataHolder;

    public final String label;
    public static final Parcelable.Creator<DataWrapper> CREATOR = new MultiTypeCreator(29);

    /**
     * Neither argument is checked, so either may be null.
     */
    public DataWrapper(String label, DataHolder dataHolder) {
        this.label = label;
        this.dataHolder = dataHolder;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.F(dest, 20293);
        SafeParcelWriter.B(dest, 1, this.label);
        SafeParcelWriter.A(dest, 2, this.dataHolder, flags);
        SafeParcelWriter.I(dest, header);
    }
}
