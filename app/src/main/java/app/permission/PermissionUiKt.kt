/*
 * Builds the Compose UI for viewing and toggling one package's permissions, driven entirely by a
 * PermissionViewModel. Each composable reads the view model's StateFlows through collectAsState,
 * so every new emission recomposes the affected UI. The dialog appears only while a package is
 * selected and shows one switch per permission. Each toggle goes back to the view model together
 * with the permission's current grant state. A separate effect shows each pending request as a
 * short toast and then asks the view model to clear it.
 */
package app.permission

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AdbIndicatorIcon(viewModel: PermissionViewModel) {
    // The label's visibility follows this connection flag, so each emission on the flow shows or
    // hides it.
    val isConnected by viewModel.isConnectedFlow.collectAsState()

    // Shows the label only while connected, fading in and out as it changes.
    AnimatedVisibility(
        visible = isConnected,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Text("ADB")
    }
}

@Composable
fun PermissionManagementDialog(viewModel: PermissionViewModel) {
    val selectedPkg by viewModel.selectedPackageFlow.collectAsState()
    val permissionStates by viewModel.permissionStatesFlow.collectAsState()
    // The value is compared against a permission name below, so it marks which single permission
    // is currently being processed.
    val grantingStates by viewModel.grantingPackageFlow.collectAsState()
    val pendingReq by viewModel.pendingRequestFlow.collectAsState()
    val context = LocalContext.current

    if (pendingReq != null) {
        // Keyed on the request value, so a different request restarts the effect and shows a new
        // toast. Clearing afterwards drops the effect from composition, so a later non-null value
        // can toast again.
        LaunchedEffect(pendingReq) {
            Toast.makeText(context, "🚫 $pendingReq rejected by system", Toast.LENGTH_SHORT).show()
            viewModel.clearPendingRequest()
        }
    }

    // The dismiss callback and the Close button both call clearSelection.
    if (selectedPkg != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearSelection() },
            confirmButton = {
                TextButton(onClick = { viewModel.clearSelection() }) {
                    Text("Close")
                }
            },
            title = {
                Text("Permissions: $selectedPkg")
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each entry splits into a permission name and a granted flag. Listed names
                    // get fixed labels, for example SYSTEM_ALERT_WINDOW becomes OVERLAY_WINDOW.
                    // Any other name falls back to the text after its last dot, so
                    // "android.permission.CAMERA" shows as "CAMERA".
                    permissionStates.forEach { (perm, isGranted) ->
                        val shortName = when (perm) {
                            "android.permission.WRITE_SETTINGS" -> "WRITE_SETTINGS"
                            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" -> "IGNORE_BATTERY"
                            "android.permission.POST_NOTIFICATIONS" -> "POST_NOTIFICATIONS"
                            "android.permission.SYSTEM_ALERT_WINDOW" -> "OVERLAY_WINDOW"
                            "android.permission.WRITE_SECURE_SETTINGS" -> "WRITE_SECURE_SETTINGS"
                            "android.permission.REQUEST_INSTALL_PACKAGES" -> "INSTALL_PACKAGES"
                            "android.permission.PACKAGE_USAGE_STATS" -> "USAGE_STATS"
                            "android.permission.BATTERY_STATS" -> "BATTERY_STATS"
                            "android.permission.READ_LOGS" -> "READ_LOGS"
                            "android.permission.MANAGE_EXTERNAL_STORAGE" -> "MANAGE_EXTERNAL_STORAGE"
                            else -> perm.substringAfterLast(".")
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weight 1 gives the label the width left over in the row, which keeps
                            // the switch at the right edge.
                            Text(
                                text = shortName,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The callback ignores the new checked value and passes isGranted, the
                            // state before the toggle. The non-null assertion relies on the
                            // enclosing selectedPkg check. The switch is disabled only while its
                            // own permission is the one in progress, so other rows stay usable.
                            Switch(
                                checked = isGranted,
                                onCheckedChange = {
                                    // the view model receives the current grant state of the permission
                                    viewModel.grantPermission(selectedPkg!!, perm, isGranted)
                                },
                                enabled = grantingStates != perm
                            )
                        }
                    }
                    // An empty list is treated as still loading, so a package that reports no
                    // permissions keeps showing the spinner.
                    if (permissionStates.isEmpty()) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                    }
                }
            }
        )
    }
}
