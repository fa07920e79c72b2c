/*
 * Feeds files through FileProcessor.handleFileSelection and checks what comes out. A plain APK
 * gives one ApkDetails, which InstallConfirmationDialog then shows, and a watch-face package is
 * typed WFF. An .apks archive gives a list of ExtractedApkInfo, while a non-package or a truncated
 * zip gives nothing but a log message. select collects whatever reaches any of the three callbacks
 * into one list, so each test tells which path ran by the type and count of what arrived. Packages
 * come from TestApks and archives from archive, both inside the TemporaryFolder.
 */
package app.lorvitia

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.connection.ui.InstallConfirmationDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileProcessorTest {
    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val logViewModel = LogViewModel()
    private val fileProcessor = FileProcessor(context, logViewModel)

    /** Everything handleFileSelection hands to its three callbacks. */
    private fun select(file: File): List<Any> {
        // The three callbacks take different types; a List<Any> records all of them in the order
        // they were called.
        val results = mutableListOf<Any>()
        // handleFileSelection suspends, so it is run to completion before the results are read.
        runBlocking {
            fileProcessor.handleFileSelection(listOf(Uri.fromFile(file)), { results.add(it) }, { results.add(it) }, { results.add(it) })
        }
        return results
    }

    /**
     * Writes one entry per pair, in argument order. The split test relies on that order when it
     * checks the names coming back.
     */
    private fun archive(name: String, vararg parts: Pair<String, ByteArray>): File {
        val file = File(folder.root, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            parts.forEach { (entry, bytes) -> zip.putNextEntry(ZipEntry(entry)); zip.write(bytes); zip.closeEntry() }
        }
        return file
    }

    @Test
    fun pickedApkReachesTheInstallPromptWithItsDetails() {
        val apk = TestApks.build(File(folder.root, "watch-app.apk"), "com.example.watchapp")

        val details = select(apk).single() as ApkDetails

        assertEquals("watch-app.apk", details.name)
        assertEquals("com.example.watchapp", details.packageName)
        // The SDK levels 33 and 26 are the ones TestApks writes into every manifest.
        assertEquals(33, details.targetSdk)
        assertEquals(26, details.minSdk)
        // Without the watch-face asset, the format stays UNKNOWN.
        assertEquals(ApkType.UNKNOWN, details.format)
        assertFalse(details.isFallback)

        // ActivityScenario can only launch an activity registered with the shadow package manager.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { InstallConfirmationDialog(details, onDismiss = {}, onConfirm = {}) }
        }
        compose.onNodeWithText("Установить приложение?").assertExists()
        // substring lets these labels match inside longer text nodes.
        compose.onNodeWithText("Имя: watch-app.apk", substring = true).assertExists()
        compose.onNodeWithText("Min SDK: 26", substring = true).assertExists()
    }

    @Test
    fun watchFaceFormatPackageIsTypedWff() {
        val apk = TestApks.build(File(folder.root, "face.apk"), "com.example.face", watchFace = true)

        assertEquals(ApkType.WFF, (select(apk).single() as ApkDetails).format)
    }

    @Test
    fun apksArchiveGivesItsPartsAsReadablePackages() {
        // Two packages with the same package name, named without .apk, so only their archive entry
        // names carry the extension.
        val base = TestApks.build(File(folder.root, "base"), "com.example.split")
        val split = TestApks.build(File(folder.root, "split"), "com.example.split")
        // toc.pb is no APK. The expected result below leaves it out and keeps the archive's entry
        // order.
        val apks = archive("bundle.apks", "split_config.arm64_v8a.apk" to split.readBytes(), "base.apk" to base.readBytes(), "toc.pb" to byteArrayOf(1))

        // Robolectric installs no provider of the manifest by itself
        val providerInfo = context.packageManager.resolveContentProvider("${context.packageName}.provider", PackageManager.GET_META_DATA)!!
        // Creates the FileProvider, so the URIs of the extracted parts can be opened.
        Robolectric.buildContentProvider(FileProvider::class.java).create(providerInfo)
        @Suppress("UNCHECKED_CAST")
        val parts = select(apks).single() as List<ExtractedApkInfo>

        assertEquals(listOf("split_config.arm64_v8a.apk", "base.apk"), parts.map { it.name })
        // Copying the base part back into a file and parsing it proves the extracted bytes are a
        // readable package of the right name.
        val basePath = fileProcessor.copyUriToFile(parts.single { it.name == "base.apk" }.uri)!!
        assertEquals("com.example.split", fileProcessor.parsePackageInfo(basePath).packageName)
    }

    @Test
    fun fileThatIsNoApkAndBrokenZipGiveTheirErrors() {
        // A text file with an .apk name; package parsing fails, so no callback fires.
        val notApk = File(folder.root, "notes.apk").apply { writeText("not a package") }
        assertTrue(select(notApk).isEmpty())
        // The reason is read from the last log entry, since select returns nothing.
        assertEquals(context.getString(StringResIds.PACKAGE_NAME_NOT_FOUND), logViewModel.logs.value.last().message)

        // Random(1) is seeded, so the content is the same each run. Random bytes barely compress,
        // so the entry fills most of the file.
        val whole = archive("whole.zip", "app.apk" to Random(1).nextBytes(4096)).readBytes()
        // Keeping only the first half cuts the entry data and drops the zip's central directory at
        // the end, so extraction fails.
        val broken = File(folder.root, "broken.zip").apply { writeBytes(whole.copyOf(whole.size / 2)) }
        assertTrue(select(broken).isEmpty())
        // Formatting with an empty argument gives the message's fixed leading text to match
        // against.
        val errorPrefix = context.getString(StringResIds.EXTRACT_APKS_ERROR, "")
        assertTrue(logViewModel.logs.value.last().message.startsWith(errorPrefix))
    }
}
