/*
 * Declares one callback for each parcelable type that WearableCallbacksStub decodes. Each method
 * receives the object already read from the transaction parcel. The stub picks the method by
 * transaction code, so a method added here needs a matching case there.
 */
package wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {
    /**
     * Takes the same AssetEvent type as onAssetEventDeleted. The stub tells them apart only by
     * transaction code: 15 for this one and 16 for the other.
     */
    void onAssetEvent(AssetEvent assetEvent);

    void onAssetEventDeleted(AssetEvent assetEvent);

    void onBlobHolder(BlobHolder blobHolder);

    void onCapabilityEvent(CapabilityEvent capabilityEvent);

    void onChangeEvent(ChangeEvent changeEvent);

    void onChannelEvent(ChannelEvent channelEvent);

    void onChunkEvent(ChunkEvent chunkEvent);

    void onConnectedNodes(ConnectedNodesEvent connectedNodesEvent);

    void onConnectionEvent(ConnectionEvent connectionEvent);

    void onConnectionInfo(ConnectionInfo connectionInfo);

    /**
     * Receives the platform DataHolder from transaction code 5, read with DataHolder.CREATOR.
     */
    void onDataHolder(DataHolder dataHolder);

    void onDataItemEvent(DataItemEvent dataItemEvent);

    void onFileEvent(FileEvent fileEvent);

    /**
     * Called for code 19; onIntFlag is a separate callback for code 38 with a different type.
     */
    void onFlagValue(FlagValue flagValue);

    void onIntFlag(IntFlag intFlag);

    void onListHolder(ListHolder listHolder);

    void onMessageEvent(MessageEvent messageEvent);

    void onMessageSent(MessageSent messageSent);

    void onNode(Node node);

    void onPairEvent(PairEvent pairEvent);

    void onPeerEvent(PeerEvent peerEvent);

    void onProgressEvent(ProgressEvent progressEvent);

    void onReceiverEvent(ReceiverEvent receiverEvent);

    void onRegistrationEvent(RegistrationEvent registrationEvent);

    void onRemoteEvent(RemoteEvent remoteEvent);

    void onResStrings(ResStrings resStrings);

    void onResultEvent(ResultEvent resultEvent);

    void onScopeEvent(ScopeEvent scopeEvent);

    /**
     * Declared with ServerInfoCallback as its parameter type, so the stub's cast for code 35 must
     * use that type.
     */
    void onServerInfo(ServerInfoCallback serverInfoCallback);

    void onServiceInfo(ServiceInfo serviceInfo);

    void onSessionEvent(SessionEvent sessionEvent);

    /**
     * Receives the platform Status from code 11 unchanged; no status-code check happens before
     * this call.
     */
    void onStatus(Status status);

    void onStreamEvent(StreamEvent streamEvent);

    void onSyncEvent(SyncEvent syncEvent);

    void onTagEvent(TagEvent tagEvent);

    void onTokenEvent(TokenEvent tokenEvent);

    void onUriEvent(UriEvent uriEvent);

    void onUserEvent(UserEvent userEvent);

    void onValueEvent(ValueEvent valueEvent);

    void onVersionEvent(VersionEvent versionEvent);

    void onWorkEvent(WorkEvent workEvent);
}
