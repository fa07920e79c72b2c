package d6

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.selmelia.wearload.server.ServerService

/**
 * kind 0 watches Wi-Fi: a network coming up asks the service for a server check, a lost one for a
 * status report. kind 1 only holds the unmetered Wi-Fi request that keeps the radio on.
 */
class ServerNetworkCallback(private val kind: Int, private val service: ServerService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log.d("ServerNetworkCallback", "Wi-Fi available (callback $kind)")
        // kind 1 only logs. If both callbacks started the service, each Wi-Fi event would reach it
        // twice.
        if (kind == 0) {
            // An intent with no action is the server check; a lost network asks only for a status
            // report.
            service.startService(Intent(service, ServerService::class.java))
        }
    }

    override fun onLost(network: Network) {
        Log.d("ServerNetworkCallback", "Wi-Fi lost (callback $kind)")
        if (kind == 0) {
            service.startService(Intent(service, ServerService::class.java).setAction(ServerService.ACTION_REPORT_STATUS))
        }
    }
}
