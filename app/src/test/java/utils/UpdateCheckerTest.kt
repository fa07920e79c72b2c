/*
 * Tests UpdateChecker under Robolectric against a throwaway HTTP server on the loopback address.
 * contextWithSource wraps the application context so that the update-source string resource points
 * at that server. checkAgainst serves a given body there for exactly one check() call. The test
 * then asserts which answers make an update available.
 */
package utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The app's context with the update source pointed at [url]. */
    private fun contextWithSource(url: String) = object : ContextWrapper(app) {
        val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int) = if (id == R.string.update_check_url) url else super.getString(id)
        }
        override fun getResources() = res
    }

    private fun checkAgainst(body: String): UpdateChecker.Result {
        // Port 0 lets the system choose a free port, and the URL below reads that port back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/latest.json") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            return UpdateChecker(contextWithSource("http://127.0.0.1:${server.address.port}/latest.json")).check()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun offersOnlyANewerVersionFromAWellFormedAnswer() {
        val newer = checkAgainst("""{"version":"3.1.0","notes":"Fixes","url":"https://example.invalid/app.apk"}""")
        assertTrue(newer.isUpdateAvailable)
        assertEquals("3.1.0", newer.version)
        assertEquals("Fixes", newer.notes)
        assertFalse(checkAgainst("""{"version":"3.0.9","notes":"","url":""}""").isUpdateAvailable)
        assertFalse(checkAgainst("not json").isUpdateAvailable)
        // The plain app context keeps its own configured source, and the test expects that to
        // offer no update either.
        assertFalse(UpdateChecker(app).check().isUpdateAvailable)
    }
}
