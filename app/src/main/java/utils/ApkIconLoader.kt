/*
 * Copies the APK behind a content URI into a temporary file in the cache directory on the IO
 * dispatcher. It then parses the file with PackageManager and draws the package icon into a
 * bitmap, and the temporary file is deleted on every path.
 */
package utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the launcher icon of an APK given by URI; null when the package cannot be read.
 */
object ApkIconLoader {
    suspend fun loadIcon(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        val apkFile = File.createTempFile("icon-", ".apk", context.cacheDir)
        try {
            // If the URI cannot be opened, the copy is skipped and the empty file is still parsed.
            context.contentResolver.openInputStream(uri)?.use { input ->
                apkFile.outputStream().use { output -> input.copyTo(output) }
            }
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)?.applicationInfo
            // Pointing both source paths at the temporary file lets loadIcon read resources from
            // an archive that is not installed.
            applicationInfo?.sourceDir = apkFile.absolutePath
            applicationInfo?.publicSourceDir = apkFile.absolutePath
            applicationInfo?.loadIcon(packageManager)?.toBitmap()
        } catch (e: Exception) {
            null
        } finally {
            apkFile.delete()
        }
    }
}
