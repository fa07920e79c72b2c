package settings

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import java.io.File

/**
 * Takes a watch face's preview image out of its package: the drawable that a service of the
 * package names in its "com.google.android.wearable.watchface.preview" meta-data, which both
 * Watch Face Format and Wear OS watch faces declare. Returns null for packages without one.
 */
object UniversalWatchFacePreviewExtractor {
    private const val PREVIEW_META_DATA = "com.google.android.wearable.watchface.preview"

    fun extractPreview(context: Context, uri: Uri): Bitmap? {
        // getPackageArchiveInfo and the resources both read the package from a path, so the URI is
        // copied to a file first; the finally block deletes it on every exit.
        val apkFile = File.createTempFile("preview-", ".apk", context.cacheDir)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                apkFile.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.GET_SERVICES or PackageManager.GET_META_DATA
            ) ?: return null
            // getInt gives 0 for a missing key, so services without the entry are skipped and the
            // first nonzero id wins.
            val previewId = packageInfo.services.orEmpty()
                .mapNotNull { it.metaData?.getInt(PREVIEW_META_DATA) }
                .firstOrNull { it != 0 } ?: return null
            val applicationInfo = packageInfo.applicationInfo ?: return null
            // Both paths point at the temporary copy so getResourcesForApplication opens this
            // archive's resources.
            applicationInfo.sourceDir = apkFile.absolutePath
            applicationInfo.publicSourceDir = apkFile.absolutePath
            val resources = packageManager.getResourcesForApplication(applicationInfo)
            // The drawable is read before the finally block deletes the file.
            return resources.getDrawable(previewId, null).toBitmap()
        } finally {
            apkFile.delete()
        }
    }
}
