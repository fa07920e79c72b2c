/*
 * Keeps a phone-side link to an HTTP server on a watch and publishes its state as StateFlows, with
 * parsed server events on a SharedFlow. Construction starts NSD discovery, the node, hotspot and
 * auto-reconnect loops in the given scope. A server can be reached through discovery, the saved
 * IP, a manual address or the wearable connector's server info. Every route ends in
 * connectToServer, which records the address, opens the SSE event stream and starts status
 * polling. Polling calls disconnect after three missed checks, and the auto-reconnect loop then
 * retries the saved IP.
 */
package com.selmelia.wearload

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import app.lorvitia.ConnectionState
import app.lorvitia.LogViewModel
import app.lorvitia.ServerInfoCallback
import app.lorvitia.StringResIds
import app.lorvitia.WearableConnector

import app.watch.api.NsdDiscoveryManager

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

import settings.SettingsStore

import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

import kotlinx.serialization.json.Json

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Acts as the connector's ServerInfoCallback, so warnings and server info from the watch arrive
 * through onWarning and onServerInfo.
 */
class InstallResultCoroutine(
    private val context: Context,
    private val logViewModel: LogViewModel,
    private val coroutineScope: CoroutineScope
) : ServerInfoCallback {
    /**
     * Null until setConnector is called, and connectWearable skips the request through a safe
     * call.
     */
    private var connector: WearableConnector? = null

    /**
     * Registers this object as the connector's callback, so the connector's replies reach the
     * overrides below.
     */
    fun setConnector(connector: WearableConnector) {
        this.connector = connector
        connector.setCallback(this)
    }

    // --- Состояния соединения ---
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionStateFlow: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Holds the address exactly as it was passed to connectToServer, not normalized, and is null
     * after disconnect.
     */
    private val _connectedAddress = MutableStateFlow<String?>(null)
    val connectedAddressFlow: StateFlow<String?> = _connectedAddress.asStateFlow()

    // --- Состояния узлов ---
    private val _anyNodeConnected = MutableStateFlow(false)
    val anyNodeConnectedFlow: StateFlow<Boolean> = _anyNodeConnected.asStateFlow()

    private val _allNodesConnected = MutableStateFlow(false)
    val allNodesConnectedFlow: StateFlow<Boolean> = _allNodesConnected.asStateFlow()

    // --- Состояния Wi-Fi и Сервера ---
    private val _isWifiApEnabled = MutableStateFlow(false)
    val isWifiApEnabledFlow: StateFlow<Boolean> = _isWifiApEnabled.asStateFlow()

    private val _serverReady = MutableStateFlow(false)
    val serverReadyFlow: StateFlow<Boolean> = _serverReady.asStateFlow()

    // --- Потоки событий и задач ---
    private val _events = MutableSharedFlow<ServerEvent>()
    /**
     * The flow has no replay or buffer, so an event emitted while nothing is collecting is lost,
     * and collectors only see events that arrive after they subscribe.
     */
    val events: SharedFlow<ServerEvent> = _events.asSharedFlow()

    /**
     * Each start function cancels and replaces its own job or stream, so only one status loop,
     * node loop, reconnect loop and event stream run at a time.
     */
    private var statusJob: Job? = null
    private var nodeJob: Job? = null
    private var eventSource: EventSource? = null
    private var reconnectJob: Job? = null

    // --- Сетевые компоненты ---
    private val json = Json { ignoreUnknownKeys = true }
    private val networkHelper = NsdDiscoveryManager(context)
    /**
     * The 5 s limits bound each status check, so one check or connect attempt fails within a few
     * seconds on an unreachable host.
     */
    private val client = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()

    init {
        coroutineScope.launch {
            networkHelper.startDiscovery()
            // Takes the first discovered address. distinctUntilChanged stops a repeated address
            // from triggering again, and collectLatest drops handling of an older address once a
            // newer one arrives.
            networkHelper.services.map { it.values.firstOrNull() }
                .distinctUntilChanged()
                .collectLatest { address ->
                    if (address != null && _connectionState.value == ConnectionState.DISCONNECTED) {
                        Log.d("WatchRepo", "NSD нашел устройство по адресу $address. Автоподключение...")
                        // Runs only while DISCONNECTED, so discovery never interrupts a connection
                        // that is active, erroring or in progress.
                        connectManually(address)
                    }
                }
        }

        // These loops run for the life of the scope, so the flows begin updating as soon as the
        // object is built.
        startNodeMonitor()
        startWifiApMonitor()
        startAutoReconnect()
    }

    @SuppressLint("WifiManagerPotentialLeak", "ObsoleteSdkInt")
    fun readCurrentSsid(): String? {
        // On API 31 and later the SSID comes from the active network's transport info, and on
        // older versions it comes from WifiManager.connectionInfo.
        val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            (cm.getNetworkCapabilities(cm.activeNetwork)?.transportInfo as? WifiInfo)?.ssid
        } else {
            @Suppress("DEPRECATION")
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.ssid
        }
        // Strips the quotes the platform adds, so "\"Lab\"" becomes Lab, and the "<unknown ssid>"
        // placeholder becomes null.
        return ssid?.removeSurrounding("\"")?.takeIf { it != "<unknown ssid>" }
    }

    fun startAutoReconnect() {
        reconnectJob?.cancel()
        reconnectJob = coroutineScope.launch {
            while (isActive) {
                // Если не подключены, пробуем стучаться по последнему IP
                if (_connectionState.value != ConnectionState.CONNECTED) {
                    val lastIp = SettingsStore.lastConnectedIp.value
                    if (lastIp.isNotBlank()) {
                        Log.d("WatchRepo", "Auto-reconnect: Pinging last known IP $lastIp...")
                        // The call is silent, so a failed retry neither logs nor sets ERROR. A
                        // malformed saved address is the exception and still sets ERROR. Because
                        // the call suspends, the 10 s wait starts only after the attempt ends.
                        connectToServer(lastIp, silent = true)
                    }
                }
                delay(10000) // Проверяем каждые 10 секунд
            }
        }
    }

    fun startStatusPolling(address: String) {
        statusJob?.cancel()
        statusJob = coroutineScope.launch {
            val normalized = normalizeUrl(address)
            val failureThreshold = 3
            var missed = 0
            // With this delay and the 3 s loop delay, checks run at about 3, 6 and 9 s. Three
            // consecutive failures therefore disconnect roughly 9 s after polling starts.
            delay(3000) // Небольшая задержка при старте

            while (isActive) {
                val ok = try {
                    val request = Request.Builder().url("$normalized/api/status").get().build()
                    // use closes the response, so only the status code is consulted.
                    client.newCall(request).execute().use { it.isSuccessful }
                } catch (_: IOException) {
                    false
                }

                // Any success resets the count. The sequence fail, fail, ok, fail leaves missed at
                // 1, so only three failures in a row reach the threshold.
                missed = if (ok) 0 else missed + 1
                if (missed >= failureThreshold) {
                    logViewModel.addLog(context.getString(StringResIds.connectionLost))
                    // disconnect cancels statusJob, which is this coroutine, and break also ends
                    // the loop.
                    disconnect()
                    break
                }
                delay(3_000)
            }
        }
    }

    fun startNodeMonitor() {
        nodeJob?.cancel()
        nodeJob = coroutineScope.launch {
            // Проверяем, доступен ли Google Play Services
            val availability = com.google.android.gms.common.GoogleApiAvailability.getInstance()
            // Without Play Services the node flows keep their initial false values.
            if (availability.isGooglePlayServicesAvailable(context) != com.google.android.gms.common.ConnectionResult.SUCCESS) {
                Log.d("WatchRepo", "GMS недоступен, мониторинг узлов Wearable API пропущен.")
                return@launch
            }

            val nodeClient: NodeClient = Wearable.getNodeClient(context)
            while (isActive) {
                try {
                    // await suspends on the Play Services task and rethrows its failure into the
                    // catch below.
                    val nodes = nodeClient.connectedNodes.await()
                    _anyNodeConnected.value = nodes.any { it.isNearby }
                    // True only when nodes exist and every one of them is nearby. With an empty list
                    // both flows are false, so "all" cannot be true when nothing is connected.
                    _allNodesConnected.value = nodes.isNotEmpty() && nodes.all { it.isNearby }
                } catch (e: Exception) {
                    Log.d("WatchRepo", "GMS мониторинг: ${e.message}")
                    // Если API недоступен, выходим
                    if (e.message?.contains("API: Wearable.API is not available", ignoreCase = true) == true) {
                        Log.w("WatchRepo", "Wearable API недоступен на этом устройстве. Мониторинг остановлен.")
                        break
                    }
                }
                delay(5000)
            }
        }
    }

    /**
     * Stops the previous stream first, so a reconnect never leaves two streams emitting into
     * events.
     */
    fun startEventStream(address: String) {
        stopEventStream()
        val normalized = normalizeUrl(address)
        val request = Request.Builder().url("$normalized/api/events").header("Accept", "text/event-stream").build()

        // OkHttp calls the listener on its own thread, so onEvent hands each event to
        // coroutineScope to call the suspending emit.
        eventSource = EventSources.createFactory(client).newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                Log.d("SSE", "Connection opened")
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                Log.d("SSE", "Event received: Type=$type, Data=$data")

                coroutineScope.launch {
                    try {
                        // The SSE event type picks the serializer. An unknown type yields null and
                        // is dropped, and bad JSON is caught and logged.
                        val event = when (type) {
                            "INSTALL_STARTED" -> json.decodeFromString(ServerEvent.InstallStarted.serializer(), data)
                            "INSTALL_FINISHED" -> json.decodeFromString(ServerEvent.InstallFinished.serializer(), data)
                            "APP_UNINSTALLED" -> json.decodeFromString(ServerEvent.AppUninstalled.serializer(), data)
                            else -> null
                        }
                        event?.let { _events.emit(it) }
                    } catch (e: Exception) {
                        Log.e("SSE", "Error parsing event: ${e.message}")
                    }
                }
            }

            // A failed stream is only logged and is not reopened here. Loss of the server is
            // detected by status polling.
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                Log.e("SSE", "Connection failed: ${t?.message}")
            }

            override fun onClosed(eventSource: EventSource) { Log.d("SSE", "Connection closed") }
        })
    }

    fun stopEventStream() { eventSource?.cancel(); eventSource = null }

    /**
     * Only sets ERROR and logs, leaving polling and the event stream running.
     */
    override fun onWarning(message: String) {
        logViewModel.addLog(context.getString(StringResIds.wearableError, message))
        _connectionState.value = ConnectionState.ERROR
    }

    override fun onServerInfo(info: ServerInfoResponse) {
        logViewModel.addLog(context.getString(StringResIds.serverInfoReceived, info.ip, info.port))
        // serverReady mirrors the watch's reported wifiEnabled flag rather than a successful
        // connection.
        _serverReady.value = info.wifiEnabled
        // The IP is saved before it is verified, so the auto-reconnect loop targets it even if
        // every candidate fails.
        SettingsStore.setLastConnectedIp(info.ip)

        coroutineScope.launch {
            val currentSsid = readCurrentSsid()
            Log.d("WatchRepo", "Phone SSID: $currentSsid, Watch SSID: ${info.ssid}, All IPs: ${info.allIps}")

            val candidates = (listOf(info.ip) + info.allIps).distinct()
            _connectionState.value = ConnectionState.CONNECTING_WEARABLE_API

            var connected = false
            for (ip in candidates) {
                // Silent attempts keep a failing candidate from logging or setting ERROR partway
                // through the loop, and the first success stops it.
                if (connectToServer(ip, silent = true)) {
                    connected = true
                    break
                }
            }

            if (!connected) {
                // No HTTP status exists when every candidate failed, so 0 fills the code
                // placeholder.
                logViewModel.addLog(context.getString(StringResIds.connectionFailed, 0))
                _connectionState.value = ConnectionState.ERROR
            }
        }
    }

    override fun onProgress(ip: String, port: Int) { }

    /**
     * Returns true only on a 2xx reply from the status endpoint. On success it records and saves
     * the address and starts the stream and polling for it.
     */
    suspend fun connectToServer(address: String, silent: Boolean = false): Boolean {
        val normalizedUrl = "${normalizeUrl(address)}/api/status"
        // Even in silent mode a malformed address sets ERROR.
        val url = normalizedUrl.toHttpUrlOrNull() ?: run {
            if (!silent) logViewModel.addLog(context.getString(StringResIds.invalidAddress))
            _connectionState.value = ConnectionState.ERROR
            return false
        }

        return try {
            val request = Request.Builder().url(url).get().build()
            // Only the status line is read, so the response is closed at once.
            val response = withContext(Dispatchers.IO) { client.newCall(request).execute().apply { close() } }

            // The raw address is stored and saved, and the stream and polling, which normalize it,
            // replace any earlier ones.
            if (response.isSuccessful) {
                _connectedAddress.value = address
                _connectionState.value = ConnectionState.CONNECTED
                logViewModel.addLog(context.getString(StringResIds.connectedTo, address))
                SettingsStore.setLastConnectedIp(address)
                startEventStream(address)
                startStatusPolling(address)
                true
            } else {
                // A silent failure leaves the state unchanged, so a CONNECTING state set by a
                // caller stays until another path changes it.
                if (!silent) {
                    logViewModel.addLog(context.getString(StringResIds.connectionFailed, response.code))
                    _connectionState.value = ConnectionState.ERROR
                }
                false
            }
        } catch (e: Exception) {
            if (!silent) {
                logViewModel.addLog(context.getString(StringResIds.connectionError, e.message ?: ""))
                _connectionState.value = ConnectionState.ERROR
            }
            false
        }
    }

    /**
     * Polls every 10 s through reflection. A missing manager, a missing method or any call failure
     * reports false. The job is not stored, so it cannot be cancelled from here.
     */
    fun startWifiApMonitor() {
        coroutineScope.launch {
            while (isActive) {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                _isWifiApEnabled.value = try {
                    // Скрытый метод WifiManager, вызывается через рефлексию
                    val method = wm?.javaClass?.getDeclaredMethod("isWifiApEnabled")
                    (method?.invoke(wm) as? Boolean) ?: false
                } catch (_: Exception) { false }
                delay(10000)
            }
        }
    }

    fun connectWearable() {
        // A second request is refused while one is pending. The outcome arrives later through
        // onServerInfo or onWarning.
        if (_connectionState.value == ConnectionState.CONNECTING_WEARABLE_API) {
            logViewModel.addLog(context.getString(StringResIds.alreadyConnectingWearable))
        } else {
            _connectionState.value = ConnectionState.CONNECTING_WEARABLE_API
            logViewModel.addLog(context.getString(StringResIds.connectingWearable))
            coroutineScope.launch { connector?.requestServerInfo() }
        }
    }

    fun connectManually(ipAddress: String) {
        // The guard only covers a manual attempt already in progress, so a manual connect can
        // start while a wearable attempt is pending.
        if (_connectionState.value == ConnectionState.CONNECTING_MANUALLY) {
            logViewModel.addLog(context.getString(StringResIds.alreadyConnectingManually))
        } else {
            _connectionState.value = ConnectionState.CONNECTING_MANUALLY
            logViewModel.addLog(context.getString(StringResIds.connectingManually, ipAddress))
            // Not silent, so a failure here logs and sets ERROR.
            coroutineScope.launch { connectToServer(ipAddress) }
        }
    }

    /**
     * Stops only polling and the event stream. The reconnect loop keeps running and retries the
     * saved IP within about 10 s.
     */
    fun disconnect() {
        statusJob?.cancel()
        statusJob = null
        stopEventStream()
        _connectionState.value = ConnectionState.DISCONNECTED
        _connectedAddress.value = null
        logViewModel.addLog(context.getString(StringResIds.disconnected))
    }

    fun normalizeUrl(address: String): String {
        // Trimming and removing one trailing slash keep the later "/api/..." paths from doubling
        // the slash.
        var url = address.trim().removeSuffix("/")
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            url = if (url.contains(":")) "http://$url" else "http://$url:8080"
        }
        return url
    }
}
