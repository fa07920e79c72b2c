/*
 * Presents one row of a DataHolder as a data event without copying it; freeze turns this view into
 * a DataEventEntity snapshot.
 */
package app.parcel;

import com.google.android.gms.common.data.DataHolder;

import n5.DataEvent;
import n5.DataItem;
import data.buffer.DataBufferRef;

public final class DataEventRef extends DataBufferRef implements DataEvent {

    public final int type;

    public DataEventRef(DataHolder data, int rowNumber, int n) {
        super(data, rowNumber);
        type = n;
    }

    @Override
    public final DataItem getDataItem() {
        // Builds a new DataItemBufferRef on every call, passing the same holder and row plus the n
        // given to the constructor.
        return new DataItemBufferRef(mDataHolder, mDataRow, type);
    }

    @Override
    public final Object freeze() {
        return new DataEventEntity(this);
    }

    @Override
    public final String toString() {
        return "DataEventRef{ type=" + (c() == 1 ? "changed" : c() == 2 ? "deleted" : "unknown") + ", dataitem=" + getDataItem().toString() + " }";
    }
}
