/*
 * Converts a stored file record into the UI model, decoding its preview image from disk and
 * falling back to no preview when decoding fails.
 */
package app.filemanager

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selmelia.wearload.filemanager.database.AppFileInfo
import logging.AppLogger
import java.io.File

/**
 * Maps [AppFileInfo] to [ManagedFileInfo], decoding the preview bitmap.
 */
fun AppFileInfo.toManagedFileInfo(): ManagedFileInfo {
    // No preview path means no decode attempt, so the preview stays null.
    val imageBitmap: ImageBitmap? = previewPath?.let { path ->
        try {
            // decodeFile yields null for an unreadable or non-image file, and that null is passed
            // through rather than treated as an error.
            val bitmap = BitmapFactory.decodeFile(path)
            bitmap?.asImageBitmap()
        } catch (e: Exception) {
            // Failures go both to Logcat and to AppLogger, and the record is still built without a
            // preview.
            Log.e("FileManager", "Error loading preview bitmap from path: $path", e)
            AppLogger.getInstance().recordException(e)
            AppLogger.getInstance().log("FileManagerViewModel: Error loading preview from path: ${e.message}")
            null
        }
    }
    // The File is built from the same filePath, so both fields name one path.
    return ManagedFileInfo(
        filePath = filePath,
        file = File(filePath),
        appName = appName,
        packageName = packageName,
        versionName = versionName,
        targetSdk = targetSdk,
        format = format,
        fileSize = fileSize,
        downloadTimestamp = downloadTimestamp,
        preview = imageBitmap,
        isArchive = isArchive
    )
}
