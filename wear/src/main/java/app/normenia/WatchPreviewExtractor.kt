/*
 * Finds a preview image for an installed package. It first tries the drawable resource IDs named
 * by the package's meta-data keys in previewPackages, then reads the fixed entries in previewPaths
 * directly from the APK. Both lists are tried in order and the first usable image wins; null means
 * nothing was found or the lookup failed.
 */
package app.normenia

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import java.io.File
import java.util.zip.ZipFile

object WatchPreviewExtractor {

    // meta-data keys that may point to a watch face preview drawable
    val previewPackages = listOf(
        "com.google.android.wearable.watchface.preview_circular",
        "com.google.android.wearable.watchface.preview",
        "com.samsung.android.wear.watchface.preview",
        "preview_circular",
        "preview_square"
    )

    // entries inside the APK tried when no meta-data preview is found
    val previewPaths = listOf(
        "res/drawable-nodpi-v4/preview.png",
        "res/drawable-nodpi/preview.png",
        "res/drawable/preview.png",
        "assets/preview.png",
        "preview.png"
    )

    fun findPreview(context: Context, packageName: String): Drawable? {
        try {
            val pm = context.packageManager
            val appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

            val metaData = appInfo.metaData
            if (metaData != null) {
                for (key in previewPackages) {
                    // Bundle.getInt returns 0 for a missing key or a non-int value, so such keys
                    // are skipped.
                    val resId = metaData.getInt(key)
                    if (resId == 0) continue
                    // A resource that fails to load moves on to the next key instead of ending the
                    // search.
                    try {
                        val res = pm.getResourcesForApplication(appInfo)
                        return res.getDrawable(resId, null)
                    } catch (_: Exception) { }
                }
            }

            val apkPath = appInfo.sourceDir
            if (apkPath != null && File(apkPath).exists()) {
                return extractPreview(context, apkPath)
            }

        } catch (e: Exception) {
            // This also covers an unknown package name: the warning is logged and null is
            // returned.
            Log.w("WatchPreviewExtractor", "Ошибка при поиске превью для $packageName: ${e.message}")
        }
        return null
    }

    fun extractPreview(context: Context, apkPath: String): BitmapDrawable? {
        return try {
            ZipFile(File(apkPath)).use { zip ->
                for (path in previewPaths) {
                    val entry = zip.getEntry(path) ?: continue
                    // An entry that does not decode as a bitmap yields null from this use block,
                    // and the loop goes on to the next path.
                    zip.getInputStream(entry).use { stream ->
                        val bitmap = BitmapFactory.decodeStream(stream) ?: return@use null
                        // use is inline, so this return leaves extractPreview itself, and the
                        // stream and ZipFile are closed on the way out.
                        return BitmapDrawable(context.resources, bitmap)
                    }
                }
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
