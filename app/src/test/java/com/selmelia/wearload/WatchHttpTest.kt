/*
 * Tests the phone's HTTP side against a MockWebServer whose dispatcher answers as the watch's
 * server. setUp builds the dispatcher, then a connection whose address the API client's
 * interceptor is given, and a repository on an in-memory Room database; tearDown cancels the
 * shared scope and stops the server. Most tests call connect first, which waits for CONNECTED
 * through await, and then drive connection, API, repository or WearableConnector and check what
 * the server recorded or the cache holds. Events come from a queue of stream bodies, and the app
 * list is a mutable string read on each request.
 */
package com.selmelia.wearload

import android.app.Application
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.AppRepository
import app.lorvitia.FileProcessor
import app.lorvitia.ConnectionState
import app.lorvitia.LogViewModel
import app.lorvitia.WearableConnector
import app.watch.api.NsdDiscoveryManager
import app.watch.api.WatchAddressInterceptor
import app.watch.api.WatchApiService
import app.wear.HttpTransferManager
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.SettingsStore

/** The phone's HTTP side against a local server the test programs as the watch's server. */
@RunWith(RobolectricTestRunner::class)
class WatchHttpTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val log = LogViewModel()
    private val server = MockWebServer()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Each GET /api/events takes the next queued body; once the queue is empty the stream is
     * empty.
     */
    private val eventStreams = ConcurrentLinkedQueue<String>()
    /**
     * Read on every GET /api/apps, so a test can change the list between syncs.
     */
    private var appList = """[{"packageName":"com.example.a","label":"A","versionName":"2.0","icon":[1,2,3],"size":10,"installTime":5}]"""
    private lateinit var address: String
    private lateinit var connection: InstallResultCoroutine
    private lateinit var api: WatchApiService
    private lateinit var repository: AppRepository

    @Before
    fun setUp() {
        SettingsStore.init(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Requests are matched on "METHOD path"; anything not listed, such as a DELETE,
                // gets a 500.
                return when (request.method + " " + request.path) {
                    "GET /api/status" -> MockResponse().setBody("""{"app":"WearLoad","status":"ready","device":"Watch","freeSpace":100000000,"totalSpace":200000000}""")
                    "GET /api/events" -> MockResponse().setHeader("Content-Type", "text/event-stream").setBody(eventStreams.poll() ?: "")
                    "GET /api/apps" -> MockResponse().setBody(appList)
                    "GET /api/apps/com.example.a/download" -> MockResponse().setBody("apk bytes")
                    "POST /api/install" -> MockResponse()
                    else -> MockResponse().setResponseCode(500)
                }
            }
        }
        server.start()
        address = "127.0.0.1:${server.port}"
        connection = InstallResultCoroutine(context, log, scope)
        api = WatchApiService(OkHttpClient.Builder().addInterceptor(WatchAddressInterceptor(connection)).build())
        repository = AppRepository(Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().serverDao(), context)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    /**
     * Idles the main looper in 100 ms steps so its posted work runs, failing after 20 s.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun connect() {
        connection.connectManually(address)
        await { connection.connectionStateFlow.value == ConnectionState.CONNECTED }
    }

    @Test
    fun manualConnectGivesErrorForADeadAddressAndConnectedForTheServer() {
        // Starting then stopping a server leaves a port that nothing listens on.
        val dead = MockWebServer().apply { start(); shutdown() }
        connection.connectManually("127.0.0.1:${dead.port}")
        await { connection.connectionStateFlow.value == ConnectionState.ERROR }

        connect()
        assertEquals(address, connection.connectedAddressFlow.value)
        // The saved address is waited for rather than asserted at once.
        await { context.getSharedPreferences("app_settings_prefs", 0).getString("last_connected_ip", "") == address }
    }

    @Test
    fun failedConnectAttemptsGiveTheirConnectionBack() = runBlocking {
        // Every request now fails with 503 and a body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503).setBody("busy").also { requests += request }
        }
        assertFalse(connection.connectToServer(address, silent = true))
        assertFalse(connection.connectToServer(address, silent = true))
        // The second attempt reuses the first one's connection
        assertEquals(listOf(0, 1), requests.map { it.sequenceNumber })
    }

    @Test
    fun statusPollsReuseOneConnection() {
        connection.startStatusPolling(address)
        await { requests.size >= 2 }
        // Sequence numbers 0 and 1 again show both polls used one connection.
        assertEquals(listOf(0, 1), requests.take(2).map { it.sequenceNumber })
    }

    @Test
    fun serverFoundByNsdIsConnected() {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "watch"; serviceType = NsdDiscoveryManager.SERVICE_TYPE }
        // The Application's connection browses too
        await { nsd.getDiscoveryListeners(service.serviceType)?.size == 2 }
        // Every discovery listener is told of the service, then every resolve listener gets it
        // resolved to the loopback address and the server's port.
        nsd.getDiscoveryListeners(service.serviceType)!!.forEach { it.onServiceFound(service) }
        nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(service.apply { host = InetAddress.getLoopbackAddress(); port = server.port }) }

        await { connection.connectionStateFlow.value == ConnectionState.CONNECTED }
        assertEquals(address, connection.connectedAddressFlow.value)
    }

    @Test
    fun installFinishedArrivesAsAnEventFromTheStream() = runBlocking {
        // Two events, each ended by a blank line: the connection greeting, then INSTALL_FINISHED
        // with its JSON.
        eventStreams += "event: connection\ndata: Connection established\n\nevent: INSTALL_FINISHED\ndata: {\"success\":true,\"message\":\"ok\"}\n\n"
        // UNDISPATCHED starts collecting right away, before connect() can make the stream deliver.
        val event = scope.async(start = CoroutineStart.UNDISPATCHED) { connection.events.first() }
        connect()
        assertEquals(ServerEvent.InstallFinished(true, "ok"), withTimeout(10_000) { event.await() })
    }

    @Test
    fun appListFillsTheCacheAndDropsAppsThatAreGone() = runBlocking {
        // A stale app is cached first; after the forced request only com.example.a may remain.
        repository.saveAppInfo("com.example.gone", "Gone", "1.0", 1L, null, 1L)
        connect()
        WearableConnector(context, log, repository, scope, api).requestAppList(force = true)

        val stored = repository.getAllApps().single()
        assertEquals(listOf("com.example.a", "A", "2.0"), listOf(stored.packageName, stored.label, stored.versionName))
        // The icon's byte array from the JSON is written to the file at iconPath.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(stored.iconPath!!).readBytes())
    }

    @Test
    fun uploadSendsTheApkAsTheFilePartWithProgressDownloadWritesTheFileAndAFailedDeleteSaysSo() = runBlocking {
        connect()
        // Byte values wrap as they are converted, for example 200 becomes -56, so the content is
        // not uniform.
        val bytes = ByteArray(200_000) { it.toByte() }
        val apk = File(context.cacheDir, "app.apk").apply { writeBytes(bytes) }
        val progress = CopyOnWriteArrayList<Float>()
        // Records the progress reported for app.apk only, until the send has finished.
        val watcher = scope.launch { log.progress.collect { if (it.currentFile == "app.apk") progress += it.progress } }
        HttpTransferManager(context, log, api).sendFiles(listOf(Uri.fromFile(apk)), FileProcessor(context, log), "", null)
        watcher.cancel()
        assertEquals(1f, progress.last())

        val upload = requests.single { it.path == "/api/install" }
        // The boundary from the Content-Type header lets MultipartReader split the recorded body.
        val boundary = upload.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val part = MultipartReader(upload.body, boundary).nextPart()!!
        assertEquals("form-data; name=\"file\"; filename=\"app.apk\"", part.headers["Content-Disposition"])
        assertArrayEquals(bytes, part.body.readByteArray())

        val download = File(context.cacheDir, "A.zip")
        // downloadApp writes the body to the given file and returns that file.
        assertEquals(download, api.downloadApp("com.example.a", download, null))
        assertEquals("apk bytes", download.readText())

        // DELETE has no entry in the dispatcher, so the 500 turns into false.
        assertFalse(api.deleteApp("com.example.a"))
    }

    @Test
    fun installFinishedEventRefreshesTheAppListAndAFailedDeleteLeavesIt() {
        // The event trickles in after WearableConnector's 10 s pause between syncs
        val programmed = server.dispatcher
        // ":" plus 350 spaces and a newline is a 352-byte comment line that event streams ignore;
        // at 32 bytes a second it takes about 11 s, so the event arrives after the pause.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path != "/api/events") programmed.dispatch(request)
                else MockResponse().setHeader("Content-Type", "text/event-stream").throttleBody(32, 1, TimeUnit.SECONDS)
                    .setBody(":" + " ".repeat(350) + "\nevent: INSTALL_FINISHED\ndata: {\"success\":true,\"message\":\"ok\"}\n\n")
        }
        val viewModel = AppInstallCoroutine(context, repository, connection, api, WearableConnector(context, log, repository, scope, api))
        fun stored() = runBlocking { repository.getAllApps() }.map { it.packageName }.sorted()
        connect()
        // The first sync fills the cache with com.example.a alone.
        await { stored().isNotEmpty() }
        // The next fetch of the list will also report com.example.b.
        appList = appList.replace("}]", """}, {"packageName":"com.example.b","label":"B","versionName":"1.0","icon":[],"size":1,"installTime":6}]""")

        // The delete gets a 500, so the cache must still hold only com.example.a.
        viewModel.deleteApp("com.example.a")
        await { requests.any { it.method == "DELETE" } }
        assertEquals(listOf("com.example.a"), stored())

        // Only the refresh set off by INSTALL_FINISHED fetches the longer list, adding
        // com.example.b.
        await { stored().size == 2 }
        assertEquals(listOf("com.example.a", "com.example.b"), stored())
    }
}
