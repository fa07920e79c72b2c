/*
 * startScan registers a new DiscoveryListener and keeps it in listener, which is the only state.
 * Each service it finds is resolved, and the first that resolves with a host goes to onFound, then
 * stopScan unregisters the listener. stopScan does nothing when no scan is running.
 */
package app.lorvitia

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Looks for the watch's wireless-debugging service (pairing, or connect) on the local network. The first
 * service that resolves is reported as (address, port) and the scan stops; onStop follows every
 * end of the scan.
 */
class NsdScanner(
    context: Context,
    private val onFound: (String, Int) -> Unit,
    private val onStop: () -> Unit,
    private val serviceType: String = "_adb-tls-pairing._tcp",
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: NsdManager.DiscoveryListener? = null

    fun startScan() {
        // Stopping any earlier scan first means at most one discovery runs per scanner.
        stopScan()
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(service: NsdServiceInfo) {
                // Each found service is resolved on its own. A failed resolve is ignored, so
                // discovery goes on with other services.
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        // A service that resolves without a host is skipped, and the scan keeps
                        // running.
                        val address = serviceInfo.host?.hostAddress ?: return
                        onFound(address, serviceInfo.port)
                        stopScan()
                    }
                })
            }

            override fun onServiceLost(service: NsdServiceInfo) {}

            // Called after stopScan ends discovery normally, so onStop also follows a found
            // service.
            override fun onDiscoveryStopped(serviceType: String) = onStop()

            // Clearing listener keeps a later stopScan from stopping a listener that was never
            // registered; onStop still reports the end.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                listener = null
                onStop()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        listener = discovery
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery)
    }

    fun stopScan() {
        listener?.let { nsdManager.stopServiceDiscovery(it) }
        listener = null
    }
}
