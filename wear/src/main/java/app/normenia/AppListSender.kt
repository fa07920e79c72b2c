/*
 * Collects the watch's non-system apps from PackageManager and turns each one into an AppInfo with
 * its label, version, APK size, install time and an icon compressed to WebP bytes. sendAppList
 * streams these records to one node: a START message with the count, one JSON message per app,
 * then an empty END message. Every send is awaited, so the messages go out in list order.
 * getAppInfoList builds the same records without sending them, and sendAppDetails limits the
 * stream to the named packages.
 */
package app.normenia

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.scale
import com.google.android.gms.wearable.Wearable
import com.selmelia.wearload.AppInfo
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppListSender(private val context: Context) {

    val messageClient by lazy { Wearable.getMessageClient(context) }
    val packageManager by lazy { context.packageManager }

    suspend fun sendAppList(nodeId: String, userApps: List<ApplicationInfo>) {
        // The START payload is the app count as decimal text, so 12 apps send the bytes of "12".
        messageClient.sendMessage(nodeId, "/app-list-start", userApps.size.toString().toByteArray(Charsets.UTF_8)).await()
        Log.d("AppList", "Отправлен START, всего приложений: ${userApps.size}")

        for (indexedApp in userApps.withIndex()) {
            val apk = indexedApp.value
            // Any exception while reading the APK size is logged and the size becomes 0, so one
            // bad entry does not stop the list.
            val size = try { File(apk.sourceDir).length() } catch (e: Exception) { Log.e("AppList", "Не удалось получить размер для ${apk.packageName}", e); 0L }
        
            // When findPreview returns null, the app's regular icon is used instead.
            val iconDrawable = WatchPreviewExtractor.findPreview(context, apk.packageName) ?: packageManager.getApplicationIcon(apk)
            // For an unknown package, packageInfo stays null and the record falls back to version
            // "N/A" and install time 0.
            val packageInfo: PackageInfo? = try { packageManager.getPackageInfo(apk.packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }
            
            val simpleInfo = AppInfo(
                packageName = apk.packageName, 
                label = packageManager.getApplicationLabel(apk).toString(), 
                versionName = packageInfo?.versionName ?: "N/A",
                icon = iconToBytes(iconDrawable),
                size = size,
                installTime = packageInfo?.lastUpdateTime ?: 0
            )
            val json = Json.encodeToString(simpleInfo)
            // If a send fails, await throws out of the loop, so the remaining items and END are
            // not sent.
            messageClient.sendMessage(nodeId, "/app-item", json.toByteArray(Charsets.UTF_8)).await()
            Log.d("AppList", "Отправлено ${(indexedApp.index + 1)}/${userApps.size}: ${simpleInfo.label}")
        }

        // END carries an empty payload and only marks the end of the stream.
        messageClient.sendMessage(nodeId, "/app-list-end", ByteArray(0)).await()
        Log.d("AppList", "Отправлен END. Передача списка завершена.")
    }

    // Отправляет тот же список (START, элементы, END) только для запрошенных пакетов
    suspend fun sendAppDetails(packageNames: List<String>, nodeId: String) {
        // An empty or unmatched name list still sends START with 0, followed by END.
        sendAppList(nodeId, getUserApplications().filter { it.packageName in packageNames })
    }

    suspend fun sendLog(nodeId: String, logMessage: String) {
        try {
            val logBytes = logMessage.toByteArray(Charsets.UTF_8)
            // A failed send is only logged here and is never passed on to the caller.
            messageClient.sendMessage(nodeId, "/log-message", logBytes).await()
        } catch (e: Exception) { Log.e("AppList", "Не удалось отправить сообщение об ошибке на телефон", e) }
    }

    fun getUserApplications(): List<ApplicationInfo> {
        Log.d("AppList", "Получение сырого списка пользовательских приложений.")
        // Apps with FLAG_SYSTEM set are dropped, and the rest are sorted by their displayed label,
        // which fixes the order used by both sendAppList and getAppInfoList.
        return packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .sortedWith(compareBy { packageManager.getApplicationLabel(it).toString() })
    }

    fun getAppInfoList(): List<AppInfo> {
        Log.d("AppList", "Полный список приложений был запрошен")
        // Builds the same fields as sendAppList but returns them all together instead of sending
        // them one by one.
        return getUserApplications().map { apk ->
            val size = try { File(apk.sourceDir).length() } catch (e: Exception) { Log.e("AppList", "Не удалось получить размер для ${apk.packageName}", e); 0L }

            val iconDrawable = WatchPreviewExtractor.findPreview(context, apk.packageName) ?: packageManager.getApplicationIcon(apk)
            val packageInfo: PackageInfo? = try { packageManager.getPackageInfo(apk.packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }
            
            AppInfo(
                packageName = apk.packageName, 
                label = packageManager.getApplicationLabel(apk).toString(), 
                versionName = packageInfo?.versionName ?: "N/A",
                icon = iconToBytes(iconDrawable),
                size = size,
                installTime = packageInfo?.lastUpdateTime ?: 0
            )
        }
    }

    fun getIconBytes(packageName: String): ByteArray? {
        try {
            // An unknown package throws NameNotFoundException here, and the catch turns that into
            // a null result.
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            val drawable = WatchPreviewExtractor.findPreview(context, packageName) ?: packageManager.getApplicationIcon(applicationInfo)
            return iconToBytes(drawable)
        } catch (e: Exception) { Log.e("AppList", "Error getting icon for $packageName", e); return null }
    }

    private fun iconToBytes(drawable: Drawable): ByteArray? {
        return try {
            val bitmap = drawable.toBitmap()
            // Only a bitmap wider or taller than 192 px is scaled, and always to exactly 192x192,
            // so a 300x200 icon becomes 192x192 while a 128x128 icon stays as it is.
            val scaledBitmap = if (bitmap.width > 192 || bitmap.height > 192) bitmap.scale(192, 192) else bitmap
            ByteArrayOutputStream().use { stream ->
                scaledBitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 75, stream)
                stream.toByteArray()
            }
        } catch (e: Exception) { Log.e("AppList", "Ошибка конвертации иконки в массив байт", e); null }
    }
}
