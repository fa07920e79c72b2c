/*
 * Tests the watch's HTTP API end to end. Each test starts a real `UploadServer` on a free loopback
 * port and talks to it with plain `HttpURLConnection` calls. `start` and `stop` bracket every
 * test, so each test gets a fresh server bound to the same port. The tests cover status JSON and
 * error codes, a hand-built multipart upload checked against the server-sent event stream, and app
 * listing, download and uninstall on the shadow PackageManager. Two tests drive `ServerService`
 * directly to check its network callbacks and its wake lock.
 */
package d6

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import app.normenia.ServerEventBus
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.WatchStatusResponse
import com.selmelia.wearload.server.ServerService
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/**
 * The watch's API through a running UploadServer on a free loopback port, with a plain HTTP client.
 */
@RunWith(RobolectricTestRunner::class)
class UploadServerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Binding port 0 lets the OS choose a free port. The socket is closed right away so that
     * `UploadServer` can bind the same port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val uploadDir = File(context.filesDir, "uploads").apply { mkdirs() }
    private lateinit var server: UploadServer

    @Before fun start() {
        // `UploadServer` takes a `ServerService` instance, which Robolectric builds and runs
        // through `onCreate`.
        val service = Robolectric.buildService(ServerService::class.java).create().get()
        server = UploadServer(port, uploadDir, service, context, CoroutineScope(Dispatchers.IO))
        server.start()
    }

    /**
     * Stopping after each test releases the port before the next `start` binds it again.
     */
    @After fun stop() = server.stop()

    /**
     * The 10-second read timeout turns a stalled response into a test failure instead of a hang.
     */
    private fun open(method: String, path: String) =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply { requestMethod = method; readTimeout = 10_000 }

    /**
     * The body is written here. Callers then read `responseCode`, which completes the exchange.
     */
    private fun post(path: String, contentType: String, body: ByteArray) = open("POST", path).apply {
        doOutput = true
        setRequestProperty("Content-Type", contentType)
        outputStream.use { it.write(body) }
    }

    /**
     * Registers "com.example.demo" with its `sourceDir` pointing at a file holding `bytes`, so a
     * download must return exactly those bytes.
     */
    private fun installDemoApp(bytes: ByteArray) {
        val apk = File(context.cacheDir, "demo-base.apk").apply { writeBytes(bytes) }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.demo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.demo"; sourceDir = apk.path }
        })
    }

    @Test fun statusAnswersJsonAndErrorsAreTheServers() {
        val status = open("GET", "/api/status")
        assertEquals(200, status.responseCode)
        val response = Json.decodeFromString(WatchStatusResponse.serializer(), status.inputStream.reader().readText())
        assertEquals("WearLoad", response.app)
        assertTrue(response.totalSpace > 0)

        // An unknown package gives 404, and an install body that is not multipart or lacks a
        // boundary gives 400.
        assertEquals(404, open("GET", "/api/apps/com.example.unknown/download").responseCode)
        assertEquals(400, post("/api/install", "application/octet-stream", byteArrayOf(1, 2)).responseCode)
        assertEquals(400, post("/api/install", "multipart/form-data", byteArrayOf(1, 2)).responseCode)
    }

    @Test fun uploadIsStoredAndInstalledWithEvents() {
        val lines = LinkedBlockingQueue<String>()
        val events = open("GET", "/api/events")
        // A daemon thread feeds event-stream lines into a queue, so the test can poll with a
        // timeout and the thread never keeps the JVM alive.
        thread(isDaemon = true) { events.inputStream.bufferedReader().forEachLine { lines.add(it) } }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds until `ServerEventBus` has a subscriber, so the install events
        // below are emitted only after the stream is listening.
        while (ServerEventBus.events.subscriptionCount.value == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
        // A hand-built multipart body with boundary XyZ: one "file" part named demo.apk, a blank
        // line, the raw bytes, then CRLF and the closing boundary. The stored file takes its name
        // from `filename`.
        val body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"demo.apk\"\r\n" +
            "Content-Type: application/vnd.android.package-archive\r\n\r\n"
        val upload = post("/api/install", "multipart/form-data; boundary=XyZ", body.toByteArray() + apk + "\r\n--XyZ--\r\n".toByteArray())
        assertEquals(200, upload.responseCode)
        assertArrayEquals(apk, File(uploadDir, "demo.apk").readBytes())

        val seen = mutableListOf<String>()
        // Collects lines until the INSTALL_FINISHED event arrives, or stops when a 10-second poll
        // returns null.
        while ("event: INSTALL_FINISHED" !in seen) seen.add(lines.poll(10, TimeUnit.SECONDS) ?: break)
        // Only the event-name lines are compared, in order, starting with the initial connection
        // event.
        assertEquals(listOf("event: connection", "event: INSTALL_STARTED", "event: INSTALL_FINISHED"), seen.filter { it.startsWith("event: ") })
        assertTrue("data: {\"fileName\":\"demo.apk\"}" in seen)
        // The install session appears asynchronously, so this polls for up to 10 more seconds past
        // the first deadline.
        while (context.packageManager.packageInstaller.allSessions.isEmpty() && System.currentTimeMillis() < deadline + 10_000) Thread.sleep(20)
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun appListDownloadAndUninstallSeeTheHostsPackages() {
        val apk = byteArrayOf(7, 7, 7)
        installDemoApp(apk)

        val list = Json.decodeFromString(ListSerializer(AppInfo.serializer()), open("GET", "/api/apps").inputStream.reader().readText())
        assertTrue(list.any { it.packageName == "com.example.demo" })

        val download = open("GET", "/api/apps/com.example.demo/download")
        assertEquals(200, download.responseCode)
        // The download is a zip whose one entry is named after the `sourceDir` file, not after the
        // package.
        ZipInputStream(download.inputStream).use { zip ->
            assertEquals("demo-base.apk", zip.nextEntry!!.name)
            assertArrayEquals(apk, zip.readBytes())
        }

        // DELETE returns 200 and leaves a status receiver for the uninstall of "com.example.demo".
        assertEquals(200, open("DELETE", "/api/apps/com.example.demo").responseCode)
        assertNotNull(shadowOf(context.packageManager.packageInstaller).getLastUninstalledStatusReceiver("com.example.demo"))
    }

    @Test fun startsWithoutAnAddressLeaveNoNetworkRequestBehind() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val service = Robolectric.buildService(ServerService::class.java).create().get()
        // Records the baseline number of callbacks. Starting twice with no network address must
        // leave that count unchanged.
        val registered = connectivity.networkCallbacks.size
        repeat(2) { ServerService.startServer(service) }
        assertEquals(registered, connectivity.networkCallbacks.size)
    }

    @Test fun runningServerHoldsTheWakeLockUntilTheServiceIsDestroyed() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("10.0.2.15"), 24)) })
        val controller = Robolectric.buildService(ServerService::class.java).create()
        // The service's own server object, on a free port instead of 8080
        val freePort = ServerSocket(0).use { it.localPort }
        ReflectionHelpers.setField(controller.get(), "httpServer", UploadServer(freePort, uploadDir, controller.get(), context, CoroutineScope(Dispatchers.IO)))
        ServerService.startServer(controller.get())
        // Takes the most recent wake lock, the one `startServer` acquired. It must stay held while
        // the server runs and be released by `destroy`.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        controller.destroy()
        assertFalse(wakeLock.isHeld)
    }
}
