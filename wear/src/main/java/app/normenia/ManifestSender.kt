/*
 * Builds a list of installed user apps with each package's last update time. It encodes the list
 * as a JSON array of AppManifestItem and sends it as UTF-8 bytes to one node on the
 * "/manifest-data" path. The package list, PackageManager and MessageClient all come from
 * appListSender. Any failure is logged and reported back to the same node through sendLog.
 */
package app.normenia

import android.content.pm.PackageManager
import android.util.Log
import com.selmelia.wearload.AppManifestItem
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ManifestSender(private val nodeId: String, private val appListSender: AppListSender) {

    suspend fun send() {
        Log.d(TAG, "Сборка манифеста приложений для $nodeId")
        try {
            val userApps = appListSender.getUserApplications()

            val manifest = userApps.map { app ->
                val lastUpdateTime = try {
                    // Flags 0 requests no extra package data. A package removed since listing
                    // throws NameNotFoundException and is still sent, with update time 0.
                    appListSender.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
                } catch (_: PackageManager.NameNotFoundException) {
                    0L
                }
                AppManifestItem(
                    packageName = app.packageName,
                    updateTime = lastUpdateTime
                )
            }

            val manifestJson = Json.encodeToString(
                ListSerializer(AppManifestItem.serializer()),
                manifest
            )

            // await suspends until the send task finishes, so a failed send reaches the catch
            // below.
            appListSender.messageClient
                .sendMessage(
                    nodeId,
                    "/manifest-data",
                    manifestJson.toByteArray(Charsets.UTF_8)
                ).await()

            Log.d(TAG, "Манифест отправлен (${manifest.size} приложений)")

        } catch (e: Exception) {
            Log.e(TAG, "Ошибка отправки манифеста", e)
            appListSender.sendLog(nodeId, "Error sending manifest: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "AppList"
    }
}
