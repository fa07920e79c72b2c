/*
 * Watch-side listener service that takes APKs arriving from the phone, either as a Data Layer item
 * on /apk/install or over a channel, and hands them to AppInstaller, while messages go to
 * WearMessageHandler. It also sends exported app files back to the phone as an /apk/export data
 * item and reports status text to the first connected node as /log-message. Every callback hands
 * its work to one shared IO coroutine scope in the companion, so the callbacks themselves return
 * at once. onCreate creates the wake lock and registers the two broadcast receivers that turn
 * in-app broadcasts into phone sends, and onDestroy unregisters them.
 */
package com.selmelia.wearload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.PowerManager
import android.util.Log

import app.normenia.AppInstaller
import app.normenia.WearMessageHandler
import app.normenia.sendServerInfo
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class WearFileReceiverService : WearableListenerService() {

    /**
     * Assigned in onCreate. If sendLogMessage runs before that, the access error is caught by its
     * catch block and only logged.
     */
    lateinit var messageClient: MessageClient
    /**
     * Stays null until onCreate. The helpers below use safe calls, so before that they do nothing.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private val nodeClient by lazy { Wearable.getNodeClient(this) }
    private val dataClient by lazy { Wearable.getDataClient(this) }

    // Broadcast receiver для получения статуса выгрузки
    private val apkExportReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The path and the package name are both required, and a broadcast missing either is
            // dropped without notice. The label falls back to the package name.
            val apkPath = intent.getStringExtra("apk_path") ?: return
            val packageName = intent.getStringExtra("package_name") ?: return
            val appLabel = intent.getStringExtra("app_label") ?: packageName
            // The send suspends until the data item is stored, so it runs on the IO scope rather
            // than in onReceive on the main thread.
            scope.launch {
                sendApkToPhone(this@WearFileReceiverService, context,
                    File(apkPath), packageName, appLabel)
            }
        }
    }

    // Ответ на /request-server-info: ServerService сообщает адрес сервера этой рассылкой
    private val serverInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val ip = intent.getStringExtra("server_ip") ?: return
            scope.launch {
                // The single address is passed both on its own and as a one-element address list.
                sendServerInfo(ip, intent.getBooleanExtra("wifi_enabled", false), intent.getStringExtra("ssid"),
                    listOf(ip), context, this@WearFileReceiverService)
            }
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failed job from cancelling the others. Because the scope sits in
         * the companion, every instance shares it, and onDestroy does not cancel it.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun acquireWakeLock(service: WearFileReceiverService) {
            // The lock is reference-counted, so each event adds a hold and the lock stays held
            // until every event's release. The ten-minute timeout releases a hold even if the
            // release below is never reached.
            service.wakeLock?.acquire(10 * 60 * 1000L /*10 минут*/)
        }

        fun releaseWakeLock(service: WearFileReceiverService) {
            try {
                // Releasing a lock that is not held throws. The isHeld check avoids that, and the
                // catch covers the timeout expiring between the check and the release.
                service.wakeLock?.takeIf { it.isHeld }?.release()
            } catch (e: Exception) {
                // Игнорируем ошибку - WakeLock может быть уже освобожден
            }
        }

        // --- ОБРАБОТКА APK ---
        private suspend fun saveApkAsset(service: WearFileReceiverService, dataItem: DataItem) {
            val dataMapItem = DataMapItem.fromDataItem(dataItem)
            val dataMap = dataMapItem.dataMap

            // getInt returns 0 for a missing key, so an item without a count is reported the same
            // as an empty one.
            val apkCount = dataMap.getInt("apk_count")
            if (apkCount == 0) {
                service.sendLogMessage(service.getString(R.string.wear_service_error_apk_not_found))
                return
            }

            // Only the first asset and its name are read, even when apk_count is above 1. If the
            // name is missing, incoming.apk is used.
            val asset = dataMap.getAsset("apk_0")
            val fileName = dataMap.getString("file_name_0") ?: "incoming.apk"

            if (asset == null) {
                service.sendLogMessage("Error: apk_0 asset not found")
                return
            }

            // Сохраняем APK во временный файл
            val tempFile = File(service.cacheDir, "datalayer_incoming_${System.currentTimeMillis()}.bin")
            try {
                // Opens the asset's data through the Data Layer. await suspends this coroutine
                // until the descriptor is available, and any failure lands in the catch below.
                val fdForAsset = Wearable.getDataClient(service).getFdForAsset(asset).await()
                val assetInputStream = fdForAsset.inputStream

                // The nested use calls close both streams even when the copy fails partway.
                assetInputStream.use { input ->
                    FileOutputStream(tempFile).use { out ->
                        input.copyTo(out)
                    }
                }

                Log.d("LorviTia", "File received via Data Layer: ${tempFile.length()} bytes. Processing...")

                // Запускаем установку с новой страницы
                AppInstaller.installFromPath(service, tempFile.absolutePath, fileName)

            } catch (e: Exception) {
                // The temp file is deleted only on failure. On success its path is passed to
                // AppInstaller, which takes over the file.
                Log.e("LorviTia", "Error processing Data Layer asset", e)
                tempFile.delete()
            }
        }

        // --- ЭКСПОРТ APK С ЧАСОВ НА ТЕЛЕФОН ---
        private suspend fun sendApkToPhone(
            service: WearFileReceiverService,
            context: Context,
            apkFile: File,
            packageName: String,
            appLabel: String
        ) {
            try {
                // Создаем Asset из файла APK
                val apkAsset = Asset.createFromUri(Uri.fromFile(apkFile))

                // Создаем DataItem для передачи
                val request = PutDataMapRequest.create("/apk/export").apply {
                    dataMap.putAsset("apk_file", apkAsset)
                    dataMap.putString("package_name", packageName)
                    dataMap.putString("app_label", appLabel)
                    // The timestamp makes every export a distinct data item, so sending the same
                    // app twice still changes the item.
                    dataMap.putLong("timestamp", System.currentTimeMillis())
                }.setUrgent() // Важная задача для быстрой доставки

                // Отправляем через Data Layer на телефон
                val task = Wearable.getDataClient(context)
                    .putDataItem(request.asPutDataRequest())

                // Ждем завершения передачи
                task.await()

                // Уведомляем пользователя об успешном экспорте
                service.sendLogMessage(service.getString(R.string.wear_service_apk_export_success, appLabel))
                Log.d("LorviTia", "APK $packageName успешно отправлен на телефон.")

            } catch (e: Exception) {
                // sendLogMessage catches its own errors, so a failure report cannot throw out of
                // this catch block.
                service.sendLogMessage(service.getString(R.string.wear_service_apk_export_error_send, appLabel))
                Log.e("LorviTia", "Ошибка отправки APK $packageName на телефон", e)
            } finally {
                // Очищаем временный файл в любом случае
                apkFile.delete()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        messageClient = Wearable.getMessageClient(this)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Only a partial wake lock, which keeps the CPU running and leaves the screen alone, while
        // assets are being saved.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WearInstaller:FileReceiverService")

        // Регистрируем BroadcastReceiver для получения статуса выгрузки
        registerReceiver(
            apkExportReceiver,
            IntentFilter("com.example.wearload.SERVER_STATUS"),
            null,
            null,
            Context.RECEIVER_NOT_EXPORTED
        )
        // RECEIVER_NOT_EXPORTED means that only broadcasts from this app reach either receiver.
        registerReceiver(serverInfoReceiver, IntentFilter("com.selmelia.wearload.SERVER_STATUS"), null, null, Context.RECEIVER_NOT_EXPORTED)
        Log.d("LorviTia", "WearFileReceiverService создан.")
    }

    // --- ОБРАБОТКА СООБЩЕНИЙ С ТЕЛЕФОНА ---
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // В сервисе используем собственный scope
        val events = dataEvents.map { it.freeze() }
        // The buffer has to be released inside the callback. The frozen copies stay valid
        // afterwards for the coroutine, which runs after this method returns.
        dataEvents.release()

        scope.launch {
            for (event in events) {
                // Deletions and items on other paths are skipped. Matching events are saved one
                // after another, in arrival order, within this single coroutine.
                if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path == "/apk/install") {
                    // Сохраняем событие во временную папку и открываем Activity
                    acquireWakeLock(this@WearFileReceiverService)
                    try {
                        saveApkAsset(this@WearFileReceiverService, event.dataItem)
                    } finally {
                        // Each event's hold is released after it, so the lock is held while any
                        // asset is being saved.
                        releaseWakeLock(this@WearFileReceiverService)
                    }
                }
            }
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        // Each message gets its own coroutine, so several messages can be handled at the same
        // time.
        scope.launch { WearMessageHandler(this@WearFileReceiverService, messageEvent).run() }
    }

    override fun onChannelOpened(channel: ChannelClient.Channel) {
        scope.launch {
            // receiveAndInstall rethrows a broken transfer after cleaning up; here it is only logged
            try {
                AppInstaller.receiveAndInstall(this@WearFileReceiverService, channel)
            } catch (e: Exception) {
                Log.e("LorviTia", "Ошибка приёма файла через канал", e)
            }
        }
    }

    // Выгружает приложение в ZIP и передаёт его приёмнику экспорта выше
    fun sendApkToPhone(packageName: String) {
        // If the export returns null, nothing is broadcast and nothing is sent to the phone.
        val apkFile = AppInstaller.exportAppApks(this, packageName) ?: return
        // setPackage limits delivery to this app, which matches the not-exported receiver. That
        // receiver then sends the file and deletes it.
        sendBroadcast(Intent("com.example.wearload.SERVER_STATUS").setPackage(this.packageName)
            .putExtra("apk_path", apkFile.absolutePath).putExtra("package_name", packageName)
            .putExtra("app_label", packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()))
    }

    // --- ЛОГИРОВАНИЕ НА ТЕЛЕФОН ---
    suspend fun sendLogMessage(logText: String) {
        try {
            // Only the first connected node receives the text. With no node connected, the message
            // is dropped without logging.
            val nodes = Wearable.getNodeClient(this).connectedNodes.await()
            if (nodes.isEmpty()) return
            val nodeId = nodes.first().id
            Log.d(
                "LorviTia",
                "Узел ${nodes.first().displayName} (ID: $nodeId) подключен. isNearby: ${nodes.first().isNearby}"
            )
            messageClient.sendMessage(nodeId, "/log-message", logText.toByteArray()).await()
        } catch (e: Exception) {
            // On the JVM, coroutine cancellation throws this same exception type, so cancelled
            // sends are not logged as errors.
            if (e !is CancellationException) {
                Log.e("LorviTia", "Ошибка отправки сообщения на телефон", e)
            }
        }
    }

    override fun onDestroy() {
        // Undoes the two registrations made in onCreate, before the base class is torn down.
        unregisterReceiver(apkExportReceiver)
        unregisterReceiver(serverInfoReceiver)
        super.onDestroy()
        Log.d("LorviTia", "WearFileReceiverService уничтожен.")
    }
}
