/*
 * Builds the phone's main screen as a Scaffold with a top bar, an optional log panel as the bottom
 * bar, a file-picker button, and a body holding a connection status row above the search area.
 * Connection state and address come from the connection manager's flows, and log visibility from
 * SettingsStore; each is collected as Compose state, so a change redraws the screen. The screen
 * itself keeps only whether the IP dialog is open. Every action ends in a call on the connection
 * manager, a view model or a caller callback. The IP, install and permission dialogs are composed
 * after the Scaffold so they draw over it.
 */
package app.connection.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.filemanager.FileManagerViewModel
import app.filemanager.toManagedFileInfo
import app.lorvitia.ApkDetails
import app.lorvitia.AppListViewModel
import app.lorvitia.AppRepository
import app.lorvitia.FileProcessor
import app.lorvitia.LogViewModel
import app.permission.AdbIndicatorIcon
import app.permission.PermissionManagementDialog
import app.permission.PermissionViewModel
import com.selmelia.wearload.AppInfoEntity
import com.selmelia.wearload.AppInstallCoroutine
import com.selmelia.wearload.InstallResultCoroutine
import com.selmelia.wearload.R
import com.selmelia.wearload.filemanager.database.AppFileInfo
import settings.SettingsStore

/**
 * The phone's main screen: the connection to the watch, the search of watch apps and phone files,
 * the log panel, the file picker and the install prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    mainViewModel: AppInstallCoroutine,
    logViewModel: LogViewModel,
    fileManagerViewModel: FileManagerViewModel,
    appListViewModel: AppListViewModel,
    permissionViewModel: PermissionViewModel,
    apps: List<AppInfoEntity>,
    appRepository: AppRepository,
    fileProcessor: FileProcessor,
    connectionManager: InstallResultCoroutine,
    onOpenDrawer: () -> Unit,
    onSendFiles: (List<Uri>) -> Unit,
    onRefreshApps: () -> Unit,
    onUninstallApp: (String) -> Unit,
    onDownloadApk: (String) -> Unit,
    onInstallFile: (AppFileInfo) -> Unit,
    onShowInFileManager: (AppFileInfo) -> Unit,
    intentState: ApkDetails?,
    onDismissIntent: () -> Unit
) {
    // Collected for as long as this composable is shown; each new state or address redraws the
    // status text.
    val connectionState by connectionManager.connectionStateFlow.collectAsState()
    val connectedAddress by connectionManager.connectedAddressFlow.collectAsState()
    val logVisible by SettingsStore.logVisible.collectAsState()
    // Plain remember, so the flag is reset if the activity is recreated.
    var showIpDialog by remember { mutableStateOf(false) }
    // OpenMultipleDocuments gives an empty list when the user cancels the picker, so the check
    // keeps onSendFiles from being called with nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) onSendFiles(uris)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, stringResource(R.string.main_open_drawer)) }
                },
                actions = {
                    AdbIndicatorIcon(permissionViewModel)
                    IconButton(onClick = onRefreshApps) { Icon(Icons.Default.Refresh, stringResource(R.string.main_refresh)) }
                }
            )
        },
        // The log panel as the bottom bar, so the button sits above it
        bottomBar = {
            if (logVisible) {
                // logVisible is collected, so turning the log switch off in settings removes the
                // panel at once.
                LogView(logViewModel)
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { picker.launch(arrayOf("*/*")) }) {
                Icon(Icons.Default.Add, stringResource(R.string.main_pick_files))
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // connectionState.name is the raw enum constant, for example CONNECTED. A null
                    // address shows as a dash.
                    Text(stringResource(R.string.main_connection_state, connectionState.name, connectedAddress ?: "—"))
                    // apps.size is passed twice: first to choose the plural form, then as the
                    // number in the text, so 1 and 5 apps get different wording.
                    Text(pluralStringResource(R.plurals.main_watch_apps, apps.size, apps.size))
                }
                // This only sets the flag; the dialog itself is composed below the Scaffold.
                OutlinedButton(onClick = { showIpDialog = true }, content = enterIpButtonLambda)
                Spacer(modifier = Modifier.width(8.dp))
                // Connecting is started directly on the manager; the outcome reaches this screen
                // only through connectionStateFlow.
                OutlinedButton(onClick = { connectionManager.connectWearable() }) {
                    Icon(Icons.Default.Watch, null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.main_connect_wearable))
                }
            }
            // weight(1f) gives the search area all the height left under the status row, inside
            // the Scaffold's padding.
            Box(modifier = Modifier.weight(1f)) {
                // File deletion is handled here by converting the row with toManagedFileInfo and
                // passing it to the file manager view model. App deletion, download, install and
                // open are passed on to the caller's callbacks.
                SearchScreen(
                    searchViewModel = appListViewModel,
                    fileManagerViewModel = fileManagerViewModel,
                    permissionViewModel = permissionViewModel,
                    onDeleteApp = onUninstallApp,
                    onDownloadApp = onDownloadApk,
                    onInstallFile = onInstallFile,
                    onOpenFile = onShowInFileManager,
                    onDeleteFile = { fileManagerViewModel.deleteFile(it.toManagedFileInfo()) }
                )
            }
        }
    }

    if (showIpDialog) {
        // The IP state is created inside the if, so each opening starts from the current
        // lastConnectedIp and an edit is dropped on cancel.
        var ip by remember { mutableStateOf(SettingsStore.lastConnectedIp.value) }
        // Confirm closes the dialog, then passes the text exactly as typed to connectManually. No
        // check is made here, so an empty or malformed IP reaches the manager.
        AlertDialog(
            onDismissRequest = { showIpDialog = false },
            title = { Text(stringResource(R.string.main_enter_ip_title)) },
            text = { OutlinedTextField(value = ip, onValueChange = { ip = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { showIpDialog = false; connectionManager.connectManually(ip) }) {
                    Text(stringResource(R.string.main_connect))
                }
            },
            dismissButton = {
                TextButton(onClick = { showIpDialog = false }, content = { closeIconLambda() })
            }
        )
    }

    // A non-null intentState shows the install prompt. Confirm starts installApps, then calls
    // onDismissIntent so the caller clears the state; without that call the prompt would stay.
    // Dismiss only clears it.
    intentState?.let { details ->
        InstallConfirmationDialog(
            details = details,
            onDismiss = onDismissIntent,
            onConfirm = {
                mainViewModel.installApps(details.uris, details.packageName, details.sourceUri)
                onDismissIntent()
            }
        )
    }

    // Composed on every pass, with the same view model that AppListItem's permissions button
    // selects a package on.
    PermissionManagementDialog(permissionViewModel)
}
