package app.lorvitia

import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.models.AdbSetupStep
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import com.selmelia.wearload.stubs.StandInAdbDaemon
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdbViewModelTest {
    private val daemon = StandInAdbDaemon("482913", "com.example.wearload")
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var viewModel: AdbViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.register()
        viewModel = AdbViewModel(app)
        viewModel.showPairingScan()
        viewModel.setIp("127.0.0.1")
        viewModel.setPort(daemon.pairingPort.toString())
    }

    @After
    fun tearDown() = daemon.close()

    // Runs the main looper, its clock keeping pace with real time, until the view model's work is done.
    private fun settle() {
        // Gives up after two minutes. Being a do-while, the loop runs at least once, so an action
        // whose busy flag is not yet set still gets one round.
        val deadline = System.currentTimeMillis() + 120_000
        do {
            // Moves the looper's clock on by 50 ms and runs due tasks. The real sleep lets
            // background threads advance by about the same time, so timeouts on either clock stay
            // in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        } while (viewModel.busy.value && System.currentTimeMillis() < deadline)
    }

    @Test
    fun wrongPairingCodeShowsPairingFailed() {
        viewModel.setCode("000000")
        viewModel.pair()
        settle()
        // A failed pairing stays on the pairing step and shows PAIRING_FAILED.
        assertEquals(app.getString(StringResIds.PAIRING_FAILED), viewModel.error.value)
        assertEquals(AdbSetupStep.PAIRING_SCAN, viewModel.step.value)
    }

    @Test
    fun pairingThenConnectingReachesInstallStep() {
        viewModel.setCode("482913")
        viewModel.pair()
        settle()
        assertEquals(AdbSetupStep.CONNECTION, viewModel.step.value)
        // After pairing the port field is emptied, so the connect port has to be entered again.
        assertEquals("", viewModel.port.value)
        viewModel.setPort(daemon.port.toString())
        viewModel.connect()
        settle()
        assertEquals(app.getString(StringResIds.CONNECTION_ESTABLISHED), viewModel.error.value)
        assertEquals(AdbSetupStep.INSTALL_AND_GRANT, viewModel.step.value)
        // Connecting sends the echo check and no other command.
        assertEquals(listOf("echo success"), daemon.commands)
    }

    /**
     * Brings the wizard to INSTALL_AND_GRANT with the right code. Tests that install call this
     * first.
     */
    private fun connect() {
        viewModel.setCode("482913")
        viewModel.pair()
        settle()
        viewModel.setPort(daemon.port.toString())
        viewModel.connect()
        settle()
    }

    @Test
    fun installStreamsTheAssetAndGrantsUpToFinished() {
        connect()
        viewModel.installAsset("wear-release.apk", "com.example.wearload")
        settle()
        assertEquals(AdbSetupStep.FINISHED, viewModel.step.value)
        // The bytes the daemon stored must equal the whole asset, so nothing was lost while
        // streaming it.
        val asset = app.assets.open("wear-release.apk").use { it.readBytes() }
        assertArrayEquals(asset, daemon.installed["com.example.wearload"])
        // Reaching FINISHED also needs the appops setting and the WRITE_SECURE_SETTINGS grant.
        assertTrue(daemon.commands.contains("appops set com.example.wearload REQUEST_INSTALL_PACKAGES allow"))
        assertTrue(daemon.commands.contains("pm grant com.example.wearload android.permission.WRITE_SECURE_SETTINGS"))
    }

    @Test
    fun wrongCodeThenRightCodeInstallsToFinished() {
        // A failed pairing first shows that it does not block the correct pairing inside
        // connect().
        viewModel.setCode("111111")
        viewModel.pair()
        settle()
        connect()
        viewModel.installAsset("wear-release.apk", "com.example.wearload")
        settle()
        assertEquals(AdbSetupStep.FINISHED, viewModel.step.value)
        // pm's "Success" comes just before the stream's close and is read: one install, no retry
        assertEquals(1, daemon.commands.count { it.startsWith("pm install -S") })
    }

    @Test
    fun installClosedMidStreamIsRetriedThenReported() {
        connect()
        // Makes the daemon close each install stream before it ends.
        daemon.breakInstalls = true
        viewModel.installAsset("wear-release.apk", "com.example.wearload")
        settle()
        // After every retry fails, the wizard stays on the install step instead of reaching
        // FINISHED.
        assertEquals(AdbSetupStep.INSTALL_AND_GRANT, viewModel.step.value)
        // Formatting INSTALL_FAILED_FINAL with an empty argument yields its fixed leading text;
        // the real message carries detail after it.
        assertTrue(viewModel.error.value!!.startsWith(app.getString(StringResIds.INSTALL_FAILED_FINAL, "")))
        // three attempts of the wizard, each with the connection's two retries
        assertEquals(9, daemon.commands.count { it.startsWith("pm install -S") })
    }
}

