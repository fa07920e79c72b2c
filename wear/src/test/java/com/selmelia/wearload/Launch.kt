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
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.settings.FakeWindowManager
import com.selmelia.wearload.server.ServerService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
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
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Starts the watch app: prints each page's texts, writes target/watch-page-N.png, with
 * -Dclick=<label;label…> taps those controls, then stays up for -Dstay=<seconds> (0 when not given),
 * playing the watch's system and its user: each install and uninstall asks for and gets the user's confirmation.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi", shadows = [RecordingSession::class])
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun watch() {
        // -Dgrant=<permission,…>: what the phone's ADB setup grants the watch client (pm grant)
        System.getProperty("grant")?.let { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(*it.split(",").toTypedArray()) }
        // The watch's window manager, which this host lacks (the hidden-API bypass can't start on a JVM)
        SystemTweaksManager.iWindowManager = FakeWindowManager()
        SystemTweaksManager.setDensityMethod = FakeWindowManager::class.java.methods.first { it.name == "setForcedDisplayDensityForUser" }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The server starts before the pages are drawn, so the server page is captured in its
        // running state.
        startServer()
        for (page in 0..2) {
            turnTo(page)
            show(page)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The screenshot is as large as the decor view, 227 dp at xhdpi.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/watch-page-$page.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // Taps each control so labelled (text or description) in turn, on the page that holds it (up to 30 s)
        for (label in System.getProperty("click")?.split(";").orEmpty()) {
            val named = (hasText(label) or hasContentDescription(label)) and hasClickAction()
            val until = System.currentTimeMillis() + 30000
            // Tries the page already shown first, then pages 0–2, pumping 1 s between rounds.
            // After 30 s the click below fails for lack of a node.
            while ((listOf(shown) + (0..2)).none { turnTo(it); holds(named) } && System.currentTimeMillis() < until) pump(1)
            // Controls outside a scrollable container cannot be scrolled to, so that failure is
            // ignored.
            compose.onAllNodes(named).onFirst().apply { runCatching { performScrollTo() } }.performClick()
            pump(5)
            print("after $label: ")
            show(shown)
        }
        pump((System.getProperty("stay") ?: "0").toLong())
    }

    private var shown = 0

    /** Swipes to the page. */
    private fun turnTo(page: Int) {
        // shown counts swipes and assumes each swipe turns exactly one page; it is never read back
        // from the pager.
        while (shown != page) {
            compose.onRoot().performTouchInput { if (shown < page) swipeLeft() else swipeRight() }
            shown += if (shown < page) 1 else -1
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
    }

    /** Whether the page shown holds the control, scrolling its list (inside the pager) to it. */
    private fun holds(control: SemanticsMatcher): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // The pager is itself scrollable, so a page list exists only when there is more than one,
        // and it is the last.
        if (lists.fetchSemanticsNodes().size > 1) runCatching { lists.onLast().performScrollToNode(control) }
        return compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty()
    }

    private fun show(page: Int) {
        // The unmerged tree lists every text separately rather than merged per clickable.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { text -> text.text } }
        println("page $page: " + texts.joinToString(" | "))
    }

    /**
     * This runs in real time in 100 ms steps, so background threads progress and the system is
     * played after each step.
     */
    private fun pump(seconds: Long) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            playSystem()
        }
    }

    /**
     * Identity, not equality, so each session or uninstall record gets its confirmation request
     * exactly once.
     */
    private val asked = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    /**
     * As the watch's system does for an app that may not install silently: each committed install session and each
     * uninstall asks the user (STATUS_PENDING_USER_ACTION with the confirmation intent, which the app starts); once the
     * confirmation is started, the user confirms: the package is installed from the session's APKs, or removed, and
     * the status receiver gets STATUS_SUCCESS.
     */
    private fun playSystem() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val installer = shadowOf(app.packageManager.packageInstaller)
        // Robolectric's private session map; toMap() below iterates a copy, since the app may open
        // sessions meanwhile.
        val sessions = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(installer, "sessions")
        fun status(receiver: IntentSender, status: Int, confirm: Intent? = null) =
            receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        for ((id, session) in sessions.toMap()) {
            val recording = Shadow.extract<RecordingSession>(session)
            // Only committed sessions are asked; the user's confirmation follows when the app
            // starts the intent.
            if (recording in RecordingSession.committed && asked.add(recording)) {
                status(ReflectionHelpers.getField(recording, "statusReceiver"), PackageInstaller.STATUS_PENDING_USER_ACTION,
                    Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
            }
        }
        for ((name, uninstall) in ReflectionHelpers.getField<Map<String, Any>>(installer, "uninstalledPackages").toMap()) {
            if (asked.add(uninstall)) status(installer.getLastUninstalledStatusReceiver(name), PackageInstaller.STATUS_PENDING_USER_ACTION,
                Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", name, null)))
        }
        // The server service runs each start it is given (report, start, stop), as the system does
        while (true) {
            // Every started-service intent is taken off the queue; those for other services are
            // dropped.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != ServerService::class.java.name) continue
            // One controller is reused, so the service is created only once and later intents go
            // to startCommand.
            val service = (server ?: Robolectric.buildService(ServerService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
            // After stopSelf, the service is destroyed and the next start creates a new one.
            server = if (shadowOf(service.get()).isStoppedBySelf) null.also { service.destroy() } else service
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            // -1 when absent, which matches no session.
            val id = started.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            val recording = sessions[id]?.let { Shadow.extract<RecordingSession>(it) }
            val name = started.data?.schemeSpecificPart
            // confirmed keeps a second start of the same confirmation from installing twice.
            if (started.action == PackageInstaller.ACTION_CONFIRM_INSTALL && recording != null && confirmed.add(recording)) {
                val dir = File(app.dataDir.parentFile, "app/session-$id").apply { mkdirs() }
                val files = recording.parts.map { (part, bytes) -> File(dir, part).apply { writeBytes(bytes.toByteArray()) } }
                // base.apk is preferred, otherwise the first part written. A session with no parts
                // makes first() throw.
                val base = files.firstOrNull { it.name == "base.apk" } ?: files.first()
                val receiver = ReflectionHelpers.getField<IntentSender>(recording, "statusReceiver")
                // getPackageArchiveInfo returns null when the bytes are no APK; the app then gets
                // STATUS_FAILURE_INVALID.
                val info = app.packageManager.getPackageArchiveInfo(base.path, 0)
                if (info == null) {
                    println("not an APK: ${base.name}")
                    status(receiver, PackageInstaller.STATUS_FAILURE_INVALID)
                    continue
                }
                // All other parts become splits of the installed package.
                info.applicationInfo!!.apply { sourceDir = base.path; publicSourceDir = base.path; splitSourceDirs = (files - base).map { it.path }.toTypedArray() }
                info.firstInstallTime = System.currentTimeMillis()
                info.lastUpdateTime = info.firstInstallTime
                shadowOf(app.packageManager).installPackage(info)
                println("installed ${info.packageName} ${info.versionName} from ${files.map { it.name }}")
                status(receiver, PackageInstaller.STATUS_SUCCESS)
            } else if (started.action == Intent.ACTION_UNINSTALL_PACKAGE && runCatching { app.packageManager.getPackageInfo(name!!, 0) }.isSuccess) {
                shadowOf(app.packageManager).deletePackage(name)
                println("uninstalled $name")
                status(installer.getLastUninstalledStatusReceiver(name), PackageInstaller.STATUS_SUCCESS)
            } else println("started: $started")
        }
    }

    private val confirmed = mutableSetOf<RecordingSession>()
    private var server: ServiceController<ServerService>? = null

    /**
     * Starts the HTTP server (port 8080, all interfaces) as the start button does, with the host's
     * network shown as Wi-Fi carrying the host's site-local address, else the emulator's 10.0.2.15
     * (the address the watch reports to the phone: README).
     */
    private fun startServer() {
        val connectivity = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        val address = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress } ?: InetAddress.getByName("10.0.2.15")
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(address, 24)) })
        // A START_SERVER intent, as the start button sends; the controller is kept for playSystem.
        server = Robolectric.buildService(ServerService::class.java, Intent("com.selmelia.wearload.START_SERVER")).create().startCommand(0, 1)
    }
}
