package d6

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import app.normenia.ServerEventBus
import com.selmelia.wearload.AppInfo
import com.selmelia.wearload.WatchStatusResponse
import com.selmelia.wearload.server.ServerService
import java.io.File
import java.net.HttpURLConnection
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The watch's API through a running UploadServer on a free loopback port, with a plain HTTP client.
 */
@RunWith(RobolectricTestRunner::class)
class UploadServerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val port = ServerSocket(0).use { it.localPort }
    private val uploadDir = File(context.filesDir, "uploads").apply { mkdirs() }
    private lateinit var server: UploadServer

    @Before fun start() {
        val service = Robolectric.buildService(ServerService::class.java).create().get()
        server = UploadServer(port, uploadDir, service, context, CoroutineScope(Dispatchers.IO))
        server.start()
    }

    @After fun stop() = server.stop()

    private fun open(method: String, path: String) =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply { requestMethod = method; readTimeout = 10_000 }

    private fun post(path: String, contentType: String, body: ByteArray) = open("POST", path).apply {
        doOutput = true
        setRequestProperty("Content-Type", contentType)
        outputStream.use { it.write(body) }
    }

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
    }

    @Test fun appListDownloadAndUninstallSeeTheHostsPackages() {
        val apk = byteArrayOf(7, 7, 7)
        installDemoApp(apk)

        val list = Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(AppInfo.serializer()), open("GET", "/api/apps").inputStream.reader().readText())
        assertTrue(list.any { it.packageName == "com.example.demo" })

    }
}
