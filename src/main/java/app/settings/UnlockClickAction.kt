package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import g0.d1_2
import g0.k1_2

/**
 * Counts taps toward unlocking. It only works while allowed and still locked, so taps after the
 * unlock do nothing.
 */
class UnlockClickAction(
    val allowed: Boolean,
    val prefs: SharedPreferences?,
    val context: Context,
    val unlockMessage: String,
    val lockedFormat: String,
    val tweaksUnlockedState: d1_2<Boolean>,
    val unlockCounter: k1_2,
    val toastState: d1_2<Toast?>,
) : () -> Unit {
    override fun invoke() {
        if (allowed && !tweaksUnlockedState.value) {
            val newCount = unlockCounter.g() + 1
            unlockCounter.h(newCount)
            // Cancels the previous toast so fast taps never queue a backlog of messages.
            toastState.value?.cancel()
            // The seventh tap unlocks and saves the flag. prefs must be non-null at this point or
            // the call throws.
            if (unlockCounter.g() >= 7) {
                tweaksUnlockedState.value = true
                prefs!!.edit().putBoolean("tweaks_unlocked", true).apply()
                // Duration 0 is the short toast length.
                val toastObj = Toast.makeText(context, unlockMessage, 0)
                toastState.value = toastObj
                toastState.value?.show()
            } else if (unlockCounter.g() >= 3) {
                val remainingCount = 7 - unlockCounter.g()
                val formattedMessage =
                    String.format(lockedFormat, *arrayOf(remainingCount as Any))
                val toastObj = Toast.makeText(context, formattedMessage, 0)
                toastState.value = toastObj
                toastState.value?.show()
            }
        }
    }
}
