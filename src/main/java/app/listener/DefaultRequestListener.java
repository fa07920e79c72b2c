/*
 * RequestListener that passes a result's value to its ResponseSink once the result has succeeded,
 * been cancelled or failed; onError always returns false.
 */
package app.listener;

import app.async.ResponseSink;
import app.result.LoadResult;

public class DefaultRequestListener implements RequestListener {

    public final ResponseSink sink;

    public DefaultRequestListener(ResponseSink sink) {
        this.sink = sink;
    }

    @Override
    public boolean onResult(LoadResult result) {
        if (result.isSucceeded() || result.isCancelled() || result.isFailed()) {
            sink.deliver(result.getValue());

            return true;
        }

        // Results in any other state deliver nothing and return false.
        return false;
    }

    @Override
    public boolean onError(Exception error) {
        return false;
    }
}
