/*
 * Click handler that counts taps toward unlocking tweaks. It counts only while allowed is true and
 * tweaks are still locked. Each counted tap cancels any toast still held in toastState, so
 * messages never stack.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class UnlockClickAction(
    val allowed: Boolean,
    val prefs: SharedPreferences?,
    val context: Context,
    val unlockMessage: String,
    val lockedFormat: String,
    val tweaksUnlockedState: MutableState<Boolean>,
    val unlockCounter: MutableIntState,
    val toastState: MutableState<Toast?>,
) : () -> Unit {
    override fun invoke() {
        // After unlocking, or while not allowed, taps do nothing and the counter stops growing.
        if (allowed && !tweaksUnlockedState.value) {
            unlockCounter.intValue += 1
            toastState.value?.cancel()
            // On the seventh tap the state flips and tweaks_unlocked is stored through apply,
            // which writes asynchronously. prefs must be non-null at this point.
            if (unlockCounter.intValue >= 7) {
                tweaksUnlockedState.value = true
                prefs!!.edit().putBoolean("tweaks_unlocked", true).apply()
                toastState.value = Toast.makeText(context, unlockMessage, Toast.LENGTH_SHORT)
                toastState.value?.show()
            } else if (unlockCounter.intValue >= 3) {
                // Taps 3 to 6 show a countdown; on tap 4, remainingCount is 7 - 4 = 3. Taps 1 and
                // 2 show nothing.
                val remainingCount = 7 - unlockCounter.intValue
                val formattedMessage =
                    String.format(lockedFormat, remainingCount)
                toastState.value = Toast.makeText(context, formattedMessage, Toast.LENGTH_SHORT)
                toastState.value?.show()
            }
        }
    }
}
