/*
 * Callback for progress on an ip and port, warnings, and a ServerInfoResponse.
 */
package app.lorvitia;

import com.selmelia.wearload.ServerInfoResponse;

public interface ServerInfoCallback {

    public void onProgress(String ip, int port);

    public void onWarning(String message);

    public void onServerInfo(ServerInfoResponse response);
}
