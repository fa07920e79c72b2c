/*
 * Connects this app to paired devices over the Wearable Data Layer, and can fetch the app list
 * over HTTP through WatchApiService instead. Incoming messages and data items arrive in
 * onMessageReceived and onDataChanged, which turn them into LogViewModel lines, AppRepository
 * writes, PNG icon files under filesDir and updates to companionInfoFlow. Outgoing requests
 * (companion check, delete, APK, manifest, server info) go to every connected node, one node at a
 * time. The transfer counters, progressLogId, the sync flags and the server-info callback are
 * plain mutable fields shared by the callbacks and the suspend methods. Callbacks only arrive
 * between registerListeners and unregisterListeners.
 */
package app.lorvitia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import logging.AppLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.AppManifestItem
import com.selmelia.wearload.CompanionInfo
import com.selmelia.wearload.R
import com.selmelia.wearload.ServerInfoResponse
import app.watch.api.WatchApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream

/**
 * Implements both listener interfaces, so registerListeners can hand this one instance to
 * dataClient and messageClient. Database, file and network work started from callbacks is launched
 * in the injected coroutineScope, so its lifetime bounds that work.
 */
class WearableConnector(
    val context: Context,
    val logViewModel: LogViewModel,
    val appRepository: AppRepository,
    private val coroutineScope: CoroutineScope,
    private val watchApiService: WatchApiService
) : DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {

    /**
     * Set by setCallback. Only the server-info response and requestServerInfo report through it;
     * with no callback set, those reports are dropped by the safe calls.
     */
    private var callback: ServerInfoCallback? = null

    init {
        AppLogger.getInstance().log("WearableConnector: Initialized")
    }

    /**
     * The three clients are obtained once, at construction, from the same context; messageClient
     * is public and is also passed to AppSyncCoroutine through this instance.
     */
    val messageClient: MessageClient = Wearable.getMessageClient(context)
    private val nodeClient: NodeClient = Wearable.getNodeClient(context)
    private val dataClient = Wearable.getDataClient(context)

    // Состояние для отслеживания прогресса
    private var expectedAppCount = 0
    /**
     * Set to 0 on each start message and incremented once per decoded item, so the progress line
     * reads, for example, 3 of 12 after the third item of a list announced as "12".
     */
    private var receivedAppCount = 0
    /**
     * Id returned by logViewModel.addLog for the progress line of the current list transfer; null
     * between transfers.
     */
    var progressLogId: String? = null

    /**
     * Null until a companion response arrives. checkCompanion clears it before each request, so
     * requestAppList reads a non-null value after its wait as an answer received during this
     * round.
     */
    private val _companionInfo = MutableStateFlow<CompanionInfo?>(null)
    val companionInfoFlow = _companionInfo.asStateFlow()

    // --- Управление синхронизацией с Дебаунсом ---
    private var isSyncing = false
    /**
     * Epoch milliseconds of the last accepted requestAppList. Example: accepted at 100000, a
     * non-forced call at 105000 gives 5000 < 10000 and is skipped; one at 110000 gives 10000,
     * which is not less, so it proceeds.
     */
    private var lastSyncTime = 0L
    private val DEBOUNCE_MILLIS = 10000L // 10 секунд
    /**
     * Written only by requestAppList, to the force argument of the last accepted call; it keeps
     * that value after the round ends.
     */
    var isForceSync = false // Флаг принудительной (ручной) синхронизации

    /**
     * Dispatches on the message path. Payloads are UTF-8 text or JSON decoded with kotlinx Json.
     * Each branch catches its own errors, so a bad payload never escapes the listener.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        val path = messageEvent.path
        when (path) {
            "/app-list-start" -> {
                Log.d("TAG_WEAR_SYNC", "Начат прием списка приложений (поэлементно)")
                try {
                    val countStr = String(messageEvent.data, Charsets.UTF_8)
                    // A non-numeric payload throws here, before the counter is reset; the catch
                    // below then reports it.
                    expectedAppCount = countStr.toInt()
                    receivedAppCount = 0 // Сбрасываем счетчик
                    val message = context.resources.getQuantityString(R.plurals.receiving_apps, expectedAppCount, expectedAppCount)
                    
                    // One log line is reused for the whole transfer: it is created once and then
                    // updated in place, until the end message clears progressLogId.
                    if (progressLogId != null) {
                        logViewModel.updateLog(progressLogId!!, message)
                    } else {
                        progressLogId = logViewModel.addLog(message)
                    }
                } catch (e: Exception) {
                    Log.e("TAG_WEAR_SYNC", "Ошибка обработки APP_LIST_START", e)
                    // The error line becomes the progress line, so later item messages overwrite
                    // it in place.
                    progressLogId = logViewModel.addLog(context.getString(R.string.error_processing_list, e.message))
                }
            }

            "/app-item" -> {
                try {
                    val json = String(messageEvent.data, Charsets.UTF_8)
                    // A decode failure skips both the counter increment and the save, and is only
                    // written to Logcat.
                    val appInfo = Json.decodeFromString<AppInfo>(json)
                    
                    // Example: with 12 expected, the third item gives receivedAppCount 3, and the
                    // plural is picked by 3 with arguments 3 and 12.
                    receivedAppCount++
                    val message = context.resources.getQuantityString(R.plurals.receiving_apps_progress, receivedAppCount, receivedAppCount, expectedAppCount)
                    
                    if (progressLogId != null) {
                        logViewModel.updateLog(progressLogId!!, message)
                    } else {
                        // На случай, если START потерялся, но прилетели данные
                        progressLogId = logViewModel.addLog(message)
                    }

                    // Each item starts its own save coroutine, so the progress line can move ahead
                    // of the database writes it reports.
                    coroutineScope.launch {
                        saveAppListToDb(listOf(appInfo))
                    }
                } catch (e: Exception) {
                    Log.e("TAG_WEAR_SYNC", "Ошибка сохранения элемента списка", e)
                }
            }
            
            "/app-list-end" -> {
                Log.d("TAG_WEAR_SYNC", "Прием списка завершен.")
                if (progressLogId != null) {
                    // Replaces the progress text with the completion text, so the finished line no
                    // longer shows a count.
                    logViewModel.updateLog(progressLogId!!, context.getString(R.string.list_reception_complete))
                } else {
                    logViewModel.addLog(context.getString(R.string.list_reception_complete))
                }
                // Clearing progressLogId makes the next start message create a new log line and
                // leaves the finished one unchanged.
                progressLogId = null
            }

            "/app-list-chunk" -> {
                // Пакеты списка игнорируются
            }

            "/manifest-data" -> {
                try {
                    val manifestJson = String(messageEvent.data, Charsets.UTF_8)
                    // The manifest is a JSON array; any decoding error goes to both Logcat and the
                    // on-screen log.
                    val manifest = Json.decodeFromString<List<AppManifestItem>>(manifestJson)
                    Log.d("TAG_WEAR_SYNC", "Получен манифест: ${manifest.size} приложений")
                    
                    coroutineScope.launch {
                        // AppSyncCoroutine receives the decoded list, this connector and the id of
                        // the node that sent the manifest.
                        AppSyncCoroutine(manifest, this@WearableConnector, messageEvent.sourceNodeId).run()
                    }
                } catch (e: Exception) {
                    Log.e("TAG_WEAR_SYNC", "Ошибка обработки манифеста", e)
                    logViewModel.addLog(context.getString(R.string.error_processing_manifest, e.message))
                }
            }

            "/log-message" -> {
                val message = String(messageEvent.data, Charsets.UTF_8)
                logViewModel.addLog(context.getString(R.string.phone_message, message))
                
                // Если сообщение содержит "INSTALL_" или "DELETE_", ждем 1.5 секунды и обновляем список приложений
                if (message.contains("INSTALL_", ignoreCase = true) || message.contains("DELETE_", ignoreCase = true)) {
                    coroutineScope.launch {
                        kotlinx.coroutines.delay(1500)
                        requestAppList(false)
                    }
                }
            }

            "/check-companion-response" -> {
                try {
                    val json = String(messageEvent.data, Charsets.UTF_8)
                    val companionInfo = Json.decodeFromString<CompanionInfo>(json)
                    Log.d("TAG_WEAR_SYNC", "Получен ответ от компаньона: $companionInfo")
                    // Publishes to companionInfoFlow collectors and marks the round as answered
                    // for requestAppList.
                    _companionInfo.value = companionInfo
                } catch (e: Exception) {
                    Log.e("TAG_WEAR_SYNC", "Ошибка обработки ответа компаньона", e)
                }
            }

            "/server_info_response" -> {
                try {
                    val json = String(messageEvent.data, Charsets.UTF_8)
                    val serverInfo = Json.decodeFromString<ServerInfoResponse>(json)
                    // onServerInfo gets the whole response, then onProgress gets only its ip and
                    // port; a decoding failure is sent to onWarning instead.
                    callback?.onServerInfo(serverInfo)
                    callback?.onProgress(serverInfo.ip, serverInfo.port)
                } catch (e: Exception) {
                    Log.e("TAG_WEAR_SYNC", "Ошибка обработки информации о сервере", e)
                    callback?.onWarning(context.getString(R.string.error_server_info, e.message))
                }
            }

            else -> {
                // Messages on any other path are shown in the log with their path.
                logViewModel.addLog(context.getString(R.string.message_path, path))
            }
        }
    }

    /**
     * Handles the registry item, which holds the full package list, and per-app items under
     * "/app/". Only the synchronous part runs before the buffer is released; the rest is launched
     * in coroutineScope.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        AppLogger.getInstance().log("WearableConnector: onDataChanged received ${dataEvents.count()} events")
        Log.d("TAG_WEAR_SYNC", "Получено ${dataEvents.count()} событий данных.")

        // Копируем события, чтобы безопасно освободить буфер
        val events = dataEvents.filter { it.type == DataEvent.TYPE_CHANGED }.map { it.freeze() }

        for (event in events) {
            // Items whose URI has no path are skipped.
            val path = event.dataItem.uri.path ?: continue
            AppLogger.getInstance().log("WearableConnector: Processing data event for path: ${path}")

            if (path == "/app-registry") {
                val registryMap = DataMapItem.fromDataItem(event.dataItem).dataMap
                // A missing "packages" key becomes an empty list, and that empty list is still
                // passed to syncApps.
                val installedPackages = registryMap.getStringArrayList("packages") ?: emptyList<String>()
                val message = context.resources.getQuantityString(R.plurals.apps_on_phone, installedPackages.size, installedPackages.size)
                logViewModel.addLog(message)
                AppLogger.getInstance().setIntKey("registry_packages_count", installedPackages.size)
                
                coroutineScope.launch {
                    appRepository.syncApps(installedPackages)
                    AppLogger.getInstance().log("WearableConnector: Registry synced")
                }
            } else if (path.startsWith("/app/")) {
                // Example: "/app/com.example.notes" gives "com.example.notes"; everything after
                // the first "/app/" is used as the package name.
                val packageName = path.substringAfter("/app/")
                AppLogger.getInstance().setStringKey("app_data_package_name", packageName)
                coroutineScope.launch {
                    updateAppCard(event.dataItem, packageName)
                }
            }
        }

        // Released after the loop; the coroutines launched above only hold the frozen copies made
        // earlier.
        dataEvents.release()
        AppLogger.getInstance().log("WearableConnector: onDataChanged finished")
    }

    /**
     * Returns without touching companionInfo if Play services are unavailable or no node is
     * connected. Otherwise it sends an empty "/check-companion" message to each node. The answer
     * arrives later in onMessageReceived, not as a return value. Sends are awaited in turn, so a
     * failure on one node stops the remaining ones, and errors only reach Logcat.
     */
    suspend fun checkCompanion() {
        Log.d("TAG_WEAR_SYNC", "Запрос проверки версии компаньона...")
        try {
            val isGoogleApiAvailable = withContext(Dispatchers.IO) {
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            }
            if (!isGoogleApiAvailable) return

            val nodes = withContext(Dispatchers.IO) {
                nodeClient.connectedNodes.await()
            }
            if (nodes.isEmpty()) return

            // Сбрасываем прошлый ответ компаньона перед новым запросом
            _companionInfo.value = null

            nodes.forEach { node ->
                withContext(Dispatchers.IO) {
                    messageClient.sendMessage(
                        node.id,
                        "/check-companion",
                        ByteArray(0)
                    ).await()
                }
            }
            Log.d("TAG_WEAR_SYNC", "Запрос проверки версии отправлен.")
        } catch (e: Exception) {
            // Игнорируем ошибку, если Google сервисы недоступны
            Log.d("TAG_WEAR_SYNC", "Wearable API недоступен или ошибка: ${e.message}")
        }
    }

    /**
     * Delegates to appRepository.deleteAllIcons.
     */
    suspend fun cleanOldData() {
        appRepository.deleteAllIcons()
    }

    /**
     * Sends the package name as UTF-8 on "/delete-app" to each connected node. An empty node list
     * and send failures are shown in the on-screen log. A later "/log-message" containing DELETE_
     * triggers a list refresh in onMessageReceived.
     */
    suspend fun deleteApp(packageName: String) {
        logViewModel.addLog(context.getString(R.string.delete_request, packageName))
        try {
            val nodes = withContext(Dispatchers.IO) {
                nodeClient.connectedNodes.await()
            }
            if (nodes.isEmpty()) {
                logViewModel.addLog(context.getString(R.string.error_no_nodes))
                return
            }

            nodes.forEach { node ->
                withContext(Dispatchers.IO) {
                    val byteArray = packageName.toByteArray(Charsets.UTF_8)
                    messageClient.sendMessage(node.id, "/delete-app", byteArray).await()
                }
            }
            Log.d("TAG_WEAR_CONTROL", "Запрос на удаление отправлен.")
        } catch (e: Exception) {
            logViewModel.addLog(context.getString(R.string.error_send_delete_request, e.message))
        }
    }

    /**
     * Writes each app's raw icon bytes to its icon file, then saves the row with that file's path.
     * An icon failure only leaves iconPath null and the row is still saved. Any other exception
     * stops the loop, keeps the rows already saved, and returns false. Only the HTTP path of
     * requestAppList reads the result.
     */
    private suspend fun saveAppListToDb(appList: List<AppInfo>): Boolean {
        try {
            appList.forEach { appInfo ->
                // Сохраняем иконку в файл, если она есть
                val iconPath = appInfo.icon?.let { iconBytes ->
                    try {
                        // iconFile throws for names that resolve outside filesDir; the catch turns
                        // that into a null path.
                        val file = iconFile(appInfo.packageName)
                        file.writeBytes(iconBytes)
                        file.absolutePath // Возвращаем путь к файлу
                    } catch (e: Exception) {
                        Log.e("TAG_WEAR_SYNC", "Ошибка сохранения иконки для ${appInfo.packageName}", e)
                        null
                    }
                }

                appRepository.saveAppInfo(
                    packageName = appInfo.packageName,
                    label = appInfo.label,
                    versionName = appInfo.versionName,
                    installTime = appInfo.installTime,
                    iconPath = iconPath, // Сохраняем путь к файлу, а не байты
                    size = appInfo.size
                )
            }
            Log.d("TAG_WEAR_SYNC", "Список приложений (обновления) успешно сохранен в БД.")
            AppLogger.getInstance().log("WearableConnector: App list processing finished")
            return true
        } catch (e: Exception) {
            Log.e("TAG_WEAR_SYNC", "Ошибка обработки списка приложений", e)
            AppLogger.getInstance().recordException(e)
            return false
        }
    }

    /**
     * Same delivery pattern as deleteApp, on "/request-apk". The confirmation line is added only
     * after every node's send has completed.
     */
    suspend fun requestApk(packageName: String) {
        logViewModel.addLog(context.getString(R.string.apk_request, packageName))
        try {
            val nodes = withContext(Dispatchers.IO) {
                nodeClient.connectedNodes.await()
            }
            if (nodes.isEmpty()) {
                logViewModel.addLog(context.getString(R.string.error_no_nodes))
                return
            }

            nodes.forEach { node ->
                withContext(Dispatchers.IO) {
                    val byteArray = packageName.toByteArray(Charsets.UTF_8)
                    messageClient.sendMessage(node.id, "/request-apk", byteArray).await()
                }
            }
            logViewModel.addLog(context.getString(R.string.request_sent, packageName))
        } catch (e: Exception) {
            logViewModel.addLog(context.getString(R.string.error_send_request, e.message))
        }
    }

    /**
     * Decides how to fetch the app list. If Play services are unavailable, only HTTP is tried. If
     * they are available and no companion answered within one second, HTTP is tried first and the
     * Data Layer is used only if HTTP fails. If a companion answered, the manifest is requested
     * over the Data Layer at once.
     */
    suspend fun requestAppList(force: Boolean = false) {
        AppLogger.getInstance().log("WearableConnector: requestAppList called (force=$force)")
        val currentTime = System.currentTimeMillis()

        // Проверка на дребезг, если это не принудительный запрос
        if (!force && (isSyncing || (currentTime - lastSyncTime < DEBOUNCE_MILLIS))) {
            Log.d("TAG_WEAR_SYNC", "Запрос на полную синхронизацию проигнорирован (isSyncing=$isSyncing, debounce).")
            AppLogger.getInstance().log("WearableConnector: requestAppList skipped")
            return
        }

        // Set before the first suspension. The finally block clears isSyncing, but lastSyncTime
        // stays, so the debounce counts from the start of the round, not its end.
        isSyncing = true
        isForceSync = force
        lastSyncTime = currentTime

        try {
            // 1. Проверяем, есть ли компаньон. Ответ приходит отдельным сообщением.
            val isGoogleApiAvailable = withContext(Dispatchers.IO) {
                com.google.android.gms.common.GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS
            }

            if (isGoogleApiAvailable) {
                // checkCompanion checks availability again and clears the previous answer before
                // sending.
                checkCompanion()
            }

            // Небольшая пауза (1 сек), чтобы дать телефону шанс ответить, если он рядом.
            // Используем delay из kotlinx.coroutines, чтобы не блокировать поток.
            kotlinx.coroutines.delay(1000)

            // Если телефон ответил (есть информация в companionInfoFlow), сразу идем в Data Layer.
            // Если API доступен, но ответа нет (телефона рядом нет), пробуем HTTP.
            // Если API недоступен — сразу идем в HTTP.

            if (!isGoogleApiAvailable || _companionInfo.value == null) {
                var httpSuccess = false
                if (!isGoogleApiAvailable) {
                    logViewModel.addLog(context.getString(R.string.wear_hub_mode))
                }
                Log.d("TAG_WEAR_SYNC", "Проверка возможности HTTP синхронизации...")
                try {
                    // Пытаемся получить список через IP
                    val apps = withContext(Dispatchers.IO) {
                        // A null result is treated as no IP connection; exceptions are caught
                        // below and also count as failure.
                        watchApiService.fetchAppList()
                    }
                    if (apps != null) {
                        logViewModel.addLog(context.resources.getQuantityString(R.plurals.apps_found, apps.size, apps.size))
                        // Сохраняем
                        val packages = apps.map { it.packageName }
                        // syncApps receives the package names first, then each app is saved with
                        // its details.
                        appRepository.syncApps(packages)
                        // Success needs saveAppListToDb to return true; a failed save leaves
                        // httpSuccess false, so with Play services available the round goes on to
                        // the Data Layer.
                        if (saveAppListToDb(apps)) {
                            logViewModel.addLog(context.getString(R.string.http_sync_success))
                            httpSuccess = true
                        }
                    } else {
                        Log.d("TAG_WEAR_SYNC", "HTTP синхронизация не удалась (возможно, нет связи по IP).")
                    }
                } catch (e: Exception) {
                    Log.e("TAG_WEAR_SYNC", "Ошибка при HTTP-синхронизации: ${e.message}")
                }

                // Reached for both the unanswered and the unavailable cases; only the unavailable
                // case stops here after an HTTP failure.
                if (httpSuccess) return

                // Если HTTP не удался, но Google API доступен, продолжаем в Data Layer (Bluetooth)
                if (!isGoogleApiAvailable) return
            }

            Log.d("TAG_WEAR_SYNC", "HTTP не доступен. Пробуем Data Layer (Bluetooth).")

            // 2. Если HTTP не сработал, отправляем стандартную команду
            val nodes = withContext(Dispatchers.IO) {
                nodeClient.connectedNodes.await()
            }
            if (nodes.isEmpty()) {
                logViewModel.addLog(context.getString(R.string.error_no_nodes))
                    return
                }

                nodes.forEach { node ->
                    withContext(Dispatchers.IO) {
                    messageClient.sendMessage(node.id, "/request-manifest", null).await()
                }
            }
            Log.d("TAG_WEAR_SYNC", "Запрос на синхронизацию (манифест) отправлен.")
        } catch (e: Exception) {
            // Ошибка только логируется
            Log.e("TAG_WEAR_SYNC", "Критическая ошибка в requestAppList: ${e.message}")
        } finally {
            // Runs on every exit, including the early returns, so the next non-forced call is
            // limited only by the debounce time.
            isSyncing = false
        }
    }

    /**
     * Asks each connected node for server details. The reply is handled in the
     * "/server_info_response" branch. An empty node list and send failures are reported as
     * warnings through the callback, not through the log.
     */
    suspend fun requestServerInfo() {
        Log.d("TAG_WEAR_SYNC", "Запрос информации о сервере на часах...")
        try {
            val nodes = withContext(Dispatchers.IO) {
                nodeClient.connectedNodes.await()
            }
            if (nodes.isEmpty()) {
                callback?.onWarning(context.getString(R.string.error_no_nodes))
                return
            }

            nodes.forEach { node ->
                withContext(Dispatchers.IO) {
                    messageClient.sendMessage(
                        node.id,
                        "/request-server-info",
                        ByteArray(0)
                    ).await()
                }
            }
            Log.d("TAG_WEAR_SYNC", "Запрос информации о сервере отправлен.")
        } catch (e: Exception) {
            Log.e("TAG_WEAR_SYNC", "Ошибка при запросе информации о сервере: ${e.message}")
            callback?.onWarning(context.getString(R.string.error_server_info_request, e.message))
        }
    }

    /**
     * Builds one app's row from a DataMap: the label falls back to "Unknown", and installTime and
     * size fall back to 0 when missing. An icon asset is decoded into a Bitmap, then re-encoded as
     * PNG into the app's icon file. An icon failure is logged and the row is still saved with a
     * null iconPath; any other failure skips the save.
     */
    private suspend fun updateAppCard(dataItem: DataItem, packageName: String) {
        AppLogger.getInstance().log("WearableConnector: updateApp for $packageName started")
        Log.d("TAG_WEAR_SYNC", "Получена карточка для: $packageName")
        try {
            val dataMap = DataMapItem.fromDataItem(dataItem).dataMap
            val label = dataMap.getString("label") ?: "Unknown"
            val versionName = dataMap.getString("versionName")
            val installTime = dataMap.getLong("installTime")
            val size = dataMap.getLong("size", 0L)
            
            AppLogger.getInstance().setStringKey("update_app_package_name", packageName)
            AppLogger.getInstance().setStringKey("update_app_label", label)

            // Извлекаем иконку из ассета.
            val asset = dataMap.getAsset("icon")
            var iconPath: String? = null
            if (asset != null) {
                AppLogger.getInstance().log("WearableConnector: Icon asset found for $packageName")
                try {
                    val assetFd = dataClient.getFdForAsset(asset).await()
                    val inputStream = assetFd.inputStream
                    // The stream is closed before the null check. decodeStream returns null for
                    // undecodable data, and checkNotNull turns that into an IllegalStateException
                    // caught below.
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream.close()
                    checkNotNull(bitmap) { "icon cannot be decoded" }
                    
                    val file = iconFile(packageName)
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    FileOutputStream(file).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    iconPath = file.absolutePath
                    AppLogger.getInstance().log("WearableConnector: Icon saved for $packageName")
                } catch (e: Exception) {
                    logViewModel.addLog(context.getString(R.string.error_saving_app_data, packageName, e.message))
                    AppLogger.getInstance().recordException(e)
                    AppLogger.getInstance().log("WearableConnector: Error saving icon for $packageName: ${e.message}")
                }
            }

            // Saved even with no icon asset, in which case iconPath stays null.
            appRepository.saveAppInfo(packageName, label, versionName, installTime, iconPath, size)
            AppLogger.getInstance().log("WearableConnector: App details updated for $packageName")

        } catch (e: Exception) {
            logViewModel.addLog(context.getString(R.string.error_processing_app_card, packageName, e.message))
            AppLogger.getInstance().recordException(e)
            AppLogger.getInstance().log("WearableConnector: Error processing app card for $packageName: ${e.message}")
        }
        AppLogger.getInstance().log("WearableConnector: updateApp for $packageName finished")
    }

    /**
     * Maps a package name to "<name>.png" directly in filesDir, for example "com.example.notes" to
     * filesDir/com.example.notes.png. A name such as "../x" resolves outside filesDir and throws
     * IllegalArgumentException, which both callers catch.
     */
    private fun iconFile(packageName: String): File {
        val file = File(context.filesDir, "$packageName.png")
        val basePath = context.filesDir.canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("Invalid package name: $packageName")
        }
        return file
    }

    /**
     * Holds one callback at a time; a later call replaces the earlier one.
     */
    fun setCallback(callback: ServerInfoCallback) {
        this.callback = callback
    }

    /**
     * Attaches this instance to both clients; unregisterListeners removes the same pair.
     */
    fun registerListeners() {
        dataClient.addListener(this)
        messageClient.addListener(this)
        AppLogger.getInstance().log("WearableConnector: Listeners registered")
    }

    fun unregisterListeners() {
        dataClient.removeListener(this)
        messageClient.removeListener(this)
        AppLogger.getInstance().log("WearableConnector: Listeners unregistered")
    }
}
