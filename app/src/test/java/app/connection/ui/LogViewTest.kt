/*
 * Robolectric UI test of LogView driven by a real LogViewModel. It seeds two entries and launches
 * a bare ComponentActivity showing the view. It then checks that both entries render, that Copy
 * log puts them on the clipboard under the expected label, and that Clear log then Collapse shows
 * the empty-state text. The expected label and empty-state strings are Russian, so changing those
 * resources breaks the test.
 */
package app.connection.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.LogViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogViewTest {
    /**
     * The empty rule starts no activity itself; the test launches one and sets its content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsEntriesCopiesAndClears() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // resolve and launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        val logs = LogViewModel()
        logs.addLog("first entry")
        logs.addLog("second entry")
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { LogView(logs) } }

        compose.onNodeWithText("first entry", substring = true).assertExists()
        compose.onNodeWithText("second entry", substring = true).assertExists()

        compose.onNodeWithContentDescription("Copy log").performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Журнал WearLoad", clip.description.label)
        // Two entries must give exactly two lines, so the copied text may carry neither a header
        // line nor a trailing newline.
        assertEquals(2, clip.getItemAt(0).text.lines().size)

        compose.onNodeWithContentDescription("Clear log").performClick()
        compose.onNodeWithText("first entry", substring = true).assertDoesNotExist()
        compose.onNodeWithContentDescription("Collapse").performClick()
        compose.onNodeWithText("Записей в журнале нет").assertExists()
    }
}
