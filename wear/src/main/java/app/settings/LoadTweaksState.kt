/*
 * Reads the density and rotation settings through SystemTweaksManager once and copies them into
 * the Compose states, then sets loadedState so later invocations return at once. initReflection
 * runs before any getter, missing values fall back to 0, and resolver must be non-null or the !!
 * throws.
 */
package app.settings

import android.content.ContentResolver
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selmelia.wearload.SystemTweaksManager
import kotlinx.coroutines.CoroutineScope

class LoadTweaksState(
    private val resolver: ContentResolver?,
    private val loadedState: MutableState<Boolean>,
    private val physicalDensity: MutableFloatState,
    private val currentDensity: MutableFloatState,
    private val densityDraft: MutableFloatState,
    private val userRotation: MutableIntState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // loadedState is set only on the last line, so if any step throws it stays false and the
        // next invocation tries the whole load again.
        if (loadedState.value) return
        SystemTweaksManager.initReflection()
        val physical = (SystemTweaksManager.getPhysicalDensity() ?: 0).toFloat()
        // Example: getDensity returning null becomes 0 and currentDensity takes the physical
        // value; returning 320 gives 320f.
        val density = SystemTweaksManager.getDensity(resolver!!) ?: 0
        physicalDensity.floatValue = physical
        // A density of 0 means no override is set, so the physical density applies
        currentDensity.floatValue = if (density == 0) physical else density.toFloat()
        setFloatValue(densityDraft, currentDensity.floatValue)
        userRotation.intValue = SystemTweaksManager.getUserRotation(resolver!!) ?: 0
        loadedState.value = true
    }
}
