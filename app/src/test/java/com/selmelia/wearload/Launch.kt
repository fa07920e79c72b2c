package com.selmelia.wearload

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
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
 * Starts the phone app: with -Dconnect=<ip> types that address into "Enter IP" and waits for the
 * connection, prints the main screen's texts, writes target/phone-main.png, then stays up for
 * -Dstay=<seconds> (0 when not given).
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
        System.getProperty("connect")?.let { ip ->
            compose.onNodeWithText("Enter IP").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement(ip)
            compose.onNodeWithText("Подключить").performClick()
            val until = System.currentTimeMillis() + 15000
            while (System.currentTimeMillis() < until && compose.onAllNodesWithText("CONNECTED", substring = true).fetchSemanticsNodes().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(200)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            compose.waitForIdle()
        }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { text -> text.text } }
        println("main: " + texts.joinToString(" | "))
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
