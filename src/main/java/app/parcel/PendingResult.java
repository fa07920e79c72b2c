package app.parcel;

import x4.k_2;
import y4.c_2;

/**
 * Holds a pending request until a result is delivered once.
 */
public abstract class PendingResult extends ResultBase {

    public c_2 pendingRequest;

    public PendingResult(c_2 pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    // Delivers at most once; the request is dropped after the first delivery.
    public final void release(k_2 callback) {
        c_2 request = this.pendingRequest;
        if (request != null) {
            ((PendingCallImpl) request).deliverResult(callback);
            this.pendingRequest = null;
        }
    }
}
