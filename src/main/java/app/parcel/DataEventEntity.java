/*
 * Holds a fixed copy of a data event: the constructor reads the type and the item from a
 * DataEventRef once, so later reads no longer go through the ref.
 */
package app.parcel;

import n5.DataEvent;
import n5.DataItem;

public final class DataEventEntity implements DataEvent {

    public final int type;
    public final DataItemEntity dataItem;

    public DataEventEntity(DataEventRef ref) {
        type = ref.c();
        dataItem = new DataItemEntity(ref.getDataItem());
    }

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final DataItem getDataItem() {
        return dataItem;
    }

    /**
     * Already a fixed copy, so freezing returns the same object.
     */
    @Override
    public final Object freeze() {
        return this;
    }

    @Override
    public final String toString() {
        // Type 1 prints as changed, 2 as deleted, and any other value as unknown.
        return "DataEventEntity{ type=" + (type == 1 ? "changed" : type == 2 ? "deleted" : "unknown") + ", dataitem=" + dataItem.toString() + " }";
    }
}
