/*
 * Turns one kind of incoming parcel into a result and passes it to release; callbackType picks
 * which override acts (0 int, 1 node list, 2 descriptor, 3 int pair), and every other parcel goes
 * to the ResultCallbackBase version.
 */
package app.parcel;

import com.google.android.gms.common.api.Status;
import results.ResultSink;
import util.Helpers;

import java.util.ArrayList;

public final class TypedResultCallback extends ResultCallbackBase {
    public final int callbackType;

    public TypedResultCallback(ResultSink client, int callbackType) {
        super(client);
        this.callbackType = callbackType;
    }

    @Override
    public void onNodeList(NodeListHolder holder) {
        switch (callbackType) {
            case 1:
                // The nodes are copied into a new list, so a null holder.nodes yields an empty
                // list rather than null.
                ArrayList nodes = new ArrayList();
                if (holder.nodes != null) {
                    nodes.addAll(holder.nodes);
                }
                release(new NodeListResult(Helpers.statusOf(holder.statusCode), nodes));
                return;
            default:
                super.onNodeList(holder);
                return;
        }
    }

    @Override
    public void onFdParcel(FdParcel fdParcel) {
        switch (callbackType) {
            case 2:
                // The parcel's index field becomes the status code, and its descriptor is passed
                // on as the result value.
                release(new FdResult(Helpers.statusOf(fdParcel.index), fdParcel.descriptor));
                return;
            default:
                super.onFdParcel(fdParcel);
                return;
        }
    }

    @Override
    public void onIntParcel(IntParcel parcel) {
        switch (callbackType) {
            case 0:
                release(new Status(parcel.value, null, null, null));
                return;
            default:
                super.onIntParcel(parcel);
                return;
        }
    }

    @Override
    public void onIntPairParcel(IntPairParcel parcel) {
        switch (callbackType) {
            case 3:
                // start is read as the status code and end as the result value.
                release(new IntPairResult(Helpers.statusOf(parcel.start), parcel.end));
                return;
            default:
                super.onIntPairParcel(parcel);
                return;
        }
    }
}
