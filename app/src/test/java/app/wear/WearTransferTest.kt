package app.wear

import android.net.Uri
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import com.google.android.gms.wearable.DataMapItem
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearTransferTest : WatchNode() {
    private val log = LogViewModel()
    private val apk by lazy { File(app.filesDir, "app.apk").apply { writeBytes(Random(7).nextBytes(300_000)) } }

    private fun receivedAsset(): ByteArray = runBlocking {
        val dataMap = DataMapItem.fromDataItem(item("/apk/install")).dataMap
        assertEquals("app.apk", dataMap.getString("file_name_0"))
        assertEquals(1, dataMap.getInt("apk_count"))
        watch.dataClient.getFdForAsset(dataMap.getAsset("apk_0")!!).await().inputStream.readBytes()
    }

    @Test
    fun dataLayerSendsTheApkBytesAsAnAsset() {
        runBlocking { WearApkSender(app, log).sendFiles(listOf(Uri.fromFile(apk)), FileProcessor(app, log), "com.example") }
        assertArrayEquals(apk.readBytes(), receivedAsset())
    }
}
