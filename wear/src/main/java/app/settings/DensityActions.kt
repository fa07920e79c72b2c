/*
 * Draws the row of four small buttons that drive the density test on the advanced settings page.
 * It only reads and writes shared Compose states: setting testRequested hands the timed test to
 * whoever watches that state, and Cancel and Confirm launch ApplyDensity in the given scope. Those
 * two pass the current and draft densities in swapped order, with 1 for Cancel and 0 for Confirm
 * as the last argument.
 */
package app.settings

import android.content.ContentResolver
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Test shows the draft for a while (the seconds left replace its icon), Reset moves the draft back
 * to the physical density, Cancel restores the current density and Confirm keeps the draft.
 */
class DensityActions(
    private val testRequested: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val resolver: ContentResolver?,
    private val densityDraft: MutableFloatState,
    private val physicalDensity: MutableFloatState,
    private val currentDensity: MutableFloatState,
    private val secondsLeft: MutableIntState,
) {
    @Composable
    fun Content() {
        Row {
            // While a test runs, the first slot is a countdown whose tap does nothing, so a second
            // test cannot be requested until this one ends.
            if (testRequested.value) {
                Button(onClick = {}, modifier = Modifier.size(ButtonDefaults.SmallButtonSize)) {
                    Text(secondsLeft.intValue.toString())
                }
            } else {
                action(Icons.Rounded.Visibility, "Test") { testRequested.value = true }
            }
            action(Icons.Rounded.Refresh, "Reset") { setFloatValue(densityDraft, physicalDensity.floatValue) }
            action(Icons.Rounded.Close, "Cancel") {
                // The click handler is not a coroutine, so the work is launched in the passed
                // scope, and ApplyDensity's result is invoked with that launched coroutine's
                // scope.
                scope.launch { ApplyDensity(resolver, testRequested, currentDensity, densityDraft, 1)(this) }
            }
            action(Icons.Rounded.Done, "Confirm") {
                scope.launch { ApplyDensity(resolver, testRequested, densityDraft, currentDensity, 0)(this) }
            }
        }
    }

    @Composable
    private fun action(icon: ImageVector, label: String, onClick: () -> Unit) {
        // The label is the icon's content description. The label is never drawn as visible text.
        Button(onClick = onClick, modifier = Modifier.size(ButtonDefaults.SmallButtonSize)) { Icon(icon, label) }
    }
}
