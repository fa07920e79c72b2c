package app.connection.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.selmelia.wearload.filemanager.database.AppFileInfo

/**
 * Returns null when previewPath is null, when the file cannot be decoded, or when any exception is
 * thrown.
 */
fun loadAppIcon(file: AppFileInfo): ImageBitmap? {
    return try {
        file.previewPath?.let { path ->
            BitmapFactory.decodeFile(path)?.asImageBitmap()
        }
    } catch (e: Exception) {
        null
    }
}
