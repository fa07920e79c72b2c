package app.settings

import android.content.ContentResolver
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.selmelia.wearload.SystemTweaksManager
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the chosen density; mode 0 passes false and any other mode passes true as the last
 * argument of [SystemTweaksManager.setDensity].
 */
class ApplyDensity(
    val resolver: ContentResolver?,
    val testRequested: MutableState<Boolean>,
    val densityState: MutableFloatState,
    val densityDraft: MutableFloatState,
    val mode: Int
) : suspend (CoroutineScope) -> Unit {

    /**
     * Both branches end the test and copy the chosen density into the draft before writing;
     * they differ only in the last flag.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                testRequested.value = false
                setFloatValue(densityDraft, densityState.floatValue)
                // The float is truncated to an integer before writing, so 320.7 is stored as 320.
                SystemTweaksManager.setDensity(resolver!!, densityState.floatValue.toInt(), false)
            }
            else -> {
                testRequested.value = false
                densityDraft.floatValue = densityState.floatValue
                SystemTweaksManager.setDensity(resolver!!, densityState.floatValue.toInt(), true)
            }
        }
    }
}
