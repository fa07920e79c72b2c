package apkparser

import java.io.File
import net.dongliu.apk.parser.ApkFile

/**
 * Reads the package name and target SDK straight from the binary AndroidManifest.xml of an APK,
 * for files the package manager cannot parse. Returns null when the manifest cannot be read.
 */
object ApkFallbackParser {
    data class ManifestInfo(val packageName: String?, val targetSdk: Int?)

    fun parse(path: String): ManifestInfo? {
        return try {
            ApkFile(File(path)).use { apkFile ->
                val meta = apkFile.apkMeta
                // A target SDK string that is null or not an integer becomes null here, while the
                // package name is still returned.
                ManifestInfo(meta.packageName, meta.targetSdkVersion?.toIntOrNull())
            }
        } catch (e: Exception) {
            // Any failure to open or parse the file, including a missing path, ends here as null.
            // No partial ManifestInfo is returned.
            null
        }
    }
}
