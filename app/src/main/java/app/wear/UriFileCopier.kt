package app.wear

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.lorvitia.FileProcessor
import java.io.File
import java.io.FileOutputStream

/**
 * Resolves a URI to a local [File] suitable for transfer, copying it to the app cache directory
 * when the source is not already locally readable (e.g., document provider URIs).
 */
object UriFileCopier {

	fun resolveFile(context: Context, uris: List<Uri>, fileProcessor: FileProcessor, fileUri: Uri?): File {
		val uri = fileUri ?: uris.firstOrNull() ?: throw IllegalArgumentException("No files to send")

		val name = fileProcessor.getDisplayName(uri)
		// Keeping only the last path segment drops any directory parts in the display name, so the
		// copy lands directly in the cache directory.
		val cacheFile = File(context.cacheDir, File(name).name)

		// A URI with no scheme is treated as a plain file path, so a readable local file is
		// returned as is without copying.
		if (uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null) {
			val path = uri.path
			if (path != null) {
				val f = File(path)
				if (f.exists() && (f.absolutePath.contains(context.packageName) || f.canRead())) {
					return f
				}
			}
		}

		// The trailing separator stops a sibling directory whose name merely begins with the cache
		// path from passing the prefix check.
		val cacheDirPath = context.cacheDir.canonicalPath + File.separator
		if (!cacheFile.canonicalPath.startsWith(cacheDirPath)) {
			throw IllegalArgumentException("Invalid file name: $name")
		}

		if (cacheFile.exists()) {
			cacheFile.delete()
		}

		context.contentResolver.openInputStream(uri)?.use { ins ->
			FileOutputStream(cacheFile).use { outs ->
				ins.copyTo(outs)
			}
		}
		return cacheFile
	}
}
