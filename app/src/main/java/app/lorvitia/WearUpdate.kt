/*
 * Lets the user save the bundled watch APK and supplies a remembered update-state holder. A click
 * opens a create-document picker, and the chosen URI goes to writeApkToUri, which skips
 * cancellation; copyAssetToUri then streams the asset there. rememberWearUpdateState keeps one
 * WearUpdateState per key set and starts its install check once per instance.
 */
package app.lorvitia

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelia.wearload.R
import java.io.IOException

@Composable
fun SaveApkButton() {
    val context = LocalContext.current
    // The APK MIME type is passed to the picker as the type of document to create.
    val createApkDocument = ActivityResultContracts.CreateDocument("application/vnd.android.package-archive")
    // Registered during composition; the callback runs after the picker closes.
    val launcher = rememberLauncherForActivityResult(createApkDocument) { uri ->
        writeApkToUri(context, uri)
    }

    Button(
        onClick = { chooseApkDestination(launcher) },
        modifier = Modifier.fillMaxWidth()
    ) {
        ButtonContent()
    }
}

fun writeApkToUri(context: Context, uri: Uri?) {
    // The picker returns null when the user cancels
    if (uri != null) {
        copyAssetToUri(context, "wear-release.apk", uri)
    }
}

fun chooseApkDestination(launcher: ActivityResultLauncher<String>) {
    // The argument is only the suggested file name, and the user can rename it in the picker.
    launcher.launch("Watch_Client_WearLoad_v3.0.9.apk")
}

fun copyAssetToUri(context: Context, assetName: String, dest: Uri) {
    try {
        // If openOutputStream returns null, nothing is written; use closes both streams even when
        // copying throws.
        context.contentResolver.openOutputStream(dest)?.use { outputStream ->
            context.assets.open(assetName).use { inputStream ->
                inputStream.copyTo(outputStream)
            }
        }
    } catch (e: IOException) {
        // Errors only reach the log, so the caller gets no result either way.
        e.printStackTrace()
    }
}

@Composable
fun RowScope.ButtonContent() {
    Icon(Icons.Default.Save, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.save_apk_button))
}

@Composable
fun rememberWearUpdateState(
    wearableConnector: WearableConnector,
    appRepository: AppRepository
): WearUpdateState {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()

    // Kept across recompositions and rebuilt only when one of these four keys changes.
    val updateState = remember(context, scope, wearableConnector, appRepository) {
        WearUpdateState(context, scope, wearableConnector, appRepository)
    }

    // Initial install check
    LaunchedEffect(updateState) {
        // A rebuilt state instance restarts this effect and checks again.
        updateState.checkInstall()
    }

    return updateState
}
