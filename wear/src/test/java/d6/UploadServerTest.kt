package d6

import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.WatchStatusResponse
import com.selmelia.wearload.server.ServerService
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The watch's API through a running UploadServer on a free loopback port.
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
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply { requestMethod = method }

    @Test fun statusAnswersJson() {
        val connection = open("GET", "/api/status")
        assertEquals(200, connection.responseCode)
        val status = Json.decodeFromString(WatchStatusResponse.serializer(), connection.inputStream.reader().readText())
        assertEquals("WearLoad", status.app)
        assertTrue(status.totalSpace > 0)
    }
}
