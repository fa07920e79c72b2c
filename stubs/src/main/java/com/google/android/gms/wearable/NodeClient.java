// Stand-in for Play services' Wearable NodeClient: the other nodes joined to the loopback Data Layer (LoopbackNode).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    private final LoopbackNode node;

    NodeClient(LoopbackNode node) {
        this.node = node;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(new ArrayList<>(node.peers.values()));
    }
}
