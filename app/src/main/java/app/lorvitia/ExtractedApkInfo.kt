/*
 * Holds one APK's display name, content Uri, optional decoded icon and detected watch-face format.
 */
package app.lorvitia

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

data class ExtractedApkInfo(
    val name: String,
    val uri: Uri,
    val icon: ImageBitmap?,
    val format: ApkType
)
