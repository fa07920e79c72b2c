// Stand-in for Play services' Wearable Asset: bytes (or a file or content Uri, read when the data item is put)
// that travel with a data item of the loopback Data Layer (LoopbackNode).
package com.google.android.gms.wearable;

import android.net.Uri;

public class Asset {
    private final byte[] data;
    private final Uri uri;

    private Asset(byte[] data, Uri uri) {
        this.data = data;
        this.uri = uri;
    }

    public static Asset createFromBytes(byte[] assetData) {
        // A null array is kept here; Play services rejects it.
        return new Asset(assetData, null);
    }

    public static Asset createFromUri(Uri uri) {
        return new Asset(null, uri);
    }

    public byte[] getData() {
        return data;
    }

    public Uri getUri() {
        return uri;
    }
}
