/*
 * Handles binder transactions for a channel stream callback interface. Only transaction 2 is acted
 * on: it creates a new StreamState under a lock, stores it, and hands it to whatever callback
 * holder is registered at that moment.
 */
package app.parcel;

import android.os.Parcel;

import support.StreamState;

public final class ChannelStreamStub extends com.google.android.gms.internal.wearable.n_2 {
    public StreamState streamFd;
    public final Object lock = new Object();
    public androidx.lifecycle.b_2 failureCallback;

    public ChannelStreamStub() {
        super("com.google.android.gms.wearable.internal.IChannelStreamCallbacks", 0);

    }

    @Override
    public final boolean m(int code, Parcel data, Parcel reply) {
        if (code != 2) {
            return false;
        }
        // Transaction 2 carries two ints; a fresh stream state is recorded and handed to the pending callback.
        data.readInt();
        data.readInt();
        StreamState streamFd;
        com.google.android.gms.internal.wearable.y_2.b(data);
        androidx.lifecycle.b_2 failureCallback;
        synchronized (this.lock) {
            failureCallback = this.failureCallback;
            streamFd = new StreamState(8);
            this.streamFd = streamFd;
        }
        if (failureCallback != null) {
            ((ChannelStreamHolder) failureCallback.e).streamState = streamFd;
        }
        reply.writeNoException();
        return true;
    }
}
