// Stand-in for Play services' Wearable MessageClient: messages between the nodes of the loopback Data Layer
// (LoopbackNode).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Registers at once with a completed task; Play services registers asynchronously through its
 * service.
 */
public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final LoopbackNode node;

    MessageClient(LoopbackNode node) {
        this.node = node;
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return node.call(() -> node.sendMessage(nodeId, path, data));
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        node.messageListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(node.messageListeners.remove(listener));
    }
}
