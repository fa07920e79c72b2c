/*
 * Runs a foreground service that keeps an HTTP upload server reachable on the local network.
 * onCreate posts a low-importance notification, prepares the upload directory and the wake and
 * WiFi locks, and registers a WiFi monitoring callback. startServer, on the companion object, then
 * requests an unmetered WiFi network, finds a site-local IPv4 address, starts UploadServer on port
 * 8080, advertises it over NSD, launches monitorServer and takes both locks. The atomic running
 * flag blocks overlapping starts and is cleared by stopServer and on each failed start. Status
 * changes reach MainActivity as package-scoped broadcasts carrying the message, IP, WiFi state and
 * SSID.
 */
package com.selmelia.wearload.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.selmelia.wearload.MainActivity
import com.selmelia.wearload.R

import d6.ServerNetworkCallback
import d6.NsdRegistrationListener
import d6.UploadServer
import d6.checkServer
import d6.monitorServer
import d6.recordReceivedFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.io.File
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

class ServerService : Service() {

    private lateinit var connectivityManager: ConnectivityManager
    /**
     * The two callbacks are kept apart: monitorCallback lives from onCreate to onDestroy, while
     * wifiRequestCallback exists only from startServer until stopServer or a failed start, so each
     * is unregistered on its own.
     */
    private var monitorCallback: ServerNetworkCallback? = null
    private var wifiRequestCallback: ServerNetworkCallback? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private lateinit var nsdManager: NsdManager
    private var registrationListener: NsdRegistrationListener? = null

    private var httpServer: UploadServer? = null
    private var statusJob: Job? = null
    private var pendingJob: Job? = null 
    private lateinit var uploadDir: File

    private val dispatcher = Dispatchers.IO
    /**
     * All coroutines share this scope; onDestroy cancels it, which ends statusJob and any
     * checkServer or recordReceivedFile work still running.
     */
    private val scope = CoroutineScope(dispatcher + Job())
    /**
     * startServer flips this with getAndSet, so a second call while a start is under way or the
     * server is up returns at once.
     */
    private val running = AtomicBoolean(false)

    private val channelId = "ServerServiceChannel"
    private val notificationId = 1
    /**
     * Used for the HTTP server, the NSD advertisement and the host:port text in status messages.
     */
    private val port = 8080 

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("ServerService", "onCreate")

