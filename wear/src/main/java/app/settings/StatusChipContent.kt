package app.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.wear.compose.material.Icon

/**
 * Status chip icon; it takes no label, so the icon has no content description.
 */
class StatusChipContent(
    val icon: ImageVector,
    val enabled: Boolean,
) {
    @Composable
    fun Content() {
        // Enabled uses the same green as the granted status; disabled is gray.
        Icon(icon, null, tint = if (enabled) Color(0xFF00FF9D) else Color.Gray)
    }
}
