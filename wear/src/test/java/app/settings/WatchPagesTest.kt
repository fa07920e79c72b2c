/*
 * Drives the watch UI under Robolectric on a round 227dp screen and checks its pages through their
 * texts and content descriptions. The tests check the connected phone's name on the status page
 * and the server page's QR and URL toggle. They also check the Wi-Fi steps that come before
 * starting the server, and the hidden tweaks screen. Broadcasts, a fake network state and a fake
 * window manager stand in for the system. The tests then check the service intents, activity
 * intents, preferences and Settings values that the UI produces. Each step is followed by idle, so
 * that coroutines, the main looper and the Compose clock all move forward before the next check.
 */
package app.settings

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.LoopbackNode
import com.google.android.gms.wearable.Wearable
import com.selmelia.wearload.MainActivity
import com.selmelia.wearload.SystemTweaksManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchPagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Work on real background threads needs wall-clock time, so waits longer than a second also
     * sleep. For example, idle(3) advances the Compose clock by 3000 ms, sleeps 3 s, runs the main
     * looper for 3 s of virtual time, and then waits for Compose to be idle.
     */
    private fun idle(seconds: Long) {
        compose.mainClock.advanceTimeBy(seconds * 1000)
        if (seconds > 1) Thread.sleep(seconds * 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    private fun openServerPage() {
        ActivityScenario.launch(MainActivity::class.java)
        idle(1)
        // Two left swipes from the first page lead to the server page.
        repeat(2) { compose.onRoot().performTouchInput { swipeLeft() } }
        idle(1)
    }

    /**
     * Takes the next service intent that the app started. Each call consumes one intent.
     */
    private fun nextServiceAction() = shadowOf(app).nextStartedService.action

    @Test
    fun statusPageNamesTheConnectedPhone() {
        Wearable.getNodeClient(app) // the watch's own node first: the phone joins on its port
        val phone = LoopbackNode(app, "Pixel 8")
        ActivityScenario.launch(MainActivity::class.java)
        idle(1)
        compose.onRoot().performTouchInput { swipeLeft() }
        // The phone's name shows up only after the node list is refreshed, so the test polls five
        // times at 3 s each, up to 15 s. The assertion below fails if the name never appears.
        for (attempt in 1..5) {
            idle(3)
            if (compose.onAllNodesWithText("Pixel 8").fetchSemanticsNodes().isNotEmpty()) break
        }
        compose.onNodeWithText("Pixel 8").assertExists()
        phone.close()
    }

    @Test
    fun runningServerShowsItsQrCodeAndUrlByTurns() {
        openServerPage()
        // The broadcast tells the page that the server runs at this IP, which puts it into its
        // running state.
        app.sendBroadcast(Intent("com.selmelia.wearload.SERVER_STATUS").setPackage(app.packageName).putExtra("server_ip", "192.168.1.5"))
        idle(1)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("QR-код адреса сервера").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the QR code switches the view to the URL text, where the stop button is also
        // found.
        compose.onNodeWithContentDescription("QR-код адреса сервера").performClick()
        compose.onNodeWithContentDescription("Остановить").performClick()
        assertEquals("com.selmelia.wearload.STOP_SERVER", nextServiceAction())
        // The URL is the broadcast IP plus port 8080. Tapping it switches the view back to the QR
        // code.
        compose.onNodeWithText("http://192.168.1.5:8080", useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("QR-код адреса сервера").assertExists()

        // After the stopped broadcast, the running view, and with it the URL, is gone.
        app.sendBroadcast(Intent("com.selmelia.wearload.SERVER_STOPPED").setPackage(app.packageName))
        idle(1)
        compose.onNodeWithText("http://192.168.1.5:8080").assertDoesNotExist()
    }

    @Test
    fun stoppedServerOffersTheStepTheWifiStateNeeds() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With Wi-Fi off, the page offers to switch it on, and the tap really does enable it.
        wifi.isWifiEnabled = false
        openServerPage()
        compose.onNodeWithContentDescription("Включить Wi-Fi").performClick()
        assertTrue(wifi.isWifiEnabled)

        idle(3)
        // When Wi-Fi is on but no Wi-Fi network is active, the next step opens the system Wi-Fi
        // settings.
        compose.onNodeWithContentDescription("Подключить Wi-Fi").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Marking the active network as Wi-Fi is what lets the page offer the start button.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        idle(3)
        compose.onNodeWithContentDescription("Запустить сервер").performClick()
        assertEquals("com.selmelia.wearload.START_SERVER", nextServiceAction())
    }

    @Test
    fun sevenTapsUnlockTheTweaksWhoseDensityAndRotationGoThroughSystemSettings() {
        // The tweaks write Settings.Secure, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // The tweaks screen starts from this forced density, which is why "300" is expected below.
        Settings.Secure.putString(app.contentResolver, "display_density_forced", "300")
        val windowManager = FakeWindowManager()
        SystemTweaksManager.iWindowManager = windowManager
        // The tweak code calls the density setter by reflection, so it is given the fake class's
        // method.
        SystemTweaksManager.setDensityMethod = FakeWindowManager::class.java.methods.first { it.name == "setForcedDisplayDensityForUser" }
        ActivityScenario.launch(MainActivity::class.java)
        idle(1)
        val list = compose.onAllNodes(hasScrollToNodeAction()).onLast()
        list.performScrollToNode(hasText("WearLoad"))
        // Seven taps on the app name unlock the tweaks, and the unlock is stored in the
        // "wear_settings" preferences.
        repeat(7) { compose.onNodeWithText("WearLoad").performClick() }
        assertTrue(app.getSharedPreferences("wear_settings", Context.MODE_PRIVATE).getBoolean("tweaks_unlocked", false))

        list.performScrollToNode(hasText("Твики"))
        compose.onNodeWithText("Твики").performClick()
        idle(1)
        compose.onNodeWithText("300").assertExists()
        compose.onNodeWithContentDescription("Test").performClick()
        // One tap on Increase moves the density from 300 to 320.
        compose.onNodeWithContentDescription("Increase").performClick()
        compose.onNodeWithText("320").assertExists()
        idle(2)
        // After the test tap, the fake window manager receives 320 within 2 s.
        assertEquals(320, windowManager.forcedDensity)
        compose.onNodeWithContentDescription("Confirm").performClick()
        idle(1)
        // Confirm stores the new value in Settings.Secure as the string "320".
        assertEquals("320", Settings.Secure.getString(app.contentResolver, "display_density_forced"))

        compose.onNodeWithText("ORIENTATION").performClick()
        // The write runs on Dispatchers.IO, a real thread: wait for it, up to 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        // -1 stands for "not yet written", so the loop keeps polling until USER_ROTATION becomes 1
        // or 10 s have passed.
        while (Settings.System.getInt(app.contentResolver, Settings.System.USER_ROTATION, -1) != 1 && System.currentTimeMillis() < deadline) {
            idle(1)
            Thread.sleep(50)
        }
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.USER_ROTATION))
    }
}

/** Stands in for the system window manager, which the JVM does not have. */
class FakeWindowManager {
    /**
     * Stays 0 until the density setter is called.
     */
    var forcedDensity = 0

    /**
     * Returns 320 for any display ID.
     */
    fun getInitialDisplayDensity(displayId: Int) = 320

    /**
     * Only records the density. The display and user IDs are ignored.
     */
    fun setForcedDisplayDensityForUser(displayId: Int, density: Int, userId: Int) {
        forcedDensity = density
    }
}
