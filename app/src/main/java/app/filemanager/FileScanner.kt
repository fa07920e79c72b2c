/*
 * Walks the public Downloads folder recursively on the IO dispatcher and collects files that look
 * installable by extension. The entry method owns a single result list and hands it to the
 * recursive helper, which appends to it in place. The root path and the final count are also
 * recorded as AppLogger keys.
 */
package app.filemanager

import android.content.Context
import android.os.Environment
import android.util.Log
import logging.AppLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileScanner(private val context: Context) {

    /**
     * Runs on Dispatchers.IO because the walk does blocking file-system calls; the list is
     * returned in the order directories are listed.
     */
    suspend fun scanForInstallableFiles(): List<File> = withContext(Dispatchers.IO) {
        AppLogger.getInstance().log("FileScanner: scanForInstallableFiles started")
        Log.d("FileScanner", "Scanning Download folder.")
        val installableFiles = mutableListOf<File>()
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        AppLogger.getInstance().setStringKey("file_scanner_root_directory", downloadDir.absolutePath)
        Log.d("FileScanner", "FileScanner: Starting scan from root: ${downloadDir.absolutePath}")
        scanDirectory(downloadDir, installableFiles)
        Log.d("FileScanner", "Scanning finished. Found ${installableFiles.size} installable files.")
        AppLogger.getInstance().setIntKey("file_scanner_found_files_count", installableFiles.size)
        AppLogger.getInstance().log("FileScanner: scanForInstallableFiles finished, found ${installableFiles.size} files")
        installableFiles
    }

    private fun scanDirectory(directory: File, installableFiles: MutableList<File>) {
        AppLogger.getInstance().log("FileScanner: Scanning directory: ${directory.absolutePath}")
        // Hidden folders, dot-folders and any folder named "Android" are skipped at every depth,
        // including the root itself.
        if (directory.isHidden || directory.name.startsWith(".") || directory.name == "Android") {
            Log.d("FileScanner", "FileScanner: Skipping directory: ${directory.absolutePath}")
            return
        }

        // listFiles returns null when the folder cannot be read, and that branch is then silently
        // abandoned.
        val files = directory.listFiles() ?: return

        for (file in files) {
            if (file.isDirectory) {
                scanDirectory(file, installableFiles)
            } else if (file.isFile) {
                val extension = file.extension.lowercase()
                // The extension is lowercased first, so "App.APK" also matches.
                if (extension == "apk" || extension == "zip" || extension == "apks") {
                    installableFiles.add(file)
                }
            }
        }
    }
}
