/*
 * Adapts a Status callback to the m_2 completer for calls with no result value. Success completes
 * it with null, and failure gives it an s4.b_2 made from the status.
 */
package wearable.internal;

import com.google.android.gms.common.api.Status;

import s5.m_2;
import t4.d_2;

public final class VoidStatusCallback implements d_2 {
    public final m_2 completer;

    public VoidStatusCallback(m_2 completer) {
        this.completer = completer;
    }

    // Status codes 0 and 4001 complete with null; anything else fails.
    @Override
    public final void a(Object obj) {
        // The cast throws ClassCastException for any argument that is not a Status.
        Status status = (Status) obj;
        int statusCode = status.h0();
        if (statusCode == 0 || statusCode == 4001) {
            this.completer.c(null);
        } else {
            reportError(status);
        }
    }

    /**
     * Fails the completer no matter which status code it is given.
     */
    public final void reportError(Status status) {
        this.completer.b(new s4.b_2(status));
    }
}
