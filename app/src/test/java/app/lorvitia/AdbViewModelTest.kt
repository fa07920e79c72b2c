package app.lorvitia

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.models.AdbSetupStep
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import com.selmelia.wearload.stubs.StandInAdbDaemon
import org.junit.After
import org.junit.Assert.assertEquals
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

    // Runs the main looper until the view model's work is done.
    private fun settle() {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (viewModel.busy.value && System.currentTimeMillis() < deadline)
    }

    @Test
    fun wrongPairingCodeShowsPairingFailed() {
        viewModel.setCode("000000")
        viewModel.retryConnect()
        settle()
        assertEquals(app.getString(StringResIds.PAIRING_FAILED), viewModel.error.value)
        assertEquals(AdbSetupStep.PAIRING_SCAN, viewModel.step.value)
    }

    @Test
    fun pairingThenConnectingReachesInstallStep() {
        viewModel.setCode("482913")
        viewModel.retryConnect()
        settle()
        assertEquals(AdbSetupStep.CONNECTION, viewModel.step.value)
        assertEquals("", viewModel.port.value)
        viewModel.setPort(daemon.port.toString())
        viewModel.startInstall()
        settle()
        assertEquals(app.getString(StringResIds.CONNECTION_ESTABLISHED), viewModel.error.value)
        assertEquals(AdbSetupStep.INSTALL_AND_GRANT, viewModel.step.value)
        assertEquals(listOf("echo success"), daemon.commands)
    }
}
