/*
 * Checks the phone's ways of getting an APK to the watch node that WatchNode sets up: a Data Layer
 * asset, a Channel API stream, and the choice among those and HTTP. Each test hands the URI of one
 * 300,000-byte app.apk to a sender, then waits on the watch node's collected data items or opened
 * channels and compares what arrived with the file. receivedAsset reads the "/apk/install" item's
 * asset back through the watch's data client, so it only works after a send has put that item. The
 * last two tests steer the choice through a connection's state and through SettingsStore's
 * transfer method.
 */
package app.wear

import android.net.Uri
import app.lorvitia.ConnectionState
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.watch.api.WatchAddressInterceptor
import app.watch.api.WatchApiService
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.DataMapItem
import com.selmelia.wearload.AppInstallCoroutine
import com.selmelia.wearload.InstallResultCoroutine
import com.selmelia.wearload.WearLoadApplication
import java.io.DataInputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.SettingsStore
import transfer.WearUseCases

@RunWith(RobolectricTestRunner::class)
class WearTransferTest : WatchNode() {
    private val log = LogViewModel()
    /**
     * Lazy, so the file is written only when a test first uses it, after joinAsWatch has set app;
     * the fixed seed 7 gives the same bytes on every run.
     */
    private val apk by lazy { File(app.filesDir, "app.apk").apply { writeBytes(Random(7).nextBytes(300_000)) } }

    /**
     * Waits for the "/apk/install" item, checks its map lists one APK named app.apk at index 0,
     * then opens the asset's descriptor and reads every byte.
     */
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

    /**
     * Channels the watch node has been offered; the tests expect exactly one per channel send.
     */
    private val opened = CopyOnWriteArrayList<ChannelClient.Channel>()

    /**
     * Registered before the send, so a channel opened early is still recorded.
     */
    private fun listenForChannels() = watch.channelClient.registerChannelCallback(object : ChannelClient.ChannelCallback() {
        override fun onChannelOpened(channel: ChannelClient.Channel) {
            opened += channel
        }
    })

    @Test
    fun channelApiStreamsTheNameSizeAndApkBytes() {
        listenForChannels()
        runBlocking { WearFileSender(app, log).sendFiles(listOf(Uri.fromFile(apk)), FileProcessor(app, log), "com.example") }
        // singleOrNull stays null until the first channel opens, so waitFor returns only once
        // exactly one is there.
        val channel = waitFor { opened.singleOrNull() }
        assertEquals("/apk/install", channel.path)
        // The stream is read in the order it is written: a modified-UTF name, an 8-byte length,
        // then the raw bytes up to the end of the stream.
        val input = DataInputStream(runBlocking { watch.channelClient.getInputStream(channel).await() })
        assertEquals("app.apk", input.readUTF())
        assertEquals(apk.length(), input.readLong())
        assertArrayEquals(apk.readBytes(), input.readBytes())
    }

    @Test
    fun smartSendsAsAnAssetUntilTheWatchServerIsConnectedThenOverHttp() {
        // SettingsStore is initialised before anything built below can read it.
        SettingsStore.init(app)
        // One connection object goes to both the HTTP client's interceptor and the use cases;
        // connecting it further down is what moves the smart send from asset to HTTP.
        val connection = InstallResultCoroutine(app, log, CoroutineScope(Dispatchers.IO))
        val api = WatchApiService(OkHttpClient.Builder().addInterceptor(WatchAddressInterceptor(connection)).build())
        val smart = WearUseCases(app, log, connection, HttpTransferManager(app, log, api), WearApkSender(app, log), WearFileSender(app, log))
        // Nothing is connected yet, so the bytes must arrive as a Data Layer asset.
        runBlocking { smart.sendFiles(listOf(Uri.fromFile(apk)), FileProcessor(app, log), "com.example") }
        assertArrayEquals(apk.readBytes(), receivedAsset())

        val uploads = CopyOnWriteArrayList<RecordedRequest>()
        // Answers /api/status with a ready status, records every POST to /api/install and gives an
        // empty 200 to anything else.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.path == "/api/install") uploads += request
                    return if (request.path == "/api/status") MockResponse().setBody(
                        """{"app":"WearLoad","status":"ready","device":"Watch","freeSpace":100000000,"totalSpace":200000000}""")
                    else MockResponse()
                }
            }
            start()
        }
        connection.connectManually("127.0.0.1:${server.port}")
        waitFor { connection.connectionStateFlow.value.takeIf { it == ConnectionState.CONNECTED } }
        // Cleared so the check at the end sees only items from the second send.
        items.clear()
        runBlocking { smart.sendFiles(listOf(Uri.fromFile(apk)), FileProcessor(app, log), "com.example") }
        server.shutdown()
        // single() demands exactly one upload; the body exceeds the file's size because the
        // multipart framing wraps the bytes.
        assertTrue(uploads.single().bodySize > apk.length())
        assertTrue(items.isEmpty())
    }

    @Test
    fun installSendsThroughTheChosenTransferMethod() {
        // The test's application is the app's own, whose shared parts the installer uses.
        val phone = app as WearLoadApplication
        val installer = AppInstallCoroutine(phone, phone.serverRepository, phone.connectionManager, phone.apiClient, phone.syncController)
        listenForChannels()
        // With the channel method set, an install must open a channel and put no data item.
        SettingsStore.setTransferMethod(SettingsStore.TRANSFER_METHOD_CHANNEL_API)
        installer.installApps(listOf(Uri.fromFile(apk)), "com.example", null)
        assertEquals("/apk/install", waitFor { opened.singleOrNull() }.path)
        assertTrue(items.isEmpty())

        // Switched to the data layer, the same install gives an asset, and opened still holding
        // one channel shows no new channel was used.
        SettingsStore.setTransferMethod(SettingsStore.TRANSFER_METHOD_DATA_LAYER)
        installer.installApps(listOf(Uri.fromFile(apk)), "com.example", null)
        assertArrayEquals(apk.readBytes(), receivedAsset())
        assertEquals(1, opened.size)
        // SettingsStore keeps the choice, so it is set back to the default.
        SettingsStore.setTransferMethod(SettingsStore.TRANSFER_METHOD_DEFAULT)
    }
}
