package app.wear

import android.net.Uri
import app.lorvitia.FileProcessor

/**
 * One way of sending files to the watch (HTTP, Data Layer asset or channel).
 */
interface TransferChannel {
    /**
     * Implementations return early when files is empty and apkFileUri is null.
     */
    suspend fun sendFiles(files: List<Uri>, fileProcessor: FileProcessor, packageName: String, apkFileUri: Uri? = null)
}
