/*
 * Builds the advanced settings screen as a function applied to a ScalingLazyListScope. Each invoke
 * appends items in a fixed order: header, tweak cards, rotation item, button header and dismiss
 * button. The constructor only stores the state holders, coroutine scope and resolver. Each item
 * lambda hands these to the content object it builds, so every item works on the same holder
 * objects the caller owns.
 */
package app.settings

import android.content.ContentResolver
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope
import kotlinx.coroutines.CoroutineScope

class AdvancedSettingsContent(
    val densityDraft: MutableFloatState,
    val testRequested: MutableState<Boolean>,
    val density: Density,
    val coroutineScope: CoroutineScope,
    val resolver: ContentResolver,
    val physicalDensity: MutableFloatState,
    val currentDensity: MutableFloatState,
    val secondsLeft: MutableIntState,
    val userRotation: MutableIntState,
    val onDismiss: () -> Unit,
) : (ScalingLazyListScope) -> Unit {
    override fun invoke(listScope: ScalingLazyListScope) {
        // Header
        listScope.item { SettingsComposables.advancedHeaderItem() }

        // Tweak cards
        listScope.item {
            // TweakCards gets every holder except userRotation, and the holders are passed as
            // references rather than their current values, so any writes to densityDraft or
            // secondsLeft are seen by the caller.
            TweakCards(
                densityDraft,
                testRequested,
                density,
                coroutineScope,
                resolver,
                physicalDensity,
                currentDensity,
                secondsLeft
            ).Content()
        }

        // The rotation item shares the coroutine scope and resolver with the tweak cards but
        // tracks its own state.
        listScope.item { RotationItemContent(coroutineScope, userRotation, resolver).Content() }

        // Dismiss button
        listScope.item { SettingsComposables.advancedButtonHeaderItem() }
        // Kind 1 picks the Button branch of SettingsItemContent, so a tap on that button runs
        // onDismiss. Any nonzero kind would render the same button.
        listScope.item { SettingsItemContent(1, onDismiss).Content() }
    }
}
