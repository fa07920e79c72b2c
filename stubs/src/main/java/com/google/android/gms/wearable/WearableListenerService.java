// Stand-in for Play services' WearableListenerService: a plain Service whose callbacks the loopback Data Layer
// (LoopbackNode) calls, on its listener thread, for the events that reach this process. A service the app declares
// in its manifest is created by the node on the first event; one created by its launcher registers in onCreate.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        LoopbackNode.get(this).services.put(getClass().getName(), this);
    }

    @Override
    public void onDestroy() {
        LoopbackNode.get(this).services.remove(getClass().getName(), this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onChannelOpened(ChannelClient.Channel channel) {
    }
}
