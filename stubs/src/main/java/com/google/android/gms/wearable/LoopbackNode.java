// Stand-in for the Wearable Data Layer service of Google Play services: one node per process (get), plus any a test
// opens as a peer (the public constructor). Nodes meet over loopback on the port of the system property
// "wearable.port" (default 47800; 0 takes a free port, so the process is alone but for the peers it opens itself):
// the first node binds the port and relays frames between the nodes that connect to it, and when it goes another
// takes its place. Data items go to every node (and to nodes that join later), messages and channel bytes to one.
// Each node hands what reaches it to its clients' listeners and, for the process's node, to the app's
// WearableListenerServices, one event at a time on its listener thread.
package com.google.android.gms.wearable;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class LoopbackNode {
    private static final String TAG = "LoopbackNode";
    private static final int DEFAULT_PORT = 47800;
    private static final int HELLO = 1, NODES = 2, MESSAGE = 3, DATA = 4, CHANNEL_OPEN = 5, CHANNEL_DATA = 6,
            CHANNEL_CLOSE = 7;
    private static LoopbackNode processNode;

    final Map<String, Node> peers = new ConcurrentHashMap<>();
    final Set<DataClient.OnDataChangedListener> dataListeners = new CopyOnWriteArraySet<>();
    final Set<MessageClient.OnMessageReceivedListener> messageListeners = new CopyOnWriteArraySet<>();
    final Map<String, WearableListenerService> services = new ConcurrentHashMap<>();
    private final Map<String, LoopbackChannel> channels = new ConcurrentHashMap<>();
    private final Map<String, byte[]> ownItems = new ConcurrentHashMap<>();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Context context;
    private final String id = UUID.randomUUID().toString().substring(0, 8);
    private final String displayName;
    private final boolean servesApp;
    private final ExecutorService calls = Executors.newSingleThreadExecutor(LoopbackNode::daemon);
    private final ExecutorService listenerThread = Executors.newSingleThreadExecutor(LoopbackNode::daemon);
    private final CountDownLatch joined = new CountDownLatch(1);
    private final AtomicInteger requestIds = new AtomicInteger();
    private volatile int port;
    private volatile ServerSocket server;
    private volatile Link hub;
    private volatile boolean left;

    /** Joins as one more node of this process (a test's peer), on the port of the process's own node. */
    public LoopbackNode(Context context, String displayName) {
        this(context.getApplicationContext(), displayName,
                processNode != null ? processNode.port : Integer.getInteger("wearable.port", DEFAULT_PORT), false);
    }

    private LoopbackNode(Context context, String displayName, int port, boolean servesApp) {
        this.context = context;
        this.displayName = displayName;
        this.port = port;
        this.servesApp = servesApp;
        join();
    }

    /** The process's node (named by the system property "wearable.name", else the package name). */
    public static synchronized LoopbackNode get(Context context) {
        Context app = context.getApplicationContext();
        if (processNode == null || processNode.context != app) {
            if (processNode != null) {
                processNode.close();
            }
            processNode = new LoopbackNode(app, System.getProperty("wearable.name", app.getPackageName()),
                    Integer.getInteger("wearable.port", DEFAULT_PORT), true);
        }
        return processNode;
    }

    public String getId() {
        return id;
    }

    public DataClient getDataClient() {
        return new DataClient(this);
    }

    public MessageClient getMessageClient() {
        return new MessageClient(this);
    }

    public NodeClient getNodeClient() {
        return new NodeClient(this);
    }

    public ChannelClient getChannelClient() {
        return new ChannelClient(this);
    }

    public void close() {
        left = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        if (hub != null) {
            hub.close();
        }
        for (Link link : links.values()) {
            link.close();
        }
        calls.shutdown();
        listenerThread.shutdown();
    }

    // --- what the clients call (on the calls thread, in order) ---

    <T> Task<T> call(Callable<T> work) {
        TaskCompletionSource<T> result = new TaskCompletionSource<>();
        calls.execute(() -> {
            try {
                result.setResult(work.call());
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    int sendMessage(String nodeId, String path, byte[] data) throws IOException {
        requirePeer(nodeId);
        send(new Frame(MESSAGE, id, nodeId, path, data == null ? new byte[0] : data));
        return requestIds.incrementAndGet();
    }

    DataItem putDataItem(PutDataRequest request) throws IOException {
        DataMap resolved = new DataMap();
        for (Map.Entry<String, Object> entry : request.dataMap.map.entrySet()) {
            Object value = entry.getValue();
            resolved.map.put(entry.getKey(), value instanceof Asset ? Asset.createFromBytes(bytesOf((Asset) value)) : value);
        }
        Frame frame = new Frame(DATA, id, "", request.path, resolved.toByteArray());
        ownItems.put(request.path, frame.data);
        send(frame);
        return deliverItem(frame);
    }

    byte[] bytesOf(Asset asset) throws IOException {
        if (asset.getData() != null) {
            return asset.getData();
        }
        Uri uri = asset.getUri();
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    LoopbackChannel openChannel(String nodeId, String path) throws IOException {
        requirePeer(nodeId);
        LoopbackChannel channel = new LoopbackChannel(UUID.randomUUID().toString(), nodeId, path);
        channels.put(channel.token, channel);
        send(new Frame(CHANNEL_OPEN, id, nodeId, path, channel.token.getBytes(StandardCharsets.UTF_8)));
        return channel;
    }

    Void closeChannel(LoopbackChannel channel) throws IOException {
        channels.remove(channel.token);
        channel.input.end();
        send(new Frame(CHANNEL_CLOSE, id, channel.nodeId, channel.token, new byte[0]));
        return null;
    }

    private void requirePeer(String nodeId) throws IOException {
        if (!peers.containsKey(nodeId)) {
            throw new IOException("Node " + nodeId + " is not connected");
        }
    }

    // --- meeting the other nodes ---

    private void join() {
        while (!left) {
            try {
                ServerSocket socket = new ServerSocket();
                try {
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    port = socket.getLocalPort();
                    server = socket;
                    Log.i(TAG, "Node " + id + " (" + displayName + ") waits for nodes on port " + port);
                    daemon(this::accept).start();
                    return;
                } catch (IOException taken) {
                    socket.close();
                }
                Link link = new Link(new Socket(InetAddress.getLoopbackAddress(), port));
                link.send(new Frame(HELLO, id, "", displayName, new byte[0]));
                hub = link;
                daemon(() -> readHub(link)).start();
                joined.await(2, TimeUnit.SECONDS);
                Log.i(TAG, "Node " + id + " (" + displayName + ") joined on port " + port);
                return;
            } catch (IOException | InterruptedException hubGone) {
                pause();
            }
        }
    }

    private void accept() {
        ServerSocket socket = server;
        while (!left) {
            try {
                Link link = new Link(socket.accept());
                daemon(() -> readLink(link)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    // the hub's side of one joined node
    private void readLink(Link link) {
        try {
            while (true) {
                Frame frame = link.read();
                if (frame.type == HELLO) {
                    link.nodeId = frame.source;
                    link.displayName = frame.path;
                    links.put(frame.source, link);
                    hubPeersChanged();
                } else {
                    if (frame.target.isEmpty() || frame.target.equals(id)) {
                        handle(frame);
                    }
                    for (Link other : links.values()) {
                        if (other != link && (frame.target.isEmpty() || frame.target.equals(other.nodeId))) {
                            other.trySend(frame);
                        }
                    }
                }
            }
        } catch (IOException gone) {
            link.close();
            if (link.nodeId != null && links.remove(link.nodeId, link)) {
                hubPeersChanged();
            }
        }
    }

    private synchronized void hubPeersChanged() {
        List<Node> nodes = new ArrayList<>();
        nodes.add(new LoopbackPeer(id, displayName));
        for (Link link : links.values()) {
            nodes.add(new LoopbackPeer(link.nodeId, link.displayName));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(nodes.size());
            for (Node node : nodes) {
                out.writeUTF(node.getId());
                out.writeUTF(node.getDisplayName());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Frame frame = new Frame(NODES, id, "", "", bytes.toByteArray());
        for (Link link : links.values()) {
            link.trySend(frame);
        }
        setPeers(nodes);
    }

    // a joined node's side of the hub
    private void readHub(Link link) {
        try {
            while (true) {
                handle(link.read());
            }
        } catch (IOException gone) {
            link.close();
        }
        hub = null;
        setPeers(List.of());
        if (!left) {
            pause();
            join();
        }
    }

    private synchronized void setPeers(Collection<Node> nodes) {
        Map<String, Node> now = new LinkedHashMap<>();
        for (Node node : nodes) {
            if (!node.getId().equals(id)) {
                now.put(node.getId(), node);
            }
        }
        for (String gone : peers.keySet()) {
            if (!now.containsKey(gone)) {
                peers.remove(gone);
                for (LoopbackChannel channel : channels.values()) {
                    if (channel.nodeId.equals(gone)) {
                        channel.input.end();
                    }
                }
            }
        }
        for (Node node : now.values()) {
            if (peers.putIfAbsent(node.getId(), node) == null) {
                // a node that joins gets this node's data items
                for (Map.Entry<String, byte[]> item : ownItems.entrySet()) {
                    trySend(new Frame(DATA, id, node.getId(), item.getKey(), item.getValue()));
                }
            }
        }
    }

    private void send(Frame frame) throws IOException {
        Link link = hub;
        if (link != null) {
            link.send(frame);
            return;
        }
        for (Link each : links.values()) {
            if (frame.target.isEmpty()) {
                each.trySend(frame);
            } else if (frame.target.equals(each.nodeId)) {
                each.send(frame);
            }
        }
    }

    private void trySend(Frame frame) {
        try {
            send(frame);
        } catch (IOException e) {
            Log.w(TAG, "Could not send to " + frame.target, e);
        }
    }

    // --- what reaches this node ---

    private void handle(Frame frame) throws IOException {
        switch (frame.type) {
            case NODES:
                List<Node> nodes = new ArrayList<>();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame.data));
                for (int count = in.readInt(); count > 0; count--) {
                    nodes.add(new LoopbackPeer(in.readUTF(), in.readUTF()));
                }
                setPeers(nodes);
                joined.countDown();
                break;
            case MESSAGE:
                LoopbackMessage message = new LoopbackMessage(frame.path, frame.data, frame.source);
                dispatch(messageListeners, listener -> listener.onMessageReceived(message),
                        service -> service.onMessageReceived(message));
                break;
            case DATA:
                deliverItem(frame);
                break;
            case CHANNEL_OPEN:
                LoopbackChannel channel = new LoopbackChannel(new String(frame.data, StandardCharsets.UTF_8),
                        frame.source, frame.path);
                channels.put(channel.token, channel);
                dispatch(Set.<Object>of(), listener -> { }, service -> service.onChannelOpened(channel));
                break;
            case CHANNEL_DATA:
                LoopbackChannel open = channels.get(frame.path);
                if (open != null) {
                    open.input.chunks.add(frame.data);
                }
                break;
            case CHANNEL_CLOSE:
                LoopbackChannel closed = channels.remove(frame.path);
                if (closed != null) {
                    closed.input.end();
                }
                break;
        }
    }

    private LoopbackItem deliverItem(Frame frame) {
        LoopbackItem item = new LoopbackItem(
                new Uri.Builder().scheme("wear").authority(frame.source).path(frame.path).build(), frame.data);
        dispatch(dataListeners, listener -> listener.onDataChanged(new DataEventBuffer(List.of(item))),
                service -> service.onDataChanged(new DataEventBuffer(List.of(item))));
        return item;
    }

    private <T> void dispatch(Collection<T> listeners, Consumer<T> toListener,
                              Consumer<WearableListenerService> toService) {
        if (left) {
            return;
        }
        listenerThread.execute(() -> {
            for (T listener : listeners) {
                safely(() -> toListener.accept(listener));
            }
            for (WearableListenerService service : listenerServices()) {
                safely(() -> toService.accept(service));
            }
        });
    }

    private static void safely(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "A listener failed", e);
        }
    }

    // the app's listener services: those it declares are created here (as the system would bind them) on first use
    private Collection<WearableListenerService> listenerServices() {
        if (!servesApp) {
            return List.of();
        }
        try {
            ServiceInfo[] declared = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                Class<?> type = Class.forName(info.name, true, context.getClassLoader());
                if (WearableListenerService.class.isAssignableFrom(type) && !services.containsKey(info.name)) {
                    WearableListenerService service = (WearableListenerService) type.getDeclaredConstructor().newInstance();
                    service.attach(context, null, info.name, null, (Application) context, null);
                    service.onCreate();
                    services.put(info.name, service);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not start the app's listener services", e);
        }
        return services.values();
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, TAG);
        thread.setDaemon(true);
        return thread;
    }

    private static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
    }

    // --- the pieces ---

    private static class Frame {
        final int type;
        final String source;
        final String target;  // "" = every node
        final String path;
        final byte[] data;

        Frame(int type, String source, String target, String path, byte[] data) {
            this.type = type;
            this.source = source;
            this.target = target;
            this.path = path;
            this.data = data;
        }
    }

    private static class Link {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        volatile String nodeId;
        volatile String displayName;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        Frame read() throws IOException {
            int type = in.readByte();
            String source = in.readUTF();
            String target = in.readUTF();
            String path = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Frame(type, source, target, path, data);
        }

        synchronized void send(Frame frame) throws IOException {
            out.writeByte(frame.type);
            out.writeUTF(frame.source);
            out.writeUTF(frame.target);
            out.writeUTF(frame.path);
            out.writeInt(frame.data.length);
            out.write(frame.data);
            out.flush();
        }

        void trySend(Frame frame) {
            try {
                send(frame);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static class LoopbackPeer implements Node {
        private final String id;
        private final String displayName;

        LoopbackPeer(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isNearby() {
            return true;
        }
    }

    private static class LoopbackMessage implements MessageEvent {
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        LoopbackMessage(String path, byte[] data, String sourceNodeId) {
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        public String getPath() {
            return path;
        }

        public byte[] getData() {
            return data;
        }

        public String getSourceNodeId() {
            return sourceNodeId;
        }
    }

    // a data item that changed, and the event that says so
    private static class LoopbackItem implements DataItem, DataEvent {
        private final Uri uri;
        private final byte[] data;

        LoopbackItem(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        public Uri getUri() {
            return uri;
        }

        public byte[] getData() {
            return data;
        }

        public int getType() {
            return TYPE_CHANGED;
        }

        public DataItem getDataItem() {
            return this;
        }

        public DataEvent freeze() {
            return this;
        }
    }

    static class LoopbackChannel implements ChannelClient.Channel {
        final String token;
        final String nodeId;
        final String path;
        final ChannelInput input = new ChannelInput();

        LoopbackChannel(String token, String nodeId, String path) {
            this.token = token;
            this.nodeId = nodeId;
            this.path = path;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getPath() {
            return path;
        }
    }

    // what the other end writes, chunk by chunk; an empty chunk is its end
    static class ChannelInput extends InputStream {
        private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private byte[] chunk = new byte[0];
        private int position;
        private boolean ended;

        void end() {
            chunks.add(new byte[0]);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            while (position == chunk.length) {
                if (ended) {
                    return -1;
                }
                try {
                    chunk = chunks.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                position = 0;
                ended = chunk.length == 0;
            }
            int count = Math.min(length, chunk.length - position);
            System.arraycopy(chunk, position, buffer, offset, count);
            position += count;
            return count;
        }
    }

    class ChannelOutput extends OutputStream {
        private final LoopbackChannel channel;
        private boolean closed;

        ChannelOutput(LoopbackChannel channel) {
            this.channel = channel;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (closed) {
                throw new IOException("Channel output closed");
            }
            if (length > 0) {
                send(new Frame(CHANNEL_DATA, id, channel.nodeId, channel.token,
                        Arrays.copyOfRange(buffer, offset, offset + length)));
            }
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                send(new Frame(CHANNEL_CLOSE, id, channel.nodeId, channel.token, new byte[0]));
            }
        }
    }
}
