// Stand-in for Play services' Wearable entry point (com.google.android.gms:play-services-wearable): the clients
// work on this process's node of the loopback Data Layer (LoopbackNode), joined on the first call.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    public static DataClient getDataClient(Context context) {
        return LoopbackNode.get(context).getDataClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return LoopbackNode.get(context).getMessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return LoopbackNode.get(context).getNodeClient();
    }

    public static ChannelClient getChannelClient(Context context) {
        return LoopbackNode.get(context).getChannelClient();
    }
}
