/*
 * Checks AppRepository over AppDatabase. Saved app infos come back from appInfos with
 * com.example.new ahead of com.example.old, and findAppInfo finds a row from part of its package
 * name. syncApps keeps only the packages it is given and deletes the icon file in filesDir named
 * after a dropped package.
 */
package app.lorvitia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selmelia.wearload.AppDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun savedAppsRoundTripAndStaleOnesGoWithTheirIcons() = runBlocking {
        val repository = AppRepository(AppDatabase.getInstance(context).serverDao(), context)
        // The database instance can hold rows from other tests, so it is emptied first and the
        // lists below start from zero.
        repository.clearAllApps()
        repository.saveAppInfo("com.example.old", "Old", "1.0", 100L, null, 10L)
        repository.saveAppInfo("com.example.new", "New", "2.0", 200L, "icon", 20L)
        assertEquals(listOf("com.example.new", "com.example.old"), repository.appInfos.first().map { it.packageName })
        // The search text "new" is only part of the package name, yet it matches exactly one row,
        // whose iconPath was saved as "icon".
        assertEquals("icon", repository.findAppInfo("new").single().iconPath)

        // Named "<package>.png" in filesDir, the icon file syncApps must remove together with the
        // row for com.example.old.
        val icon = File(context.filesDir, "com.example.old.png").apply { writeText("png") }
        repository.syncApps(listOf("com.example.new"))
        assertEquals(listOf("com.example.new"), repository.getAllApps().map { it.packageName })
        assertFalse(icon.exists())
    }
}
