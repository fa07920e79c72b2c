package com.selmelia.wearload

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.server.ServerService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.time.Duration

/**
 * Starts the watch app: prints each page's texts, writes target/watch-page-N.png, then stays up
 * for -Dstay=<seconds> (0 when not given), confirming each install as its user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun watch() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        startServer()
        for (page in 0..2) {
            if (page > 0) compose.onRoot().performTouchInput { swipeLeft() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { text -> text.text } }
            println("page $page: " + texts.joinToString(" | "))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/watch-page-$page.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        val until = System.currentTimeMillis() + (System.getProperty("stay") ?: "0").toLong() * 1000
        val installed = mutableSetOf<Int>()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            finishInstalls(installed)
        }
    }

    /** As the system does once the user confirms: each committed install session reports success to its receiver. */
    private fun finishInstalls(installed: MutableSet<Int>) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val sessions = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(app.packageManager.packageInstaller), "sessions")
        for ((id, session) in sessions.toMap()) {
            val receiver = ReflectionHelpers.getField<IntentSender?>(Shadow.extract(session), "statusReceiver")
            if (receiver != null && installed.add(id)) {
                println("install session $id committed")
                receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            }
        }
    }

    /**
     * Starts the HTTP server (port 8080, all interfaces) as the start button does, with the host's
     * network shown as Wi-Fi carrying the host's site-local address, else the emulator's 10.0.2.15
     * (only shown; clients reach the server on 127.0.0.1).
     */
    private fun startServer() {
        val connectivity = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        val address = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress } ?: InetAddress.getByName("10.0.2.15")
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(address, 24)) })
        Robolectric.buildService(ServerService::class.java, Intent("com.selmelia.wearload.START_SERVER")).create().startCommand(0, 1)
    }
}
