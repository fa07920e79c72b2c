package app.settings

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Icon

/**
 * Row content that draws one icon with a label and tint.
 */
class ActionButtonContent(
    val icon: ImageVector,
    val label: String,
    val tint: Long,
) {
    @Composable
    fun Content() {
        Icon(icon, label, Modifier.size(24.dp), tint = Color(tint))
    }
}
