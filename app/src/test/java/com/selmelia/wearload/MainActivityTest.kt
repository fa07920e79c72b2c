/*
 * UI tests that launch MainActivity after Launch.prepareHost has given the host a keystore and
 * shared storage. The first walks the drawer into the ADB setup wizard and back with the back
 * arrow, finding controls by their shown texts and descriptions. The second builds an .apks
 * archive of two generated APKs, answers the file picker with it and waits for the split prompt.
 */
package com.selmelia.wearload

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorvitia.TestApks
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheMainScreenWhoseDrawerLeadsToTheAdbWizardAndBack() {
        Launch.prepareHost()
        ActivityScenario.launch(MainActivity::class.java)
        // The main screen is recognised by its search field's text.
        compose.onNodeWithText("Поиск приложений и файлов").assertExists()

        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Клиент на часах").performClick()
        compose.onNodeWithText("Открыть настройку ADB").performClick()
        compose.onNodeWithText("Подготовка часов").assertExists()

        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Поиск приложений и файлов").assertExists()
    }

    @Test
    fun pickedApksArchiveShowsOneSplitPrompt() {
        Launch.prepareHost()
        val app = ApplicationProvider.getApplicationContext<WearLoadApplication>()
        val folder = File(app.cacheDir, "picked").apply { mkdirs() }
        val apks = File(folder, "bundle.apks")
        // The archive holds the split first and the base second, each entry a generated APK for
        // the same package.
        ZipOutputStream(apks.outputStream()).use { zip ->
            for (name in listOf("split_config.xhdpi.apk", "base.apk")) {
                zip.putNextEntry(ZipEntry(name))
                // TestApks.build writes the APK to a file in the folder, which is then read back
                // into the entry.
                zip.write(TestApks.build(File(folder, name), "com.example.split").readBytes())
                zip.closeEntry()
            }
        }
        // Robolectric installs no provider of the manifest by itself
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("${app.packageName}.provider", PackageManager.GET_META_DATA)!!)
        // Launched only after the provider exists, so the activity can use it from the start.
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithContentDescription("Выбрать файлы").performClick()
        // Answers the picker opened by the "Выбрать файлы" button with RESULT_OK and the archive's
        // file URI.
        scenario.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apks)))
        }
        // Waits up to 20 s for a text containing "Split APK (2)", the count matching the two
        // entries; substring matching allows more text around it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Split APK (2)", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
