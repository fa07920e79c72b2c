/*
 * Immutable pair of a Status and a c_2 channel, exposed through the d_2.b_2 getters.
 */
package wearable.internal;

import com.google.android.gms.common.api.Status;

import t5.c_2;
import t5.d_2;
import v4.r_2;

public final class ChannelResult implements d_2.b_2 {
    public final c_2 channel;
    public final Status status;

    public ChannelResult(Status status, c_2 channel) {
        // Only status goes through r_2.k, and its return value is what gets stored; channel is
        // kept as given and may be null.
        this.status = (Status) r_2.k(status);
        this.channel = channel;
    }

    @Override
    public final c_2 getChannel() {
        return this.channel;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }
}
