/*
 * Shows a confirmation dialog before installing the package described by ApkDetails, with the
 * title, an extra notice and the confirm label chosen by whether its format is WSL. All text comes
 * from string resources during composition. Dismissing the dialog and pressing Cancel both call
 * onDismiss, and only the confirm button calls onConfirm.
 */
package app.connection.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.lorvitia.ApkDetails
import app.lorvitia.ApkType
import app.lorvitia.StringResIds

@Composable
fun InstallConfirmationDialog(
    details: ApkDetails,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // This one check drives the title, the WSL notice and the confirm label, so all three always
    // agree on the format.
    val isWsl = details.format == ApkType.WSL
    val title  = if (isWsl) stringResource(StringResIds.dialogTitleWsl) else stringResource(StringResIds.dialogTitleApk)

    // An empty string lets the builder append it unconditionally; when isFallback is false, that
    // append adds nothing.
    val fallbackNotice = if (details.isFallback) stringResource(StringResIds.fallbackNotice) else ""

    // WSL files get an extra notice; APKs do not show this line
    val wslNotice = if (isWsl) stringResource(StringResIds.wslNotice) else ""

    // Build a readable info string; the SDK lines are left out when their values are unknown.
    val infoText = buildString {
        append(stringResource(StringResIds.infoName, details.name))
        append(stringResource(StringResIds.infoType, details.format.name))
        // Target SDK is appended every time, unlike the two nullable values on the next lines.
        append(stringResource(StringResIds.infoTargetSdk, details.targetSdk))
        details.minSdk?.let { append(stringResource(StringResIds.infoMinSdk, it)) }
        details.targetSdkFromManifest?.let { append(stringResource(StringResIds.infoTargetSdkFromManifest, it)) }
        append(fallbackNotice)
        append(wslNotice)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            // The preview image, if there is one, goes above the descriptive text.
            Column {
                // With no preview, neither the image nor the 16 dp spacer is placed, so the text
                // starts at the top.
                details.preview?.let { bitmap ->
                    Image(
                        bitmap             = bitmap,
                        contentDescription = "Watch face preview",
                    )
                    Spacer(Modifier.height(16.dp))
                }
                Text(infoText)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(if (isWsl) stringResource(StringResIds.confirmWsl) else stringResource(StringResIds.confirmApk))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(StringResIds.cancel)) } },
    )
}
