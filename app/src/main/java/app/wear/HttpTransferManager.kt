/*
 * Sends one file to a watch over HTTP. sendFiles resolves the file through UriFileCopier, checks
 * the watch's reported free space, then calls uploadFile, whose throttled progress callback feeds
 * logViewModel. A copy placed in the cache directory is deleted afterwards. Any exception is
 * logged, the progress display is cleared after one second, and the exception is then rethrown to
 * the caller.
 */
package app.wear

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import app.watch.api.WatchApiService
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

class HttpTransferManager(
	private val context: Context,
	private val logViewModel: LogViewModel,
	private val watchApiService: WatchApiService
) : TransferChannel {

	private val TAG = "HttpTransferManager"

	override suspend fun sendFiles(uris: List<Uri>, fileProcessor: FileProcessor, packageName: String, fileUri: Uri?) {
		// Returns early only when both sources are missing; otherwise resolveFile prefers fileUri
		// over the first entry of uris, so only one file is sent.
		if (uris.isEmpty() && fileUri == null) {
			logViewModel.addLog(context.getString(StringResIds.noFilesToSend))
			return
		}

		withContext(Dispatchers.IO) {
			var error: Throwable? = null
			try {
				val processedFile = UriFileCopier.resolveFile(context, uris, fileProcessor, fileUri)
				try {
					val fileSize = processedFile.length()

					var canUse = true
					val status = watchApiService.fetchWatchStatus()
					// When no status is returned, the space check is skipped and the upload still
					// goes ahead.
					if (status != null) {
						val freeSpace = status.freeSpace
						// Require 10 MB of headroom beyond the file size.
						val requiredSpace = fileSize + (10 * 1024 * 1024)
						// For example, a 50 MB file needs 60 MB free: 52,428,800 + 10,485,760 =
						// 62,914,560 bytes.
						if (freeSpace < requiredSpace) {
							canUse = false
							logViewModel.addLog(context.getString(StringResIds.insufficientWatchStorage,
								Formatter.formatFileSize(context, requiredSpace),
								Formatter.formatFileSize(context, freeSpace)))
						}
					}

					if (canUse) {
						logViewModel.addLog(context.getString(StringResIds.uploadingFile, processedFile.name))
						uploadFile(Uri.fromFile(processedFile), processedFile.name)
					}
				} finally {
					// Deletes only files under cacheDir, so a readable source file that
					// resolveFile returned directly is left in place.
					if (processedFile.exists() && processedFile.absolutePath.startsWith(context.cacheDir.absolutePath)) {
						processedFile.delete()
					}
				}
			} catch (e: Exception) {
				// The error is kept so the finally block can clear progress before rethrowing it;
				// this also catches the exception thrown by uploadFile on failure.
				error = e
				logViewModel.addLog(context.getString(StringResIds.transferError, e.message))
			} finally {
				delay(1000)
				logViewModel.updateProgress("", 0f, "", "", false)
				if (error != null) throw error
			}
		}
	}

	fun formatDuration(seconds: Double): String {
		val total = seconds.toLong()
		val m = total / 60
		val s = total % 60
		return when {
			// For example, 125.7 seconds becomes total 125, m 2, s 5, giving "2m 5s".
			m > 0 -> String.format(Locale.US, "%dm %ds", m, s)
			else -> String.format(Locale.US, "%ds", s)
		}
	}

	private fun formatSize(bps: Double): String {
		val kb = bps / 1024.0
		val mb = kb / 1024.0
		// For example, 1,572,864 bytes per second gives "1.50 MB", and 512,000 gives "500 KB".
		return if (mb >= 1.0) {
			String.format(Locale.US, "%.2f MB", mb)
		} else {
			String.format(Locale.US, "%.0f KB", kb)
		}
	}

	/** Holds the time of the last progress update so [reportProgress] can throttle updates to one per 500 ms. */
	private class UriHolder(var lastUpdate: Long = 0L)

	private fun reportProgress(last: UriHolder, startTime: Long, name: String, transferred: Long, total: Long) {
		val now = System.currentTimeMillis()
		/**
		 * lastUpdate starts at 0, so the first callback always passes this check.
		 */
		if (now - last.lastUpdate <= 500) return
		val elapsed = (now - startTime) / 1000.0
		val speed = if (elapsed > 0) transferred / elapsed else 0.0
		/**
		 * For example, 4 MB sent in 2 s of a 10 MB file gives 2 MB/s and 3 s left.
		 */
		val estimatedTimeLeft = if (speed > 0) (total - transferred) / speed else 0.0
		val progress = if (total > 0) transferred.toFloat() / total else 0f
		logViewModel.updateProgress(name, progress, formatSize(speed), formatDuration(estimatedTimeLeft), true)
		last.lastUpdate = now
	}

	private suspend fun uploadFile(fileUri: Uri, name: String) {
		val startTime = System.currentTimeMillis()
		val last = UriHolder()

		val result = watchApiService.uploadApk(
			apkUri = fileUri,
			context = context,
			onProgress = { transferred, total -> reportProgress(last, startTime, name, transferred, total) }
		)

		if (result) {
			logViewModel.addLog(context.getString(StringResIds.uploadSuccess, name))
			logViewModel.updateProgress(name, 1f, "", "", true)
		} else {
			logViewModel.addLog(context.getString(StringResIds.uploadFailed, name))
			throw Exception("HTTP upload failed for $name")
		}
	}
}
