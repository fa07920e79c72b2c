/*
 * Handles one Wearable message received by the watch-side receiver service and routes it by path.
 * Depending on the path, it sends app lists, manifests, app details, APKs or a companion-version
 * reply to the node that sent it, starts an uninstall, or forwards a server command to
 * ServerService as an intent. run holds the service's wake lock for the whole dispatch. Paths it
 * does not recognise do nothing.
 */
package app.normenia

import android.content.Intent
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.selmelia.wearload.CompanionInfo
import com.selmelia.wearload.R
import com.selmelia.wearload.WearFileReceiverService
import com.selmelia.wearload.server.ServerService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.Json

class WearMessageHandler(
    private val service: WearFileReceiverService,
    private val request: MessageEvent
) {
    suspend fun run() {
        WearFileReceiverService.acquireWakeLock(service)
        try {
            handle()
        } finally {
            // The release sits in finally, so the wake lock taken above is freed whether handle
            // returns normally or throws.
            WearFileReceiverService.releaseWakeLock(service)
        }
    }

    // Dispatches an incoming message by its path.
    private suspend fun handle() {
        when (request.path) {
            "/request-sync" -> {
                try {
                    val provider = AppListSender(service.applicationContext)
                    val nodeId = request.sourceNodeId
                    // coroutineScope returns only after any child coroutines started inside
                    // sendAppList finish, so the wake lock covers them and their failures reach
                    // the catch below.
                    coroutineScope { provider.sendAppList(nodeId, provider.getUserApplications()) }
                } catch (e: Exception) {
                    Log.e("LorviTia", "Ошибка запуска AppListProvider", e)
                    service.sendLogMessage(service.getString(R.string.wear_service_error_getting_app_list, e.message))
                }
            }
            "/request-manifest" -> {
                try {
                    coroutineScope { ManifestSender(request.sourceNodeId, AppListSender(service.applicationContext)).send() }
                } catch (e: Exception) { Log.e("LorviTia", "Ошибка отправки манифеста", e); service.sendLogMessage("Error sending manifest: ${e.message}") }
            }
            "/request-app-details" -> {
                try {
                    // The payload must be a JSON array of package names as text. Malformed data
                    // throws, which the catch below logs and reports through sendLogMessage.
                    val pkgs = Json.decodeFromString<List<String>>(String(request.data))

                    val provider = AppListSender(service.applicationContext)
                    val nodeId = request.sourceNodeId
                    coroutineScope { provider.sendAppDetails(pkgs, nodeId) }
                } catch (e: Exception) { Log.e("LorviTia", "Ошибка обработки запроса деталей", e); service.sendLogMessage("Error processing details request: ${e.message}") }
            }
            "/delete-app" -> {
                // Here the payload bytes are the package name itself, not JSON. There is no try
                // block, so an exception from uninstall leaves handle, though run still releases
                // the wake lock.
                val pkg = String(request.data)
                if (AppInstaller.uninstall(service.applicationContext, pkg)) service.sendLogMessage(service.getString(R.string.wear_service_uninstall_request_sent, pkg))
                else service.sendLogMessage(service.getString(R.string.wear_service_error_uninstalling, pkg, "See logs"))
            }
            "/request-apk" -> {
                val pkg = String(request.data)
                // The transfer is launched on the shared service scope instead of being awaited.
                // handle therefore returns, and the wake lock is released, while the APK send may
                // still be running.
                WearFileReceiverService.scope.launch { service.sendApkToPhone(pkg) }
            }
            "/check-companion" -> {
                try {
                    // The version string and code are fixed here. They go to the requester as JSON
                    // on /check-companion-response.
                    val serializedInfo = Json.encodeToString(CompanionInfo("3.0.9", 39))
                    service.messageClient.sendMessage(request.sourceNodeId, "/check-companion-response", serializedInfo.toByteArray()).await()
                    Log.d("LorviTia", "Отправлен ответ на проверку компаньона: $serializedInfo")
                } catch (e: Exception) { Log.e("LorviTia", "Ошибка отправки ответа компаньона", e) }
            }
            "/request-server-info" -> {
                Log.d("LorviTia", "Received request for server info.")
                // This path and the two server commands below only start ServerService with an
                // action string. They send no reply from here.
                val intent = Intent(service.applicationContext, ServerService::class.java).apply {
                    action = "com.selmelia.wearload.REPORT_STATUS"
                }
                service.startService(intent)
            }
            "/cmd/start_server" -> {
                Log.d("LorviTia", "Received remote command to START server.")
                val intent = Intent(service.applicationContext, ServerService::class.java).apply {
                    action = "com.selmelia.wearload.START_SERVER"
                }
                service.startService(intent)
            }
            "/cmd/stop_server" -> {
                Log.d("LorviTia", "Received remote command to STOP server.")
                val intent = Intent(service.applicationContext, ServerService::class.java).apply {
                    action = "com.selmelia.wearload.STOP_SERVER"
                }
                service.startService(intent)
            }
        }
    }
}
