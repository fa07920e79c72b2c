/*
 * Checks the main screen's search over watch apps held in the server repository and phone files
 * held in the file manager database. Each test stores rows first, launches MainActivity, types a
 * query and then polls the screen with showing until the expected texts are present and the
 * excluded one is absent. The first test also works the two checkboxes that leave the watch side
 * or the phone side out; the second taps a file row and inspects the chooser it starts.
 */
package com.selmelia.wearload

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.filemanager.database.AppFileInfo
import com.selmelia.wearload.filemanager.database.FileManagerDatabase
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's search over the watch's apps and the phone's files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Polls until every text in shown is on screen and hidden is not, idling the main looper 100
     * ms per round; after 20 s it fails and lists the texts then on screen.
     */
    private fun showing(vararg shown: String, hidden: String) {
        val end = System.currentTimeMillis() + 20_000
        while (!(shown.all { visible(it) } && !visible(hidden))) {
            check(System.currentTimeMillis() < end) { "search never showed ${shown.toList()} without $hidden: " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * onAllNodesWithText matches whole texts by default, so visible("Weather") is false for a node
     * reading "Weather Face".
     */
    private fun visible(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun queryFindsWatchAppsAndPhoneFilesAndEachCheckboxLeavesItsSideOut() {
        Launch.prepareHost()
        val app = ApplicationProvider.getApplicationContext<WearLoadApplication>()
        runBlocking {
            // Two watch apps and one phone file; only "Weather" and "Weather Face" should match
            // the lowercase query "weather", and "Clock" should not.
            app.serverRepository.saveAppInfo("com.example.weather", "Weather", "1.0", 1L, null, 1L)
            app.serverRepository.saveAppInfo("com.example.clock", "Clock", "1.0", 1L, null, 1L)
            FileManagerDatabase.getInstance(app).fileManagerDao().insert(
                AppFileInfo("/sdcard/Download/face.apk", "Weather Face", "com.example.face", "1.0", 33, "APK", 1000L, 1L, null, false))
        }
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNode(hasSetTextAction()).performTextInput("weather")
        showing("Weather", "Weather Face", hidden = "Clock")

        // The first toggleable node is taken as the watch side's box and the second as the phone
        // side's, in screen order.
        val (watchBox, phoneBox) = compose.onAllNodes(isToggleable()).let { it[0] to it[1] }
        // Unchecking the watch box leaves the watch app out and keeps the phone file.
        watchBox.performClick()
        showing("Weather Face", hidden = "Weather")
        // The watch box is checked again before the phone box is unchecked, so only the watch app
        // remains.
        watchBox.performClick()
        phoneBox.performClick()
        showing("Weather", hidden = "Weather Face")
    }

    @Test
    fun tapOnAFileRowOpensTheFileInAnotherApp() {
        Launch.prepareHost()
        val app = ApplicationProvider.getApplicationContext<WearLoadApplication>()
        // A path in the Downloads folder of the storage prepareHost set up, under which the
        // FileProvider can name it.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "moon.apk")
        runBlocking {
            FileManagerDatabase.getInstance(app).fileManagerDao().insert(
                AppFileInfo(file.path, "Moon Face", "com.example.moon", "1.0", 33, "APK", 1000L, 1L, null, false))
        }
        // Robolectric installs no provider of the manifest by itself
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("${app.packageName}.provider", PackageManager.GET_META_DATA)!!)
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNode(hasSetTextAction()).performTextInput("moon")
        showing("Moon Face", hidden = "Weather Face")
        compose.onNodeWithText("Moon Face").performClick()

        // The app starts a chooser; the intent it wraps in EXTRA_INTENT is the one that views the
        // file.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is handed over as the provider's content URI, not as a file path.
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.provider", file), view.data)
    }
}
