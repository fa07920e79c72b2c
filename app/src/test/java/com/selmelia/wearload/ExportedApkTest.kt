/*
 * Plays the watch putting an exported APK at "/apk/export" with its package name and label, and
 * checks the phone saves the asset's bytes as a zip in Download/WearLoad. The content resolver's
 * streams for the first ten Downloads row ids all write into one buffer, so the bytes land there
 * whichever id the insert gets.
 */
package com.selmelia.wearload

import android.content.ContentUris
import android.provider.MediaStore
import app.wear.WatchNode
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits for DataLayerListenerService to enter the build (it needs WearLoadApplication.logViewModel). */
@RunWith(RobolectricTestRunner::class)
class ExportedApkTest : WatchNode() {
    @Test
    fun exportedApkIsSavedAsTheZipInDownloadsWearLoad() {
        val bytes = Random(3).nextBytes(50_000)
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(app.contentResolver)
        // the host's resolver numbers the rows it is asked to insert: the first few ids write into one stream
        (0L..9L).forEach { resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it), saved) }
        val export = PutDataMapRequest.create("/apk/export").apply {
            dataMap.putAsset("apk_file", Asset.createFromBytes(bytes))
            dataMap.putString("package_name", "com.example.app")
            dataMap.putString("app_label", "My App")
        }
        watch.dataClient.putDataItem(export.asPutDataRequest())

        // Waits until the buffer holds exactly the 50,000 asset bytes.
        waitFor { saved.size().takeIf { it == bytes.size } }
        assertArrayEquals(bytes, saved.toByteArray())
        // single() also requires that exactly one row was inserted.
        val values = resolver.insertStatements.single().contentValues
        // The label "My App" becomes the file name with its space turned into an underscore and
        // ".zip" added.
        assertEquals("My_App.zip", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download/WearLoad", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }
}
