/*
 * Receives NsdManager's four registration callbacks and only logs them. Successes are logged at
 * debug level with the service name, and failures at error level with NsdManager's error code.
 */
package d6

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Logs the outcome of the server's NSD registration; ServerService keeps it to unregister.
 */
class NsdRegistrationListener : NsdManager.RegistrationListener {
    /**
     * The name logged here may differ from the one requested, because NSD renames a service whose
     * name conflicts.
     */
    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
        Log.d("NsdRegistration", "NSD service registered: ${serviceInfo.serviceName}")
    }

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("NsdRegistration", "NSD registration failed: $errorCode")
    }

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
        Log.d("NsdRegistration", "NSD service unregistered: ${serviceInfo.serviceName}")
    }

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("NsdRegistration", "NSD unregistration failed: $errorCode")
    }
}
