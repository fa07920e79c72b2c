/*
 * Draws one watch app as a row: an icon decoded from the app's iconPath, a text column, then
 * download, permissions and delete buttons. Download and delete go to the caller's callbacks. The
 * permissions button instead selects the package on the PermissionViewModel that MainScreen also
 * passes to PermissionManagementDialog.
 */
package app.connection.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.filemanager.FileManagerViewModel
import app.permission.PermissionViewModel
import com.selmelia.wearload.AppInfoEntity
import com.selmelia.wearload.R

/**
 * A row for an app on the watch: its icon, label, package and version, with download, permissions
 * and delete actions.
 */
@Composable
fun AppListItem(
    app: AppInfoEntity,
    onDelete: () -> Unit,
    onDownload: () -> Unit,
    fileManagerViewModel: FileManagerViewModel,
    permissionViewModel: PermissionViewModel,
    modifier: Modifier = Modifier
) {
    // The file is decoded only when iconPath changes, not on every recomposition. A null path, or
    // a file BitmapFactory cannot decode, gives null; then no image is drawn and the text starts
    // at the row's left edge.
    val icon = remember(app.iconPath) { app.iconPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    Row(modifier = modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon?.let { Image(it, null, modifier = Modifier.size(40.dp)) }
        // weight(1f) gives the text all the width left by the icon and the three fixed buttons, so
        // long labels wrap and the buttons stay at the right end.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(app.label, style = MaterialTheme.typography.titleSmall)
            Text(app.packageName, style = MaterialTheme.typography.bodySmall)
            // With a null versionName this line is left out, so rows can differ in height.
            app.versionName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        IconButton(onClick = onDownload) { Icon(Icons.Default.Download, stringResource(R.string.app_download)) }
        // Nothing is opened here; the selection is only stored on the view model.
        IconButton(onClick = { permissionViewModel.selectPackage(app.packageName) }) {
            Icon(Icons.Default.Lock, stringResource(R.string.app_permissions))
        }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, stringResource(R.string.app_delete)) }
    }
}
