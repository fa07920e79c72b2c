package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import g0.d1_2
import g0.k1_2

import s.s0_2

/**
 * Unlock entry. Its click handler is kept in the composer so it survives recomposition unless an
 * input changes.
 */
class UnlockItemContent(
    val allowed: Boolean,
    val prefs: SharedPreferences?,
    val context: Context,
    val unlockMessage: String,
    val lockedFormat: String,
    val tweaksUnlockedState: d1_2<Boolean>,
    val unlockCounter: k1_2,
    val toastState: d1_2<Toast?>,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val itemScope = p1 as u.b_2
        val `$composer` = p2 as g0.u_2
        val `$changed` = p3 as Int
        if (`$composer`.O(
                `$changed` and 1,
                (`$changed` and 17) != 16
            )
        ) {
            val contentPadding = g4.d_2.a
            val startColor = b1.p_2.c(4279900698L)
            val endColor = b1.p_2.c(4281338934L)
            val container = g4.d_2.a(startColor, endColor, `$composer`, 4)
            val modifier = s0_2.a
            val allowedCopy = allowed
            // Recreate the click action when any captured input changed
            val inputsChanged = `$composer`.g(allowedCopy) or
                    `$composer`.h(prefs) or
                    `$composer`.h(context) or
                    `$composer`.f(unlockMessage) or
                    `$composer`.f(lockedFormat)
            var action = `$composer`.L()
            // The empty sentinel means this is the first composition, so no handler is stored yet.
            if (inputsChanged ||
                action === g0.o_2.a
            ) {
                // The state holders are left out of the change check because only their contents
                // change, not the holders themselves.
                val unlockNext = UnlockClickAction(
                    allowed = allowedCopy,
                    prefs = prefs,
                    context = context,
                    unlockMessage = unlockMessage,
                    lockedFormat = lockedFormat,
                    tweaksUnlockedState = tweaksUnlockedState,
                    unlockCounter = unlockCounter,
                    toastState = toastState
                )
                // Stores the handler in the slot just read, so the next pass can reuse it.
                `$composer`.g0(unlockNext)
                action = unlockNext
            }
            @Suppress("UNCHECKED_CAST")
            j4.x_2.g(
                action as () -> Unit,
                SettingsComposables.unlockItemLabel,
                modifier,
                false,
                container,
                0L,
                0L,
                0L,
                SettingsComposables.unlockItemIcon,
                `$composer`,
                805568944
            )
        } else {
            `$composer`.R()
        }
        return Unit
    }
}
