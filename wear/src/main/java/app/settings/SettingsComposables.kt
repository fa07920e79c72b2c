/*
 * Holds the settings screens' fixed pieces as composable lambdas that callers plug into slots:
 * headers, item titles and descriptions, icons and button labels. Each lambda's receiver scope
 * (RowScope, BoxScope, ColumnScope) matches the slot it fills, so it can only be invoked inside
 * that layout. Texts are read from string resources at composition time and follow the device
 * language. The two orientation values at the end sit outside the object.
 */
package app.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BackHand
import androidx.compose.material.icons.rounded.DisplaySettings
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Text
import com.selmelia.wearload.R

/**
 * This accent colour is shared by the header icons, the back arrow and the rotation icon.
 */
private val accent = Color(0xFF00E5FF)

/** The fixed texts and icons of the settings lists. */
object SettingsComposables {
    // Stacks the icon and a bold, widely spaced title, then leaves a 10 dp gap before the first
    // list item.
    val settingsHeaderItem: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.Settings, null, Modifier.size(24.dp), tint = accent)
            Text(stringResource(R.string.settings_header_info_tools), fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
        }
    }
    val permissionsHeaderItem: @Composable () -> Unit = { sectionHeader(stringResource(R.string.settings_permissions_header)) }
    // The text is uppercased at runtime, so the resource can be stored in any case and still shows
    // as a capitalised header.
    val footerHeaderItem: @Composable () -> Unit = { sectionHeader(stringResource(R.string.about_app).uppercase()) }
    val tweaksItemTitle: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_tweaks_danger_title), fontWeight = FontWeight.Bold)
    }
    val tweaksItemDescription: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_tweaks_danger_desc), fontSize = 10.sp)
    }
    // Tinted black rather than with the accent.
    val tweaksItemIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Rounded.BackHand, null, tint = Color.Black) }
    val unlockItemLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
    }
    // The version name and number are literals here and are not read from the installed package.
    val unlockItemVersion: @Composable ColumnScope.() -> Unit = {
        Text(stringResource(R.string.version_info, "3.0.9", 39), color = Color.LightGray, fontSize = 11.sp)
    }
    // The padding comes after size, so the 8 dp is taken from inside the 32 dp box and the icon is
    // drawn in 32 by 24 dp.
    val advancedHeaderItem: @Composable () -> Unit = {
        Icon(Icons.Rounded.DisplaySettings, null, Modifier.size(32.dp).padding(bottom = 8.dp), tint = accent)
    }
    val advancedButtonHeaderItem: @Composable () -> Unit = { Spacer(Modifier.height(12.dp)) }
    // Unlike the other texts, "Back" is a fixed English content description.
    val dismissButtonLabel: @Composable BoxScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = accent)
    }
    val confirmInstallLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.confirm_install), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    // Both section headers use this helper, so changing it restyles both at once.
    @Composable
    private fun sectionHeader(text: String) = Text(text, color = Color.Gray, fontSize = 12.sp)
}

/**
 * "ORIENTATION" is fixed English rather than a string resource, so it is not translated.
 */
val rotationLabel: @Composable RowScope.() -> Unit = { Text("ORIENTATION") }
val rotationIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Rounded.ScreenRotation, null, tint = accent) }
