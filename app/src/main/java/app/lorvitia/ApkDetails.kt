package app.lorvitia

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Data class to hold details about selected APK files.
 * @property uris List of URIs for the APK files.
 * @property name Name of the app or APK.
 * @property format Format of the APK file(s).
 * @property targetSdk Target SDK version of the APK.
 * @property packageName Package name of the application, if available.
 */


data class ApkDetails(
    val uris: List<Uri>,
    val name: String,
    val format: ApkType,
    val targetSdk: Int,
    val packageName: String?,
    val preview: ImageBitmap? = null,
    val minSdk: Int? = null,
    val targetSdkFromManifest: Int? = null,
    val isFallback: Boolean = false,
    val sourceUri: Uri? = null
)
