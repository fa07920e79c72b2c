/*
 * Works the navigation drawer of the running MainActivity: hiding the log panel with its switch,
 * and saving the watch client APK to a document the user picks. openDrawerSection prepares the
 * host, launches the activity, opens the menu and taps a section title, returning the scenario so
 * a test can answer an activity started for a result.
 */
package com.selmelia.wearload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.SettingsStore

/** The drawer's Interface options and the client APK's save, as the user works them in the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsDrawerTest {
    private val app = ApplicationProvider.getApplicationContext<WearLoadApplication>()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun openDrawerSection(title: String): ActivityScenario<MainActivity> {
        Launch.prepareHost()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText(title).performClick()
        return scenario
    }

    @Test
    fun logPanelSwitchHidesTheLogPanel() {
        openDrawerSection("Интерфейс")
        // The log panel shows by default, recognised by its "Clear log" button.
        compose.onNodeWithContentDescription("Clear log").assertExists()
        // the section's first switch stands next to "Показывать журнал"
        compose.onNodeWithText("Показывать журнал").assertExists()
        // The switch is found as a toggleable node sharing a parent with the label text; the first
        // such node is clicked.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Показывать журнал")))[0].performClick()
        compose.onNodeWithContentDescription("Clear log").assertDoesNotExist()
        // SettingsStore keeps the hidden state, so it is set visible again.
        SettingsStore.setLogVisible(true)
    }

    @Test
    fun saveApkWritesTheWatchClientToTheChosenDocument() {
        // The save opens an ACTION_CREATE_DOCUMENT request, answered with a file URI in the cache
        // directory.
        val scenario = openDrawerSection("Клиент на часах")
        compose.onNodeWithText("Сохранить APK клиента").performClick()
        val saved = File(app.cacheDir, "client.apk")
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        }
        // The saved file must equal the bundled wear-release.apk asset byte for byte.
        assertArrayEquals(app.assets.open("wear-release.apk").readBytes(), saved.readBytes())
    }
}
