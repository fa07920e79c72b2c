/*
 * Draws the unlock title card and wires its click to an UnlockClickAction built from this object's
 * inputs. The action is remembered across recompositions and keyed only on the plain inputs. The
 * holders it captures belong to the caller, so the tap count, unlock flag and current toast it
 * updates stay in place across recompositions. Other UI reading the same holders sees those
 * changes, for example the tweaks entry appearing once unlocked.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material.CardDefaults
import androidx.wear.compose.material.TitleCard

/**
 * Unlock entry. Its click handler is remembered so it survives recomposition unless an input
 * changes.
 */
class UnlockItemContent(
    val allowed: Boolean,
    val prefs: SharedPreferences?,
    val context: Context,
    val unlockMessage: String,
    val lockedFormat: String,
    val tweaksUnlockedState: MutableState<Boolean>,
    val unlockCounter: MutableIntState,
    val toastState: MutableState<Toast?>,
) {
    /**
     * If a key changes, for example allowed flipping from false to true, a new action is built. It
     * captures the same holders, so unlockCounter keeps its count, say 4, instead of resetting to
     * 0.
     */
    @Composable
    fun Content() {
        // The state holders are left out of the keys because only their contents change, not the
        // holders themselves.
        val action = remember(allowed, prefs, context, unlockMessage, lockedFormat) {
            UnlockClickAction(
                allowed = allowed,
                prefs = prefs,
                context = context,
                unlockMessage = unlockMessage,
                lockedFormat = lockedFormat,
                tweaksUnlockedState = tweaksUnlockedState,
                unlockCounter = unlockCounter,
                toastState = toastState
            )
        }
        // The whole card is the tap target, so each tap calls action.invoke(). The title and body
        // come from SettingsComposables, and the background paints a two-color gradient.
        TitleCard(
            onClick = action,
            title = SettingsComposables.unlockItemLabel,
            modifier = Modifier.fillMaxWidth(),
            backgroundPainter = CardDefaults.cardBackgroundPainter(Color(0xFF1A1A1A), Color(0xFF300C36)),
            content = SettingsComposables.unlockItemVersion,
        )
    }
}
