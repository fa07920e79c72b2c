// Stand-in for Play services' Wearable MessageEvent: a message that another node of the loopback Data Layer sent.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
