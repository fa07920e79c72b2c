package com.selmelia.wearload

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.ConnectionState
import app.watch.api.NsdDiscoveryManager
import kotlinx.coroutines.runBlocking
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlin.math.abs

/**
 * Starts the phone app: with -Dconnect=<ip> connects to that address as "Enter IP" does, with
 * -Dclick=<label;label=text…> taps those controls or types into them (with -Dadb=<pairing port>:<port> the
 * stand-in ADB daemon's services, with -Dwatch=<host>:<port> the watch's server, are found on the network);
 * prints the screen's texts (and, after any of these, the watch's status, apps and the log), writes
 * target/phone-main.png, then stays up for -Dstay=<seconds> (0 when not given).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun phone() {
        prepareHost()
        // The screen's clock follows the wall clock, as on a phone (not skipping ahead whenever it waits)
        compose.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // One second of pumping lets the first frame and the start-up work run.
        pump(1)
        compose.waitForIdle()
        val app = ApplicationProvider.getApplicationContext<WearLoadApplication>()
        val ip = System.getProperty("connect")
        val found = System.getProperty("watch")
        if (ip != null || found != null) {
            // What the Enter IP dialog's Connect button calls, else the server found by NSD
            ip?.let { app.connectionManager.connectManually(it) }
            // Waits up to 30 s and then carries on without failing, printing whatever state was
            // reached.
            val until = System.currentTimeMillis() + 30000
            while (System.currentTimeMillis() < until && app.connectionManager.connectionStateFlow.value != ConnectionState.CONNECTED) pump(1)
            // Ten more seconds for what follows the connection to land before the screen is read.
            pump(10)
        }
        // Taps each control so labelled (text or description) in turn, or types into it for "label=text";
        // a document picker it opens gets -Dpick=<file>
        val clicks = System.getProperty("click")?.split(";").orEmpty()
        for (step in clicks) {
            // For "Name=abc" the label is "Name" and the typed text "abc"; a step without "=" is
            // all label.
            val label = step.substringBefore("=")
            // The control so labelled, else the switch on the same row as that label, once it shows (up to 60 s)
            val named = (hasText(label) or hasContentDescription(label)) and hasClickAction()
            val until = System.currentTimeMillis() + 60000
            // After 60 s it gives up waiting, and the lookup below then fails on the absent node.
            while (compose.onAllNodes(hasText(label) or named).fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < until) pump(1)
            val name = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().firstOrNull()
            // The switch is the toggleable sharing the label's parent whose vertical centre is
            // nearest the label's.
            val switch = name?.let { n ->
                compose.onAllNodes(isToggleable()).fetchSemanticsNodes().filter { it.parent?.id == n.parent?.id }
                    .minByOrNull { abs(it.boundsInRoot.center.y - n.boundsInRoot.center.y) }
            }
            // A clickable node carrying the label wins; the nearby switch is used only when there
            // is none.
            val control = if (compose.onAllNodes(named).fetchSemanticsNodes().isNotEmpty() || switch == null) compose.onAllNodes(named).onFirst()
                else compose.onNode(SemanticsMatcher("switch beside $label") { it.id == switch.id }).performScrollTo()
            if ("=" in step) control.performTextReplacement(step.substringAfter("=")) else control.performClick()
            pump(1)
            scenario.onActivity { activity ->
                shadowOf(activity).nextStartedActivityForResult?.let {
                    // An activity started for no result (a file opened through the chooser) is printed
                    if (it.requestCode < 0) println("started: ${it.intent} " + (it.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: ""))
                    else shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(System.getProperty("pick")))))
                }
            }
            pump(10)
            println("after $step:")
            show()
        }
        if (clicks.isEmpty()) show()
        // Connection status, apps and log are printed only after a connection attempt or a click.
        if (ip != null || found != null || clicks.isNotEmpty()) {
            // The watch's status and app list as the phone holds them
            println("connection: ${app.connectionManager.connectionStateFlow.value} ${app.connectionManager.connectedAddressFlow.value}")
            println("watch client: ${app.syncController.companionInfoFlow.value}")
            println("watch apps: " + runBlocking { app.serverRepository.getAllApps() }.joinToString { "${it.label} (${it.packageName} ${it.versionName})" })
            println("log: " + app.logViewModel.logs.value.joinToString(" | ") { it.message })
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The qualifiers give a 411×891 dp screen at xxhdpi (3 px per dp), so about 1233×2673
            // px.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and target/ must already exist or
            // opening the stream throws.
            File("target/phone-main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Without -Dstay this is pump(0), which returns at once.
        pump((System.getProperty("stay") ?: "0").toLong())
    }

    /** Prints the texts on screen, with each switch's or box's state as [On] or [Off], and a shown dialog. */
    private fun show() {
        // The unmerged tree lists texts inside merged rows one by one, not as one joined node.
        val shown = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)
        val texts = compose.onAllNodes(shown, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.ToggleableState) { null }?.let { "[$it]" })
        }
        println("screen: " + texts.joinToString(" | "))
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("dialog: ${shadowOf(it).title} | ${shadowOf(it).message}") }
    }

    private fun pump(seconds: Long) {
        // Each pass moves the compose clock, the looper and real time by 100 ms each, so the
        // screen keeps pace with the wall clock; pump(10) is about 100 passes.
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // Runs every pass because listeners can register at any moment, e.g. when a screen
            // starts discovery.
            announce()
        }
    }

    /**
     * Listeners already served; add() is false for a seen one, so each listener is called once
     * only.
     */
    private val told = mutableSetOf<Any>()

    /**
     * With -Dadb=<pairing port>:<port>, the watch's wireless debugging services, with -Dwatch=<host>:<port> its
     * server, as the network announces them.
     */
    private fun announce() {
        val adb = System.getProperty("adb")?.split(":")
        val loopback = InetAddress.getLoopbackAddress()
        // For -Dadb=5000:5001, pairing is announced on 5000 and connect on 5001. Ports stay
        // strings until the resolve below.
        val services = listOfNotNull(adb?.let { Triple("_adb-tls-pairing._tcp", loopback, it[0]) }, adb?.let { Triple("_adb-tls-connect._tcp", loopback, it[1]) },
            System.getProperty("watch")?.split(":")?.let { Triple(NsdDiscoveryManager.SERVICE_TYPE, InetAddress.getByName(it[0]), it[1]) })
        val nsd = shadowOf(ApplicationProvider.getApplicationContext<WearLoadApplication>().getSystemService(NsdManager::class.java))
        for ((type, address, port) in services) {
            val service = NsdServiceInfo().apply { serviceName = "adb-watch"; serviceType = type }
            nsd.getDiscoveryListeners(type).orEmpty().filter { told.add(it) }.forEach { it.onServiceFound(service) }
            nsd.getResolveListeners(service).orEmpty().filter { told.add(it) }.forEach {
                it.onServiceResolved(NsdServiceInfo().apply { serviceName = "adb-watch"; serviceType = type; host = address; this.port = port.toInt() })
            }
        }
    }

    companion object {
        /** What a phone has and the host lacks: the keystore and a shared storage that holds Downloads. */
        fun prepareHost() {
            AndroidKeyStoreProvider.register()
            // The external storage root is made the parent of Downloads, so Downloads lies inside
            // shared storage.
            ShadowEnvironment.addExternalDir("emulated")
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        }
    }
}
