/*
 * Keeps the composable lambdas for SettingsScreen as vals of one shared instance, so the same
 * lambda objects are passed on every recomposition instead of new ones. Button contents are
 * RowScope extensions, meant to be placed inside a button's Row. Link labels go through LinkLabel,
 * with a globe icon by default and a heart for the two donation links. The Interface section binds
 * each SettingsStore flag to a switch through SwitchRow. The Instructions section pairs two string
 * arrays by index and lets one item be open at a time.
 */
package app.connection.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.SendToMobile
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelia.wearload.R
import kotlinx.coroutines.flow.StateFlow
import settings.SettingsStore

/**
 * The composable lambdas of [SettingsScreen], allocated once: labels of its bar and buttons, and
 * the contents of the Interface, Instructions and Licenses sections.
 */
class SettingsScreenSingletons {

    val titleText: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_title))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back))
    }

    /**
     * The RowScope receiver lets the icon, spacer and text line up horizontally inside the button;
     * the update and ADB labels below are built the same way.
     */
    val installClientButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.SendToMobile, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.settings_install_client))
    }

    val updateClientButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.SendToMobile, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.settings_update_client))
    }

    val openAdbButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Build, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.settings_open_adb))
    }

    /**
     * Each link label takes a string resource id; omitting the icon gives the Public globe.
     */
    val githubButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_site) }
    val youtubeButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_youtube) }
    val forumButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_forum) }
    val xdaButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_xda) }
    val paypalButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_paypal, Icons.Default.Favorite) }
    val boostyButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_boosty, Icons.Default.Favorite) }
    val authorForumButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_author_forum) }
    val authorXdaButton: @Composable RowScope.() -> Unit = { LinkLabel(R.string.link_author_xda) }

    /**
     * The Interface section: the SettingsStore options the log panel and the file rows read.
     */
    val interfaceSection: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Each row reads its flag from the store and writes it back through the setter. The
            // switch moves only once the store's flow emits the new value.
            SwitchRow(R.string.settings_log_visible, SettingsStore.logVisible, SettingsStore::setLogVisible)
            SwitchRow(R.string.settings_display_file_size, SettingsStore.displayFileSize, SettingsStore::setDisplayFileSize)
            SwitchRow(R.string.settings_display_version, SettingsStore.displayVersion, SettingsStore::setDisplayVersion)
            SwitchRow(R.string.settings_display_package_name, SettingsStore.displayPackageName, SettingsStore::setDisplayPackageName)
            SwitchRow(R.string.settings_display_label, SettingsStore.displayLabel, SettingsStore::setDisplayLabel)
            SwitchRow(R.string.settings_display_date_time, SettingsStore.displayDateTime, SettingsStore::setDisplayDateTime)
            // Collected here so the size in the label follows the − and + buttons. The buttons
            // only call the store.
            val previewSize by SettingsStore.imagePreviewSize.collectAsState()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_image_preview_size, previewSize), modifier = Modifier.weight(1f))
                IconButton(onClick = { SettingsStore.decreaseImagePreviewSize() }) { Text("−") }
                IconButton(onClick = { SettingsStore.increaseImagePreviewSize() }) { Text("+") }
            }
        }
    }

    /**
     * The Instructions section: one expandable item per step.
     */
    val instructionsSection: @Composable () -> Unit = {
        val titles = stringArrayResource(R.array.instruction_titles)
        val texts = stringArrayResource(R.array.instruction_texts)
        var expanded by remember { mutableStateOf<Int?>(null) }
        titles.forEachIndexed { index, title ->
            ExpandableInstructionItem(
                title = title,
                expanded = expanded == index,
                onToggle = { expanded = if (expanded == index) null else index }
            ) {
                // texts is indexed with the titles' index, so instruction_texts needs at least as
                // many entries as instruction_titles, or this throws. expanded holds at most one
                // index: with item 2 open, tapping 0 opens 0 and closes 2, and tapping 0 again
                // sets null.
                Text(texts[index], style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    /**
     * The Licenses section: the libraries the app is built with.
     */
    val licensesSection: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // One Text per entry of the licenses array, spaced 4dp apart.
            stringArrayResource(R.array.licenses).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }

    companion object {
        /**
         * Created once, when the class is first used; every caller shares these lambdas.
         */
        val instance = SettingsScreenSingletons()
    }
}

@Composable
private fun LinkLabel(text: Int, icon: androidx.compose.ui.graphics.vector.ImageVector = Icons.Default.Public) {
    Icon(icon, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(text))
}

/**
 * value is a controlled state: the switch shows only what the flow holds. onChange should update
 * the store, or the switch will not move when tapped.
 */
@Composable
private fun SwitchRow(label: Int, value: StateFlow<Boolean>, onChange: (Boolean) -> Unit) {
    val checked by value.collectAsState()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
