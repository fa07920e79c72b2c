// Stand-in for Play services' Wearable ChannelClient: a channel between two nodes of the loopback Data Layer
// (LoopbackNode) gives each end a stream to write and one that reads what the other end writes.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import java.io.InputStream;
import java.io.OutputStream;

public class ChannelClient {
    public interface Channel {
        String getNodeId();

        String getPath();
    }

    private final LoopbackNode node;

    ChannelClient(LoopbackNode node) {
        this.node = node;
    }

    public Task<Channel> openChannel(String nodeId, String path) {
        return node.call(() -> node.openChannel(nodeId, path));
    }

    public Task<InputStream> getInputStream(Channel channel) {
        return node.call(() -> ((LoopbackNode.LoopbackChannel) channel).input);
    }

    public Task<OutputStream> getOutputStream(Channel channel) {
        return node.call(() -> node.new ChannelOutput((LoopbackNode.LoopbackChannel) channel));
    }

    public Task<Void> close(Channel channel) {
        return node.call(() -> node.closeChannel((LoopbackNode.LoopbackChannel) channel));
    }
}