        // 1. Create Notification Channel (low importance)
        val serviceChannel = NotificationChannel(
            channelId,
            "Server Service Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(serviceChannel)

        // 2. Start in FOREGROUND immediately
        val notification = buildNotification(getString(R.string.server_waiting_for_wifi)).build()
        // The service is promoted to foreground before any network work, showing the
        // waiting-for-WiFi text; startServer later replaces this notification by posting with the
        // same notificationId.
        startForeground(notificationId, notification)

        // 3. Initialize Config & Managers (Lightweight)
        uploadDir = File(filesDir, "uploads").apply { mkdirs() }
        nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager

        // 4. Create locks
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off; being
        // non-reference-counted, the single release in stopServer frees it.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "WearLoad::ServerWakeLock"
        ).apply { setReferenceCounted(false) }

        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Non-reference-counted like the wake lock, so a single release frees it however many
        // times startServer acquired it.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "WearLoad::ServerWifiLock").apply {
            setReferenceCounted(false)
        }

        // 5. Setup Callback for WiFi monitoring
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Built with 0 as its first argument, where startServer builds its request callback with
        // 1.
        monitorCallback = ServerNetworkCallback(0, this)
        
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        
        // registerNetworkCallback only observes WiFi networks; unlike requestNetwork in
        // startServer, it does not ask the system to bring one up.
        connectivityManager.registerNetworkCallback(networkRequest, monitorCallback!!)
    }
    

    
    /**
     * The monitor callback is unregistered before stopServer, so no further WiFi events reach it
     * during teardown; scope.cancel comes last, after stopServer has already cancelled statusJob.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("ServerService", "onDestroy")
        monitorCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        
        stopServer()
        scope.cancel() 
    }

    companion object {
        const val noFlags = 0

        const val ACTION_STOP_SERVER = "com.selmelia.wearload.STOP_SERVER"
        const val ACTION_REPORT_STATUS = "com.selmelia.wearload.REPORT_STATUS"
        
        /**
         * Takes the service explicitly so it can reach its private fields. Steps run in a fixed
         * order: claim the running flag, request the network, resolve the IP, create the server
         * once, then start, advertise, monitor, lock and report.
         */
        fun startServer(service: ServerService) {
            if (service.running.getAndSet(true)) {
                Log.d("ServerService", "Server is already running or starting.")
                return
            }

            // Request an unmetered WiFi network to keep the radio active
            val request = android.net.NetworkRequest.Builder()
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .build()
            
            service.wifiRequestCallback = ServerNetworkCallback(1, service)
            try {
                // requestNetwork asks the system to keep an unmetered WiFi network up while the
                // callback stays registered; if it throws, the failure is logged and startup
                // continues without it.
                service.connectivityManager.requestNetwork(request, service.wifiRequestCallback!!)
                Log.d("ServerService", "Requested WiFi network (Low Latency) to keep radio active.")
            } catch (e: Exception) {
                Log.e("ServerService", "Failed to request WiFi network", e)
                service.wifiRequestCallback = null
            }

            val ipAddress = findLocalIpAddress(service)
            // With no site-local IPv4 address there is nothing to advertise, so the network
            // request and the flag are released and an error status is broadcast instead of
            // starting.
            if (ipAddress == null) {
                Log.w("ServerService", "Could not start server, no IP address.")
                service.wifiRequestCallback?.let { service.connectivityManager.unregisterNetworkCallback(it) }
                service.wifiRequestCallback = null
                val statusText = service.getString(R.string.server_wifi_disconnected)
                service.broadcastStatus(statusText, null, isError = true)
                service.running.set(false)
                return
            }

            // The UploadServer instance is created once and never cleared by stopServer, so a
            // later start calls start on the same object.
            if (service.httpServer == null) {
                service.httpServer = UploadServer(service.port, service.uploadDir, service, service.applicationContext, service.scope)
            }

            // 1. Start HTTP Server
            try {
                // Any exception from here to the status update lands in the catch, which releases
                // the running flag but does not undo steps already done (NSD registration, status
                // job, wake and WiFi locks); stopServer handles those.
                service.httpServer?.start()

                // 2. Register NSD Service
                service.registerNsdService(service.port)

                // 3. Start Status Monitoring
                service.statusJob?.cancel()
                // Cancelling the previous statusJob first keeps at most one monitorServer
                // coroutine running per service.
                service.statusJob = service.scope.launch {
                    monitorServer(service)
                }

                // 4. Acquire wake and WiFi locks
                service.wakeLock?.acquire()
                service.wifiLock?.acquire()

                // 5. Update status
                val statusText = service.getString(R.string.server_running_at, "$ipAddress:${service.port}")
                Log.d("ServerService", statusText)
                val notification = service.buildNotification(statusText).build()
                service.getSystemService(NotificationManager::class.java)!!.notify(service.notificationId, notification)
                service.broadcastStatus(statusText, ipAddress, isError = false)

            } catch (e: Exception) {
                // The exception message is shown through the api_upload_failed string, and
                // clearing running lets a later call try again.
                val statusText = service.getString(R.string.api_upload_failed, e.message)
                Log.e("ServerService", "Could not start NanoHttpdServer", e)
                service.broadcastStatus(statusText, null, isError = true)
                service.running.set(false)
            }
        }

        private fun findLocalIpAddress(service: ServerService): String? {
            val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

            // First, check if connected to standard WiFi
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
                linkProperties?.linkAddresses?.forEach { linkAddress ->
                    val address = linkAddress.address
                    // isSiteLocalAddress matches only 10/8, 172.16/12 and 192.168/16, so public
                    // and IPv6 addresses are passed over.
                    if (address is java.net.Inet4Address && address.isSiteLocalAddress) {
                        return address.hostAddress
                    }
                }
            }

            // Otherwise, try to find a hotspot interface.
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()
                    if (!networkInterface.isUp || networkInterface.isLoopback) continue

                    val isHotspotInterface = networkInterface.displayName.startsWith("ap") ||
                            networkInterface.displayName.startsWith("wlan")

                    if (isHotspotInterface) {
                        val addresses = networkInterface.inetAddresses
                        while (addresses.hasMoreElements()) {
                            val address = addresses.nextElement()
                            if (address is java.net.Inet4Address && address.isSiteLocalAddress) {
                                return address.hostAddress
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("ServerService", "Error finding hotspot IP", e)
            }

            return null
        }
    }
    
    /**
     * Dispatches on the intent action. A stop request calls stopSelf, whose onDestroy does the
     * teardown; a status request rebroadcasts the running address or launches checkServer;
     * anything else, including the null intent of a sticky restart, launches checkServer only when
     * the active network is WiFi.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_SERVER) {
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service after the user stops
            // it.
            return START_NOT_STICKY
        }
        
        // Handle report status requests
        if (intent?.action == ACTION_REPORT_STATUS) {
             Log.d("ServerService", "Received ACTION_REPORT_STATUS")
             // A null httpServer also counts as down here, leading to checkServer.
             if (httpServer?.isAlive == true) {
                 val ipAddress = findLocalIpAddress(this)
                 if (ipAddress != null) {
                     val statusText = getString(R.string.server_running_at, "$ipAddress:$port")
                     broadcastStatus(statusText, ipAddress, isError = false)
                 } else {
                     val statusText = getString(R.string.server_wifi_disconnected)
                     broadcastStatus(statusText, null, isError = true)
                 }
             } else {
                 // Server is down, trigger a check
                 scope.launch {
                     checkServer(this@ServerService)
                 }
             }
             return START_STICKY
        }
        
        // Force a check if WiFi is the active network right now
        val network = connectivityManager.activeNetwork
        if (network != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                 scope.launch { checkServer(this@ServerService) }
            }
        }
        return START_STICKY
    }

    private fun buildNotification(contentText: String): NotificationCompat.Builder {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 here and 1 for the stop action keep the two PendingIntents distinct;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        
        val stopIntent = Intent(this, ServerService::class.java).apply {
            action = ACTION_STOP_SERVER
        }
        val pendingStopIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        
        val stopActionText = getString(R.string.server_stop_action)

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.server_notification_title))
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(NotificationCompat.Action(android.R.drawable.ic_media_pause, stopActionText, pendingStopIntent))
    }
    
    /**
     * Broadcasts the received-file status at once, without an IP, and records the file in a
     * coroutine off the calling thread; a null originalPath shows as an empty string.
     */
    fun notifyFileReceived(fileName: String, originalPath: String?) {
        val statusText = getString(R.string.server_file_received, originalPath ?: "")
        broadcastStatus(statusText, null, isError = false)
        
        scope.launch(dispatcher) {
            recordReceivedFile(this@ServerService, fileName, originalPath)
        }
    }

    private fun registerNsdService(port: Int) {
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = "WearLoadServer"
            serviceType = "_wearload._tcp."
            this.port = port
        }
        
        // A fresh listener is stored before registering, and stopServer unregisters whichever
        // listener is held.
        registrationListener = NsdRegistrationListener()
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener!!)
        } catch (e: Exception) {
            Log.e("ServerService", "Error registering NSD service", e)
        }
    }

    /**
     * Attaches the current WiFi state and SSID to every status so receivers need not query them;
     * setPackage limits delivery to this app.
     */
    private fun broadcastStatus(statusMessage: String, ipAddress: String?, isError: Boolean) {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        val isWifiEnabled = capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true

        var ssid: String? = null
        if (isWifiEnabled) {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            val wifiInfo = wifiManager.connectionInfo
            ssid = wifiInfo.ssid
            // WifiInfo wraps a UTF-8 SSID in double quotes, so "\"HomeNet\"" becomes "HomeNet";
            // the length check keeps a lone quote character from being sliced.
            if (ssid != null && ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length - 1)
            }
        }

        val intent = Intent("com.selmelia.wearload.SERVER_STATUS").apply {
            putExtra("status_message", statusMessage)
            putExtra("is_error", isError)
            ipAddress?.let { putExtra("server_ip", it) }
            putExtra("wifi_enabled", isWifiEnabled)
            putExtra("ssid", ssid)
            setPackage(packageName)
        }
        sendBroadcast(intent)
        Log.d("ServerService", "Broadcasting to MainActivity: $statusMessage (WiFi: $isWifiEnabled, SSID: $ssid)")
    }

    /**
     * Each step checks its own state (listener, isAlive, isHeld, callback), so it can run after a
     * partial or failed start. running is cleared before the SERVER_STOPPED broadcast, and
     * httpServer is kept for reuse by a later startServer.
     */
    private fun stopServer() {
        registrationListener?.let {
            try {
                nsdManager.unregisterService(it)
            } catch (e: Exception) {
                Log.e("ServerService", "Error unregistering NSD service", e)
            }
            registrationListener = null
        }

        statusJob?.cancel()
        if (httpServer?.isAlive == true) {
            httpServer?.stop()
        }
        
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        if (wifiLock?.isHeld == true) {
            wifiLock?.release()
        }

        wifiRequestCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d("ServerService", "Unregistered WiFi network request.")
            } catch (e: Exception) {
                Log.e("ServerService", "Error unregistering network callback", e)
            }
            wifiRequestCallback = null
        }

        running.set(false)
        
        Log.d("ServerService", "Server stopped.")
        val intent = Intent("com.selmelia.wearload.SERVER_STOPPED").apply {
            setPackage(packageName)
        }
        sendBroadcast(intent)
        Log.d("ServerService", "Broadcasting: server stopped")
    }
}
