package app.lorvitia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import com.selmelia.wearload.stubs.StandInAdbDaemon
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdbManagerTest {
    private val daemon = StandInAdbDaemon("482913", "com.example.wearload")
    private lateinit var manager: AdbManager

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.register()
        manager = AdbManager(ApplicationProvider.getApplicationContext<Context>())
    }

    @After
    fun tearDown() {
        runBlocking { manager.disconnect() }
        daemon.close()
    }

    @Test
    fun pairsConnectsAndVerifiesWithEcho() = runBlocking {
        assertTrue(manager.pair("127.0.0.1", daemon.pairingPort, "482913"))
        assertTrue(manager.connect2("127.0.0.1", daemon.port))
        assertTrue(manager.verifyConnection())
        manager.shell("appops set com.example.wearload REQUEST_INSTALL_PACKAGES allow")
        assertEquals("REQUEST_INSTALL_PACKAGES: allow\n", manager.shell("appops get com.example.wearload REQUEST_INSTALL_PACKAGES"))
        assertTrue(manager.checkPermission("com.example.wearload"))
        assertEquals("echo success", daemon.commands.first())
    }
}
