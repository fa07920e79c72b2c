/*
 * startDiscovery registers the single listener object. Each found service is resolved and added to
 * a map keyed by service name, and each lost service is removed from it. The map is published
 * through the services StateFlow, so collectors see every addition and removal. Failures are only
 * logged. Because the listener is one field, NsdManager rejects a second startDiscovery while this
 * discovery is running.
 */
package app.watch.api

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Browses the network for the watch's server ("_wearload._tcp.") and keeps each resolved
 * service as name -> "host:port".
 */
class NsdDiscoveryManager(context: Context) {

    private val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val logTag = "NsdDiscovery"

    private val _services = MutableStateFlow<Map<String, String>>(emptyMap())
    val services: StateFlow<Map<String, String>> = _services.asStateFlow()

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
            Log.d(logTag, "Discovery started: $serviceType")
        }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            @Suppress("DEPRECATION")
            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.d(logTag, "Resolve failed for ${serviceInfo.serviceName}: $errorCode")
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    @Suppress("DEPRECATION")
                    val address = "${serviceInfo.host.hostAddress}:${serviceInfo.port}"
                    // update retries its change if the value changed meanwhile, so resolve and
                    // loss callbacks on different threads do not lose each other's entries.
                    _services.update { it + (serviceInfo.serviceName to address) }
                }
            })
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            // Removing a name that is not in the map leaves the map unchanged.
            _services.update { it - serviceInfo.serviceName }
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.d(logTag, "Discovery stopped: $serviceType")
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.d(logTag, "Discovery failed to start: $errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.d(logTag, "Discovery failed to stop: $errorCode")
        }
    }

    fun startDiscovery() {
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    companion object {
        const val SERVICE_TYPE = "_wearload._tcp."
    }
}
