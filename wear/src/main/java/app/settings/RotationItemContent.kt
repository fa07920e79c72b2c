/*
 * Shows a full-width chip that steps the user rotation through 0, 1, 2, 3 and back to 0 on each
 * tap, with the raw rotation number as its secondary label. Each tap launches a coroutine in the
 * given scope that writes the new value through SystemTweaksManager before updating rotationState.
 */
package app.settings

import android.content.ContentResolver
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Text
import com.selmelia.wearload.SystemTweaksManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RotationItemContent(
    private val scope: CoroutineScope,
    private val rotationState: MutableIntState,
    private val resolver: ContentResolver?
) {
    @Composable
    fun Content() {
        Chip(
            label = rotationLabel,
            onClick = {
                scope.launch {
                    // Wraps around, e.g. 3 + 1 = 4 and 4 % 4 = 0.
                    val rotation = (rotationState.intValue + 1) % 4
                    SystemTweaksManager.setUserRotation(resolver!!, rotation)
                    // The state changes only after setUserRotation returns, so if that call
                    // throws, the chip keeps showing the old value.
                    rotationState.intValue = rotation
                }
            },
            modifier = Modifier.fillMaxWidth(),
            secondaryLabel = { Text(text = rotationState.intValue.toString()) },
            icon = rotationIcon,
            colors = ChipDefaults.chipColors(backgroundColor = Color(0xFF1A1A1A))
        )
    }
}
