// Stand-in for Play services' Wearable Node: another node of the loopback Data Layer (LoopbackNode).
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
