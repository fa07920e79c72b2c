/*
 * Checks PermissionViewModel and PermissionManagementDialog against a StandInAdbDaemon.
 * connectedViewModel pairs through AdbManager and sets up the daemon's requested and granted
 * permissions. It then plays network service discovery by calling the shadow NsdManager's
 * discovery and resolve listeners, so the view model connects to the daemon's port. Tests then
 * select the package, read permissionStatesFlow, and flip permissions with the dialog's switches
 * or grantPermission. They check the daemon's pm commands and its granted set. waitFor pumps the
 * main looper alongside real time for up to 60 s.
 */
package app.permission

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.AdbManager
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import com.selmelia.wearload.stubs.StandInAdbDaemon
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionViewModelTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val daemon = StandInAdbDaemon("482913", "com.example.wearload")
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pkg = "com.example.wearload"
    /**
     * Ten permissions in a fixed order. Index 1 is WRITE_SECURE_SETTINGS and index 9 is READ_LOGS,
     * the switch positions clicked later.
     */
    private val permissions = listOf(
        "REQUEST_INSTALL_PACKAGES", "WRITE_SECURE_SETTINGS", "WRITE_SETTINGS", "MANAGE_EXTERNAL_STORAGE",
        "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "SYSTEM_ALERT_WINDOW", "POST_NOTIFICATIONS", "PACKAGE_USAGE_STATS",
        "BATTERY_STATS", "READ_LOGS",
    ).map { "android.permission.$it" }

    @After
    fun tearDown() = daemon.close()

    /**
     * Returns quietly on timeout, so the assertion that follows reports what went wrong.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    // Pairs with the daemon, which holds WRITE_SECURE_SETTINGS for the package, and lets its connect service show up on
    // the network for a new view model.
    private fun connectedViewModel(): PermissionViewModel {
        AndroidKeyStoreProvider.register()
        // Pairs with a separate AdbManager before the view model exists.
        assertTrue(runBlocking { AdbManager(app).pair("127.0.0.1", daemon.pairingPort, "482913") })
        // The daemon reports this package as requesting all ten permissions.
        daemon.requested[pkg] = permissions
        daemon.granted.add("$pkg android.permission.WRITE_SECURE_SETTINGS")
        val viewModel = PermissionViewModel(app)
        // Runs the work posted by the constructor, so the discovery listener is registered before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo().apply { serviceName = "adb-watch"; serviceType = "_adb-tls-connect._tcp" }
        // single() fails unless exactly one listener watches this service type.
        nsd.getDiscoveryListeners("_adb-tls-connect._tcp")!!.single().onServiceFound(service)
        // Resolves the found service to loopback at the daemon's connect port.
        val resolved = NsdServiceInfo().apply { serviceName = "adb-watch"; host = InetAddress.getLoopbackAddress(); port = daemon.port }
        nsd.getResolveListeners(service)!!.single().onServiceResolved(resolved)
        waitFor { viewModel.isConnectedFlow.value }
        return viewModel
    }

    @Test
    fun dialogShowsTenPermissionsAndSwitchesGrantAndRevoke() {
        val viewModel = connectedViewModel()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { PermissionManagementDialog(viewModel) } }
        viewModel.selectPackage(pkg)
        waitFor { viewModel.permissionStatesFlow.value.isNotEmpty() }
        // All ten permissions are expected false except WRITE_SECURE_SETTINGS, the only one seeded
        // as granted.
        assertEquals(permissions.associateWith { it.endsWith("WRITE_SECURE_SETTINGS") }, viewModel.permissionStatesFlow.value)

        // The dialog's switches (rows in the view model's order) grant READ_LOGS and revoke WRITE_SECURE_SETTINGS.
        compose.onNodeWithText("Permissions: $pkg").assertExists()
        // The tenth switch is READ_LOGS, which is off, so clicking it grants. Scrolling first
        // brings rows below the fold into view.
        compose.onAllNodes(isToggleable())[9].performScrollTo().performClick()
        waitFor { viewModel.permissionStatesFlow.value["android.permission.READ_LOGS"] == true }
        // The second switch is WRITE_SECURE_SETTINGS, which is on, so clicking it revokes.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor { viewModel.permissionStatesFlow.value["android.permission.WRITE_SECURE_SETTINGS"] == false }
        assertEquals(true, viewModel.permissionStatesFlow.value["android.permission.READ_LOGS"])
        assertEquals(false, viewModel.permissionStatesFlow.value["android.permission.WRITE_SECURE_SETTINGS"])
        assertTrue(daemon.commands.contains("pm grant $pkg android.permission.READ_LOGS"))
        assertTrue(daemon.commands.contains("pm revoke $pkg android.permission.WRITE_SECURE_SETTINGS"))
    }

    @Test
    fun revokeTheSystemRefusesRaisesTheRejectionNotice() {
        val viewModel = connectedViewModel()
        val held = "$pkg android.permission.WRITE_SECURE_SETTINGS"
        viewModel.selectPackage(pkg)
        waitFor { viewModel.permissionStatesFlow.value.isNotEmpty() }

        // The switch passes the held permission's state, true, to revoke it; the system keeps it held.
        viewModel.grantPermission(pkg, "android.permission.WRITE_SECURE_SETTINGS", true)
        // Waits until the daemon has run the revoke and removed the permission.
        waitFor { "pm revoke $held" in daemon.commands && held !in daemon.granted }
        // Puts the permission back, so the next state read finds it still held.
        daemon.granted.add(held)
        waitFor { viewModel.pendingRequestFlow.value != null }
        // The pending request names the permission without its android.permission. prefix.
        assertEquals("WRITE_SECURE_SETTINGS", viewModel.pendingRequestFlow.value)
    }
}
