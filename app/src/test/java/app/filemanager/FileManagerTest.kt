/*
 * Runs the file manager's scan of the public Downloads folder on Robolectric. TestApks builds real
 * packages there, and a FileManagerViewModel's smart scan finds them, stores one row per package
 * in the FileManagerDatabase and lists them. Rows are dropped again when their file disappears or
 * deleteFile is called. Scans finish asynchronously, so awaitFiles pumps the main looper while
 * polling the view model's files flow, and storedPackages reads the current rows straight from the
 * dao. Both view models in a test use the same dao, so the second scan starts from the rows the
 * first one stored.
 */
package app.filemanager

import android.app.Application
import android.content.ComponentName
import android.os.Environment
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.connection.ui.FileListItem
import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds
import app.lorvitia.TestApks
import com.selmelia.wearload.filemanager.database.FileManagerDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by every view model a test creates, so a later scan sees rows an earlier one wrote.
     */
    private val dao = FileManagerDatabase.getInstance(application).fileManagerDao()

    /** Runs the main looper until the view model's list has [count] files. */
    private fun awaitFiles(viewModel: FileManagerViewModel, count: Int): List<ManagedFileInfo> {
        // Polls up to 300 times with a 50 ms sleep, about 15 s plus looper time. The looper is
        // idled before each check so posted work has run before the size is compared.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.files.value.size == count) return viewModel.files.value
            Thread.sleep(50)
        }
        // Lists the paths actually present, which shows whether the scan found too many files or
        // too few.
        fail("file list never reached $count: ${viewModel.files.value.map { it.filePath }}")
        // JUnit's fail returns nothing to the compiler, so this throw satisfies the non-Unit
        // return type; it is never reached.
        throw AssertionError()
    }

    /**
     * The flow's first emission is the current table. Sorting makes the assertions independent of
     * the dao's row order.
     */
    private fun storedPackages() = runBlocking { dao.observeFiles().first().map { it.packageName } }.sortedBy { it }

    @Test
    fun scanStoresDownloadsDropsOrphansAndDeleteRemovesFileAndRow() {
        // mkdirs creates the folder if it is missing, and apply hands back the same File.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        TestApks.build(File(downloads, "first.apk"), "com.example.first")
        // Kept so the test can delete this file before the second scan.
        val second = TestApks.build(File(downloads, "second.apk"), "com.example.second")

        val firstScan = FileManagerViewModel(application, LogViewModel(), dao)
        firstScan.scheduleSmartScan()
        awaitFiles(firstScan, 2)
        assertEquals(listOf("com.example.first", "com.example.second"), storedPackages())
        // Either row serves, because TestApks gives both packages versionName 1.10.
        val row = runBlocking { dao.observeFiles().first() }.first()
        // ActivityScenario can only launch an activity that the shadow package manager knows
        // about.
        shadowOf(application.packageManager).addActivityIfNotPresent(ComponentName(application, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { FileListItem(row, onDelete = {}, onInstall = {}) } }
        // The row must show the manifest's versionName 1.10.
        compose.onNodeWithText("Версия: 1.10").assertExists()

        second.delete()
        // A fresh view model scans again over the same database, whose row for the deleted file
        // now has no file behind it.
        val secondScan = FileManagerViewModel(application, LogViewModel(), dao)
        secondScan.scheduleSmartScan()
        // single() also asserts that only the first package is left in the list.
        val remaining = awaitFiles(secondScan, 1).single()
        assertNotNull(remaining.preview)
        assertEquals(listOf("com.example.first"), storedPackages())

        secondScan.deleteFile(remaining)
        awaitFiles(secondScan, 0)
        assertFalse(remaining.file.exists())
        assertEquals(emptyList<String?>(), storedPackages())
    }

    @Test
    fun resetRightAfterAScanFillsTheListAgain() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        TestApks.build(File(downloads, "first.apk"), "com.example.first")
        val log = LogViewModel()
        val viewModel = FileManagerViewModel(application, log, dao)
        viewModel.scheduleSmartScan()
        awaitFiles(viewModel, 1)

        // The reset comes well within the smart scan's 30 s debounce; its own scan still runs.
        viewModel.resetAndRescan()
        // Each finished scan logs a message starting with this text, so counting such messages
        // counts finished scans.
        val summary = application.getString(StringResIds.scanSummary)
        val summaries = { log.logs.value.count { it.message.startsWith(summary) } }
        // Waits up to about 15 s for the second summary; the assertion below reports if it never
        // comes.
        repeat(300) { if (summaries() < 2) Thread.sleep(50) }
        assertEquals(2, summaries())
        // After the reset the list is expected to refill with the one package on disk.
        awaitFiles(viewModel, 1)
        assertEquals(listOf("com.example.first"), storedPackages())
    }

    @Test
    fun versionsCompareByNumberPerDottedPart() {
        // Parts compare as numbers: 10 > 9, so "1.10" ranks above "1.9" even though it would sort
        // below it as a plain string.
        assertEquals(1, compareVersions("1.10", "1.9"))
        assertEquals(-1, compareVersions("1.9", "1.10"))
        // "2.0" and "2" are expected to compare equal.
        assertEquals(0, compareVersions("2.0", "2"))
    }
}
