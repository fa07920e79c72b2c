/*
 * Classifies an APK file by opening it as a ZIP archive and checking fixed entries in order. A
 * watch_face.xml under assets or res/xml means WFF. Otherwise, a manifest containing the
 * watch-face bind permission string means WSL. A missing file or no match gives UNKNOWN, and so
 * does any exception, which is logged first.
 */
package app.lorvitia

import java.io.File
import java.util.zip.ZipFile

object WatchFaceFormatDetector {
    fun detect(apkPath: String): ApkType {
        val file = File(apkPath)
        if (!file.exists()) return ApkType.UNKNOWN

        try {
            ZipFile(file).use { zip ->
                // 1. Проверяем WFF формат (raw XML)
                val assetsFormat = zip.getEntry("assets/watch_face.xml")
                if (assetsFormat != null) return ApkType.WFF

                val resFormat = zip.getEntry("res/xml/watch_face.xml")
                if (resFormat != null) return ApkType.WFF

                // 2. Проверяем WSL формат (по AndroidManifest.xml)
                val manifestEntry = zip.getEntry("AndroidManifest.xml")
                if (manifestEntry != null) {
                    val manifestContent = zip.getInputStream(manifestEntry).use { it.readBytes() }
                    // ISO-8859-1 maps every byte to exactly one char, so any byte content converts
                    // without error before the substring search.
                    val manifestStr = manifestContent.toString(Charsets.ISO_8859_1)
                    if (manifestStr.contains("com.google.android.wearable.permission.BIND_WATCH_FACE")) {
                        return ApkType.WSL
                    }
                }

                return ApkType.UNKNOWN
            }
        } catch (e: Exception) {
            ErrorLogger.logError("FormatDetector", "Error detecting watch face format for $apkPath", e)
            return ApkType.UNKNOWN
        }
    }
}
