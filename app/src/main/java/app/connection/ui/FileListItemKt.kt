/*
 * Renders one row for a stored app file: a preview image, a column of details chosen by display
 * settings, and a column with install and delete buttons. Each setting is collected from a
 * SettingsStore flow, so the row recomposes whenever a toggle changes. The icon is decoded off the
 * main thread through loadAppIcon; until it arrives, or if decoding yields null, a default
 * resource is drawn at the same size. The buttons only invoke the caller's callbacks, and
 * formatDate turns the download timestamp into text.
 */
package app.connection.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.lorvitia.DimenResIds
import app.lorvitia.StringResIds

import com.selmelia.wearload.filemanager.database.AppFileInfo

import settings.SettingsStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FileListItem(
    file: AppFileInfo,
    onDelete: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier
) {
    val displayFileSize by SettingsStore.displayFileSize.collectAsState()
    val imagePreviewSize by SettingsStore.imagePreviewSize.collectAsState()
    val displayLabel by SettingsStore.displayLabel.collectAsState()
    val displayVersion by SettingsStore.displayVersion.collectAsState()
    val displayPackageName by SettingsStore.displayPackageName.collectAsState()
    val displayDateTime by SettingsStore.displayDateTime.collectAsState()

    // Install is disabled for this app's own package above 5 MB
    val isOfficialLauncher = file.packageName == "com.example.wearapp" && file.fileSize > 5 * 1024 * 1024
    // Keyed on file.filePath, so decoding restarts when the row is recomposed with a different
    // path. It runs on Dispatchers.IO so the disk read and decode stay off the composition thread.
    // A null result leaves the default icon in place.
    val icon by produceState<ImageBitmap?>(initialValue = null, file.filePath) {
        value = withContext(Dispatchers.IO) { loadAppIcon(file) }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // The !! is needed because a delegated property cannot be smart-cast after the null
            // check above.
            Image(
                bitmap = icon!!,
                contentDescription = "${file.appName} icon",
                modifier = Modifier.size(imagePreviewSize.toInt().dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(id = DimenResIds.defaultAppIcon),
                contentDescription = "Default app icon",
                modifier = Modifier.size(imagePreviewSize.toInt().dp)
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (displayLabel) {
                Text(file.appName, style = MaterialTheme.typography.bodyLarge)
            }
            if (displayVersion) {
                // A null versionName hides this line even when the version toggle is on.
                file.versionName?.let {
                    Text(
                        "${stringResource(StringResIds.versionLabel)}: $it",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (displayDateTime) {
                Text(
                    "${stringResource(StringResIds.dateLabel)}: ${formatDate(file.downloadTimestamp)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Bytes are divided by 1024 * 1024 and shown with two decimals, e.g. 5767168 bytes
            // gives 5.50 MB. The format uses the default locale, so the decimal separator can be a
            // comma.
            if (displayFileSize) {
                Text(
                    "${stringResource(StringResIds.sizeLabel)}${"%.2f MB".format(file.fileSize / (1024f * 1024f))}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (displayPackageName) {
                // A null packageName hides this line even when the toggle is on.
                file.packageName?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When isOfficialLauncher is true the button is drawn disabled and ignores clicks,
            // while delete below stays enabled in every case.
            IconButton(
                onClick = onInstall,
                enabled = !isOfficialLauncher
            ) { Icon(Icons.Default.Add, contentDescription = "Install") }

            IconButton(
                onClick = onDelete
            ) { Icon(Icons.Default.Delete, contentDescription = "Delete") }
        }
    }
}

fun formatDate(timestamp: Long): String {
    // Zero is treated as no recorded time and gives "N/A" rather than being formatted as the
    // epoch.
    if (timestamp == 0L) return "N/A"
    val date = Date(timestamp)
    // A new formatter is built on each call. The timestamp is read as milliseconds since the epoch
    // and shown in the default time zone as day.month.year with a 24-hour time.
    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return sdf.format(date)
}
