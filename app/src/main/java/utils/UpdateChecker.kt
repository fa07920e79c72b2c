package utils

import android.content.Context
import android.util.Log
import app.filemanager.compareVersions
import com.selmelia.wearload.R
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URL

/**
 * Asks the update source (string resource update_check_url; empty means no check) for the newest
 * version, as JSON {"version", "notes", "url"}, and offers it when it is newer than this app's
 * versionName. Any failure means no update.
 */
class UpdateChecker(private val context: Context) {

    /**
     * Also the shape of the JSON reply. Missing fields default to empty, and isUpdateAvailable is
     * set locally.
     */
    @Serializable
    data class Result(
        val isUpdateAvailable: Boolean = false,
        val version: String = "",
        val notes: String = "",
        val url: String = ""
    )

    fun check(): Result {
        val address = context.getString(R.string.update_check_url)
        if (address.isBlank()) return Result()
        return try {
            // The network read runs on the calling thread. Unknown keys in the reply are ignored.
            val latest = Json { ignoreUnknownKeys = true }.decodeFromString<Result>(URL(address).readText())
            // A null versionName counts as "0", so any published version above it is offered.
            val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
            // Parts are compared by number, so a published "1.10" is newer than an installed
            // "1.9".
            latest.copy(isUpdateAvailable = latest.version.isNotBlank() && compareVersions(latest.version, current) > 0)
        } catch (e: Exception) {
            Log.w("UpdateChecker", "Update check failed: ${e.message}")
            Result()
        }
    }
}
