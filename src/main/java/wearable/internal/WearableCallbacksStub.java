/*
 * Receives binder transactions for the callback interface and dispatches them. f maps each
 * transaction code to one parcelable type, reads the argument with z0_2.a using that type's
 * CREATOR, and calls z0_2.b on the data parcel. It then invokes the matching WearableCallbacks
 * method. Subclasses supply the callback bodies, while this class only decodes and routes. The
 * constructor hands a fixed interface descriptor string to b0_2.
 */
package wearable.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.b0_2;
import com.google.android.gms.internal.wearable.z0_2;

public abstract class WearableCallbacksStub extends b0_2 implements WearableCallbacks {

    public WearableCallbacksStub() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    // Reads the transaction's argument, then hands it to the callback for that code.
    @Override
    public final boolean f(int code, Parcel data, Parcel reply, int flags) {
        // Codes are not contiguous. 21, 24, 25, 31 to 33, 44 and 45 have no case and fall to
        // default, as do codes below 2 and above 50.
        switch (code) {
            case 2: {
                // Each case runs the same three steps in this order: read with the type's CREATOR,
                // z0_2.b on data, then the callback. A new case should keep that shape.
                ConnectionInfo connectionInfo = (ConnectionInfo) z0_2.a(data, ConnectionInfo.CREATOR);
                z0_2.b(data);
                onConnectionInfo(connectionInfo);
                break;
            }
            case 3: {
                DataItemEvent dataItemEvent = (DataItemEvent) z0_2.a(data, DataItemEvent.CREATOR);
                z0_2.b(data);
                onDataItemEvent(dataItemEvent);
                break;
            }
            case 4: {
                ChannelEvent channelEvent = (ChannelEvent) z0_2.a(data, ChannelEvent.CREATOR);
                z0_2.b(data);
                onChannelEvent(channelEvent);
                break;
            }
            case 5: {
                // DataHolder here and Status in code 11 are platform classes read through their
                // own CREATOR fields. The other types are unqualified and unimported, so they
                // belong to this package.
                DataHolder dataHolder = (DataHolder) z0_2.a(data, DataHolder.CREATOR);
                z0_2.b(data);
                onDataHolder(dataHolder);
                break;
            }
            case 6: {
                MessageEvent messageEvent = (MessageEvent) z0_2.a(data, MessageEvent.CREATOR);
                z0_2.b(data);
                onMessageEvent(messageEvent);
                break;
            }
            case 7: {
                CapabilityEvent capabilityEvent = (CapabilityEvent) z0_2.a(data, CapabilityEvent.CREATOR);
                z0_2.b(data);
                onCapabilityEvent(capabilityEvent);
                break;
            }
            case 8: {
                // Handler names do not always repeat the type name, so match cases by the cast
                // type: ConnectedNodesEvent goes to onConnectedNodes.
                ConnectedNodesEvent connectedNodesEvent = (ConnectedNodesEvent) z0_2.a(data, ConnectedNodesEvent.CREATOR);
                z0_2.b(data);
                onConnectedNodes(connectedNodesEvent);
                break;
            }
            case 9: {
                PeerEvent peerEvent = (PeerEvent) z0_2.a(data, PeerEvent.CREATOR);
                z0_2.b(data);
                onPeerEvent(peerEvent);
                break;
            }
            case 10: {
                ListHolder listHolder = (ListHolder) z0_2.a(data, ListHolder.CREATOR);
                z0_2.b(data);
                onListHolder(listHolder);
                break;
            }
            case 11: {
                // The decoded Status is passed straight to onStatus without looking at its code.
                Status status = (Status) z0_2.a(data, Status.CREATOR);
                z0_2.b(data);
                onStatus(status);
                break;
            }
            case 12: {
                ServiceInfo serviceInfo = (ServiceInfo) z0_2.a(data, ServiceInfo.CREATOR);
                z0_2.b(data);
                onServiceInfo(serviceInfo);
                break;
            }
            case 13: {
                ResStrings resStrings = (ResStrings) z0_2.a(data, ResStrings.CREATOR);
                z0_2.b(data);
                onResStrings(resStrings);
                break;
            }
            case 14: {
                SyncEvent syncEvent = (SyncEvent) z0_2.a(data, SyncEvent.CREATOR);
                z0_2.b(data);
                onSyncEvent(syncEvent);
                break;
            }
            case 15: {
                // Codes 15 and 16 decode the same AssetEvent type, and only the code decides which
                // handler gets it. Swapping the numbers would swap onAssetEvent and
                // onAssetEventDeleted.
                AssetEvent assetEvent = (AssetEvent) z0_2.a(data, AssetEvent.CREATOR);
                z0_2.b(data);
                onAssetEvent(assetEvent);
                break;
            }
            // Each case has its own braces so it can declare a local with the same name as another
            // case. Cases 15 and 16 both declare assetEvent, which would not compile in one shared
            // scope.
            case 16: {
                AssetEvent assetEvent = (AssetEvent) z0_2.a(data, AssetEvent.CREATOR);
                z0_2.b(data);
                onAssetEventDeleted(assetEvent);
                break;
            }
            case 17: {
                ReceiverEvent receiverEvent = (ReceiverEvent) z0_2.a(data, ReceiverEvent.CREATOR);
                z0_2.b(data);
                onReceiverEvent(receiverEvent);
                break;
            }
            case 18: {
                ChunkEvent chunkEvent = (ChunkEvent) z0_2.a(data, ChunkEvent.CREATOR);
                z0_2.b(data);
                onChunkEvent(chunkEvent);
                break;
            }
            case 19: {
                // Code 19 decodes FlagValue for onFlagValue, while code 38 decodes the separate
                // IntFlag type for onIntFlag.
                FlagValue flagValue = (FlagValue) z0_2.a(data, FlagValue.CREATOR);
                z0_2.b(data);
                onFlagValue(flagValue);
                break;
            }
            case 20: {
                MessageSent messageSent = (MessageSent) z0_2.a(data, MessageSent.CREATOR);
                z0_2.b(data);
                onMessageSent(messageSent);
                break;
            }
            case 22: {
                Node node = (Node) z0_2.a(data, Node.CREATOR);
                z0_2.b(data);
                onNode(node);
                break;
            }
            case 23: {
                ProgressEvent progressEvent = (ProgressEvent) z0_2.a(data, ProgressEvent.CREATOR);
                z0_2.b(data);
                onProgressEvent(progressEvent);
                break;
            }
            case 26: {
                ConnectionEvent connectionEvent = (ConnectionEvent) z0_2.a(data, ConnectionEvent.CREATOR);
                z0_2.b(data);
                onConnectionEvent(connectionEvent);
                break;
            }
            case 27: {
                FileEvent fileEvent = (FileEvent) z0_2.a(data, FileEvent.CREATOR);
                z0_2.b(data);
                onFileEvent(fileEvent);
                break;
            }
            case 28: {
                PairEvent pairEvent = (PairEvent) z0_2.a(data, PairEvent.CREATOR);
                z0_2.b(data);
                onPairEvent(pairEvent);
                break;
            }
            case 29: {
                RemoteEvent remoteEvent = (RemoteEvent) z0_2.a(data, RemoteEvent.CREATOR);
                z0_2.b(data);
                onRemoteEvent(remoteEvent);
                break;
            }
            case 30: {
                ResultEvent resultEvent = (ResultEvent) z0_2.a(data, ResultEvent.CREATOR);
                z0_2.b(data);
                onResultEvent(resultEvent);
                break;
            }
            case 34: {
                ScopeEvent scopeEvent = (ScopeEvent) z0_2.a(data, ScopeEvent.CREATOR);
                z0_2.b(data);
                onScopeEvent(scopeEvent);
                break;
            }
            case 35: {
                // The cast and CREATOR must match the ServerInfoCallback parameter type of
                // onServerInfo.
                ServerInfoCallback serverInfoCallback = (ServerInfoCallback) z0_2.a(data, ServerInfoCallback.CREATOR);
                z0_2.b(data);
                onServerInfo(serverInfoCallback);
                break;
            }
            case 36: {
                StreamEvent streamEvent = (StreamEvent) z0_2.a(data, StreamEvent.CREATOR);
                z0_2.b(data);
                onStreamEvent(streamEvent);
                break;
            }
            case 37: {
                RegistrationEvent registrationEvent = (RegistrationEvent) z0_2.a(data, RegistrationEvent.CREATOR);
                z0_2.b(data);
                onRegistrationEvent(registrationEvent);
                break;
            }
            case 38: {
                // IntFlag is read with its own CREATOR, separate from the FlagValue used for code
                // 19.
                IntFlag intFlag = (IntFlag) z0_2.a(data, IntFlag.CREATOR);
                z0_2.b(data);
                onIntFlag(intFlag);
                break;
            }
            case 39: {
                TokenEvent tokenEvent = (TokenEvent) z0_2.a(data, TokenEvent.CREATOR);
                z0_2.b(data);
                onTokenEvent(tokenEvent);
                break;
            }
            case 40: {
                ValueEvent valueEvent = (ValueEvent) z0_2.a(data, ValueEvent.CREATOR);
                z0_2.b(data);
                onValueEvent(valueEvent);
                break;
            }
            case 41: {
                BlobHolder blobHolder = (BlobHolder) z0_2.a(data, BlobHolder.CREATOR);
                z0_2.b(data);
                onBlobHolder(blobHolder);
                break;
            }
            case 42: {
                ChangeEvent changeEvent = (ChangeEvent) z0_2.a(data, ChangeEvent.CREATOR);
                z0_2.b(data);
                onChangeEvent(changeEvent);
                break;
            }
            case 43: {
                SessionEvent sessionEvent = (SessionEvent) z0_2.a(data, SessionEvent.CREATOR);
                z0_2.b(data);
                onSessionEvent(sessionEvent);
                break;
            }
            case 46: {
                UriEvent uriEvent = (UriEvent) z0_2.a(data, UriEvent.CREATOR);
                z0_2.b(data);
                onUriEvent(uriEvent);
                break;
            }
            case 47: {
                WorkEvent workEvent = (WorkEvent) z0_2.a(data, WorkEvent.CREATOR);
                z0_2.b(data);
                onWorkEvent(workEvent);
                break;
            }
            case 48: {
                TagEvent tagEvent = (TagEvent) z0_2.a(data, TagEvent.CREATOR);
                z0_2.b(data);
                onTagEvent(tagEvent);
                break;
            }
            case 49: {
                UserEvent userEvent = (UserEvent) z0_2.a(data, UserEvent.CREATOR);
                z0_2.b(data);
                onUserEvent(userEvent);
                break;
            }
            case 50: {
                VersionEvent versionEvent = (VersionEvent) z0_2.a(data, VersionEvent.CREATOR);
                z0_2.b(data);
                onVersionEvent(versionEvent);
                break;
            }
            // Unknown codes return false and write nothing to reply.
            default:
                return false;
        }
        // Reached only after a handled case breaks out of the switch. The reply records that no
        // exception occurred, and f returns true. If the read or the callback throws, this line is
        // skipped and the exception leaves f.
        reply.writeNoException();
        return true;
    }
}
