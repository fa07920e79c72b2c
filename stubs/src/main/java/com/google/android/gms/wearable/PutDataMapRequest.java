// Stand-in for Play services' Wearable PutDataMapRequest: builds the DataMap of a data item to put.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    // Items travel at once in the stand-in, urgent or not.
    public PutDataMapRequest setUrgent() {
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        // Shares dataMap; Play services copies it.
        return new PutDataRequest(path, dataMap);
    }
}
