// Stand-in for Play services' Wearable DataEvent: a data item put on some node of the loopback Data Layer
// (LoopbackNode).
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();

    DataEvent freeze();
}
