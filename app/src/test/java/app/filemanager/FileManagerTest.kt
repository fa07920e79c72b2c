package app.filemanager

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.LogViewModel
import app.lorvitia.TestApks
import com.selmelia.wearload.filemanager.database.FileManagerDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val dao = FileManagerDatabase.getInstance(application).fileManagerDao()

    /** Runs the main looper until the view model's list has [count] files. */
    private fun awaitFiles(viewModel: FileManagerViewModel, count: Int): List<ManagedFileInfo> {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.files.value.size == count) return viewModel.files.value
            Thread.sleep(50)
        }
        fail("file list never reached $count: ${viewModel.files.value.map { it.filePath }}")
        throw AssertionError()
    }

    private fun storedPackages() = runBlocking { dao.observeFiles().first().map { it.packageName } }.sortedBy { it }

    @Test
    fun scanStoresDownloadsDropsOrphansAndDeleteRemovesFileAndRow() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        TestApks.build(File(downloads, "first.apk"), "com.example.first")
        val second = TestApks.build(File(downloads, "second.apk"), "com.example.second")

        val firstScan = FileManagerViewModel(application, LogViewModel(), dao)
        firstScan.scheduleSmartScan()
        awaitFiles(firstScan, 2)
        assertEquals(listOf("com.example.first", "com.example.second"), storedPackages())

        second.delete()
        val secondScan = FileManagerViewModel(application, LogViewModel(), dao)
        secondScan.scheduleSmartScan()
        val remaining = awaitFiles(secondScan, 1).single()
        assertEquals(listOf("com.example.first"), storedPackages())

        secondScan.deleteFile(remaining)
        awaitFiles(secondScan, 0)
        assertFalse(remaining.file.exists())
        assertEquals(emptyList<String?>(), storedPackages())
    }

    @Test
    fun versionsCompareByNumberPerDottedPart() {
        assertEquals(1, compareVersions("1.10", "1.9"))
        assertEquals(-1, compareVersions("1.9", "1.10"))
        assertEquals(0, compareVersions("2.0", "2"))
    }
}
