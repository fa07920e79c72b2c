/*
 * Checks, under Robolectric, how the watch answers Data Layer requests sent from the phone side.
 * Each test sends a request path, sometimes with a payload, through the inherited `send` and then
 * reads the reply through `message`, `messages` or `items`. Tests that expect the clock package to
 * appear in a reply call `installClock` first. Assertions that use `appItems` count every app on
 * the host, not only the installed clock.
 */
package com.selmelia.wearload

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.android.gms.wearable.DataMapItem
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watch's side: the phone's Data Layer requests answered from the host's PackageManager. */
@RunWith(RobolectricTestRunner::class)
class WatchMessagesTest : PhoneNode() {
    /**
     * The package name that `installClock` registers and that the assertions look up.
     */
    private val clock = "com.test.clock"

    private fun installClock(): File {
        // Holds 4096 bytes of 0..255 repeating, since `toByte` wraps 256 to 0, so the expected
        // size of 4096L and the archived bytes both come from this file.
        val apk = File(app.filesDir, "clock.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // `sourceDir` points at the file above, and `lastUpdateTime` 1234 is what the replies
        // report as `installTime` and as the manifest timestamp.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = clock
            versionName = "1.2"
            lastUpdateTime = 1234L
            applicationInfo = ApplicationInfo().apply { packageName = clock; sourceDir = apk.path; nonLocalizedLabel = "Часы" }
        })
        // An 8x8 bitmap icon gives the reply a non-null `icon`.
        shadowOf(app.packageManager).setApplicationIcon(clock, BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        return apk
    }

    /**
     * Decodes the payload of every received "/app-item" message as JSON `AppInfo`, in arrival
     * order.
     */
    private fun appItems() = messages.filter { it.path == "/app-item" }.map { Json.decodeFromString<AppInfo>(String(it.data)) }

    @Test
    fun requestSyncAnswersTheAppList() {
        installClock()
        send("/request-sync")
        // The end message is fetched before counting, and the start message carries the item count
        // as decimal text, for example "3" for three items.
        message("/app-list-end")
        assertEquals(appItems().size.toString(), String(message("/app-list-start").data))
        // `single` fails if the clock is missing or appears twice.
        val item = appItems().single { it.packageName == clock }
        assertEquals(listOf("Часы", "1.2", 4096L, 1234L), listOf(item.label, item.versionName, item.size, item.installTime))
        assertNotNull(item.icon)
    }

    @Test
    fun manifestAndAppDetailsAreAnswered() {
        installClock()
        send("/request-manifest")
        val manifest = Json.decodeFromString<List<AppManifestItem>>(String(message("/manifest-data").data))
        // Each manifest entry pairs a package name with its `lastUpdateTime`.
        assertTrue(AppManifestItem(clock, 1234L) in manifest)
        // The payload is a JSON array of package names, and the reply is expected to list only
        // those packages.
        send("/request-app-details", "[\"$clock\"]")
        message("/app-list-end")
        assertEquals(listOf(clock), appItems().map { it.packageName })
    }

    @Test
    fun checkCompanionGetsTheVersion() {
        send("/check-companion")
        assertEquals(CompanionInfo("3.0.9", 39), Json.decodeFromString<CompanionInfo>(String(message("/check-companion-response").data)))
    }

    @Test
    fun deleteAppReachesTheUninstaller() {
        installClock()
        send("/delete-app", clock)
        assertEquals("Запрос на удаление $clock отправлен", String(message("/log-message").data))
        // The shadow installer keeps the status receiver of the last uninstall per package, so a
        // non-null value shows an uninstall was requested.
        assertNotNull(shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(clock))
    }

    @Test
    fun requestApkPutsTheApkAsAnAsset() {
        val apk = installClock()
        send("/request-apk", clock)
        // The watch answers with a data item at "/apk/export" that carries the package name, the
        // label and an "apk_file" asset.
        val item = DataMapItem.fromDataItem(waitFor { items.firstOrNull { it.uri.path == "/apk/export" } }).dataMap
        assertEquals(listOf(clock, "Часы"), listOf(item.getString("package_name"), item.getString("app_label")))
        // The asset is read back through the phone's DataClient. It is a zip whose first entry is
        // named after the APK file and holds its exact bytes.
        val zip = waitFor { phone.dataClient.getFdForAsset(item.getAsset("apk_file")!!).done() }.inputStream
        ZipInputStream(zip).use {
            assertEquals("clock.apk", it.nextEntry!!.name)
            assertArrayEquals(apk.readBytes(), it.readBytes())
        }
    }

    @Test
    fun serverInfoRequestIsAnsweredWithTheServerAddress() {
        send("/request-server-info")
        // The request makes the watch start a service with the REPORT_STATUS action. The broadcast
        // below then stands in for that service's SERVER_STATUS reply.
        assertEquals("com.selmelia.wearload.REPORT_STATUS", waitFor { shadowOf(app).nextStartedService }.action)
        app.sendBroadcast(Intent("com.selmelia.wearload.SERVER_STATUS").setPackage(app.packageName)
            .putExtra("server_ip", "192.168.1.5").putExtra("wifi_enabled", true).putExtra("ssid", "Дом"))
        // The reply has the broadcast IP, port 8080, the Wi-Fi flag, the SSID and an address list
        // holding that IP.
        assertEquals(ServerInfoResponse("192.168.1.5", 8080, true, "Дом", listOf("192.168.1.5")),
            Json.decodeFromString<ServerInfoResponse>(String(message("/server_info_response").data)))
    }
}
