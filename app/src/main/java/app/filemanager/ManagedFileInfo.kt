/*
 * Holds the UI record of a downloaded installable file, built from a stored record and later
 * paired with a watch install status.
 */
package app.filemanager

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

data class ManagedFileInfo(
    val filePath: String,
    val file: File,
    val appName: String,
    val packageName: String?,
    val versionName: String?,
    val targetSdk: Int?,
    val format: String,
    val fileSize: Long,
    val downloadTimestamp: Long,
    val preview: ImageBitmap?,
    val isArchive: Boolean
)
