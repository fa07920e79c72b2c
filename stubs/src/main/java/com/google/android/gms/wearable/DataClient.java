// Stand-in for Play services' Wearable DataClient: data items and assets shared by the nodes of the loopback
// Data Layer (LoopbackNode).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class GetFdForAssetResponse {
        private final InputStream inputStream;

        GetFdForAssetResponse(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }

    private final LoopbackNode node;

    DataClient(LoopbackNode node) {
        this.node = node;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return node.call(() -> node.putDataItem(request));
    }

    /**
     * The asset's bytes are read whole into memory here. Play services instead hands back a file
     * descriptor for the asset.
     */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        return node.call(() -> new GetFdForAssetResponse(new ByteArrayInputStream(node.bytesOf(asset))));
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        node.dataListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(node.dataListeners.remove(listener));
    }
}
