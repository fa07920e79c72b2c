// Stand-in for Play services' Wearable DataItem: a data item of the loopback Data Layer (LoopbackNode), at
// wear://<node id>/<path>, whose data is a DataMap's bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
