package com.selmelia.wearload

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.ConnectionState
import kotlinx.coroutines.runBlocking
import com.selmelia.wearload.stubs.AndroidKeyStoreProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the phone app: prints the main screen's texts (or, with -Dconnect=<ip>, connects to that
 * address as "Enter IP" does and prints the watch's status, apps and the log), writes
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
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        val ip = System.getProperty("connect")
        if (ip == null) {
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { text -> text.text } }
            println("main: " + texts.joinToString(" | "))
        } else {
            // What the Enter IP dialog's Connect button calls; then the watch's status and app list as the phone holds them
            val app = ApplicationProvider.getApplicationContext<WearLoadApplication>()
            app.connectionManager.connectManually(ip)
            val until = System.currentTimeMillis() + 30000
            while (System.currentTimeMillis() < until && app.connectionManager.connectionStateFlow.value != ConnectionState.CONNECTED) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(200)
            }
            repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(200) }
            println("connection: ${app.connectionManager.connectionStateFlow.value} ${app.connectionManager.connectedAddressFlow.value}")
            println("watch apps: " + runBlocking { app.serverRepository.getAllApps() }.joinToString { "${it.label} (${it.packageName} ${it.versionName})" })
            println("log: " + app.settings.logs.value.joinToString(" | ") { it.message })
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/phone-main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val until = System.currentTimeMillis() + (System.getProperty("stay") ?: "0").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    companion object {
        /** What a phone has and the host lacks: the keystore and a shared-storage directory. */
        fun prepareHost() {
            AndroidKeyStoreProvider.register()
            ShadowEnvironment.addExternalDir("emulated")
        }
    }
}
