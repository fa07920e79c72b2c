/*
 * Checks the watch side of installs, with the test acting as the phone. A data item with an APK
 * asset, a channel stream, and a zip or .apks set must each reach a single PackageInstaller
 * session with the right part bytes. Install results broadcast to the app must either post the
 * confirmation or send a log message back to the phone. Parts are read back from RecordingSession
 * once the watch commits.
 */
package com.selmelia.wearload

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import app.normenia.IncomingIntentHolder
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The watch's side: APKs from the phone by asset and by channel reach PackageInstaller; results go back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class WatchInstallTest : PhoneNode() {
    /**
     * The bytes follow a fixed pattern: 150,000 values cycling 0 to 250, and 20,000 split bytes
     * cycling 0 to 12. Any dropped or reordered byte therefore fails the array comparison.
     */
    private val apk = ByteArray(150_000) { (it % 251).toByte() }
    private val split = ByteArray(20_000) { (it % 13).toByte() }

    /**
     * Sends one APK as asset "apk_0" with its file name and an apk_count of 1, on the
     * "/apk/install" path.
     */
    private fun putApk(fileName: String, bytes: ByteArray) {
        val request = PutDataMapRequest.create("/apk/install").apply {
            dataMap.putString("package_name", "com.test.clock")
            dataMap.putAsset("apk_0", Asset.createFromBytes(bytes))
            dataMap.putString("file_name_0", fileName)
            dataMap.putInt("apk_count", 1)
        }
        phone.dataClient.putDataItem(request.asPutDataRequest())
    }

    @Test
    fun assetItemIsInstalledWithItsBytes() {
        putApk("clock.apk", apk)
        assertArrayEquals(apk, installedParts().getValue("base.apk"))
    }

    @Test
    fun channelStreamIsWrittenToAFileAndInstalled() {
        val channel = waitFor { phone.channelClient.openChannel(watchId, "/apk/install").done() }
        // The stream framing is the UTF file name, then the length as a long, then exactly that
        // many bytes.
        DataOutputStream(waitFor { phone.channelClient.getOutputStream(channel).done() }).use {
            it.writeUTF("clock.apk")
            it.writeLong(apk.size.toLong())
            it.write(apk)
        }
        assertArrayEquals(apk, installedParts().getValue("base.apk"))
        // The channel data is also kept as a single "channel_incoming_" file in the app's cache
        // dir.
        assertArrayEquals(apk, app.cacheDir.listFiles()!!.single { it.name.startsWith("channel_incoming_") }.readBytes())
    }

    @Test
    fun splitSetInAZipOrApksGoesToOneSession() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            // "info.txt" is not an APK and must be left out. The "splits/" folder is dropped from
            // the part name, and the parts keep zip order: base first, then the split.
            for ((name, bytes) in listOf("base.apk" to apk, "splits/split_config.xhdpi.apk" to split, "info.txt" to split)) {
                it.putNextEntry(ZipEntry(name))
                it.write(bytes)
                it.closeEntry()
            }
        }
        // An .apks archive is such a set too, as the phone sends a picked one
        for (name in listOf("clock.zip", "clock.apks")) {
            // Cleared for each name, so that installedParts sees only this round's session.
            RecordingSession.committed.clear()
            putApk(name, zip.toByteArray())
            val parts = installedParts()
            assertEquals(listOf("base.apk", "split_config.xhdpi.apk"), parts.keys.toList())
            assertArrayEquals(split, parts.getValue("split_config.xhdpi.apk"))
            assertEquals(1, RecordingSession.committed.size)
        }
    }

    private fun installResult(status: Int) = Intent("com.selmelia.wearload.INSTALL_RESULT").setPackage(app.packageName)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)

    @Test
    fun pendingUserActionPostsTheConfirmation() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action result carries the confirmation intent in EXTRA_INTENT.
        app.sendBroadcast(installResult(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = waitFor { notifications.allNotifications.firstOrNull() }
        assertEquals("Требуется подтверждение", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(confirm.action, IncomingIntentHolder.intent.value?.action)
        // The confirmation is posted as a notification and kept in IncomingIntentHolder, and it is
        // also started as an activity.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun successAndFailureAreSentToThePhoneLog() {
        app.sendBroadcast(installResult(PackageInstaller.STATUS_SUCCESS))
        assertEquals("INSTALL_SUCCESS", String(message("/log-message").data))
        messages.clear()
        app.sendBroadcast(installResult(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "конфликт подписей"))
        // STATUS_FAILURE is 1, so the log shows the status code in parentheses, followed by the
        // status message.
        assertEquals("INSTALL_FAILED (1): конфликт подписей", String(message("/log-message").data))
    }
}
