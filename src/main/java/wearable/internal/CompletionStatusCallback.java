/*
 * Adapts a Status callback to the m_2 completer. The caller then sees a Boolean outcome, or a
 * failure carrying an s4.b_2 built from the status.
 */
package wearable.internal;

import com.google.android.gms.common.api.Status;

import s5.m_2;
import t4.d_2;

public final class CompletionStatusCallback implements d_2 {
    public final m_2 completer;

    public CompletionStatusCallback(m_2 completer) {
        this.completer = completer;
    }

    // Status code 0 completes with true, 4002 with false; anything else fails.
    @Override
    public final void a(Object obj) {
        // The cast throws ClassCastException if anything other than a Status is passed in.
        Status status = (Status) obj;
        int statusCode = status.h0();
        if (statusCode == 0) {
            this.completer.c(Boolean.TRUE);
        } else if (statusCode == 4002) {
            this.completer.c(Boolean.FALSE);
        } else {
            reportError(status);
        }
    }

    /**
     * Fails the completer whatever the status code is, so it can also be called directly with a
     * status that a never saw.
     */
    public final void reportError(Status status) {
        this.completer.b(new s4.b_2(status));
    }
}
