/*
 * Draws a settings entry whose form depends on kind. Kind 0 gives a chip with a title, a
 * description and an icon from SettingsComposables over a two-color gradient background. Any other
 * kind gives a default-size dark button labelled for dismissal. Both forms call the same onClick,
 * so the caller decides what a tap does.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults

class SettingsItemContent(
    val kind: Int,
    val onClick: () -> Unit,
) {
    @Composable
    fun Content() {
        // Callers pass 0 for the tweaks entry and 1 for the dismiss button. Because the second
        // case is else, every nonzero kind renders the button.
        when (kind) {
            // Gradient direction follows the layout direction
            0 -> Chip(
                label = SettingsComposables.tweaksItemTitle,
                onClick = onClick,
                modifier = Modifier.padding(vertical = 4.dp),
                secondaryLabel = SettingsComposables.tweaksItemDescription,
                icon = SettingsComposables.tweaksItemIcon,
                colors = ChipDefaults.gradientBackgroundChipColors(Color(0xFFFF9800), Color(0xFFF60505)),
            )

            else -> Button(
                onClick = onClick,
                modifier = Modifier.size(ButtonDefaults.DefaultButtonSize),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF1A1A1A)),
                content = SettingsComposables.dismissButtonLabel,
            )
        }
    }
}
