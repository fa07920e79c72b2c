/*
 * Builds the density tuning UI in one of two forms that share the same state objects. The card
 * form draws a TitleCard whose title is the draft density cut to an integer, and whose content is
 * a second TweakCards built in body form. The body form draws a segmented slider over the draft
 * and, under it, DensityActions laid out with the captured density. The form is fixed by which
 * public constructor is called, and the two differ only in the order of their first two
 * parameters.
 */
package app.settings

import android.content.ContentResolver
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.CardDefaults
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.InlineSlider
import androidx.wear.compose.material.InlineSliderDefaults
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TitleCard
import kotlinx.coroutines.CoroutineScope

/**
 * Mode 0 draws the density card as a list item; mode 1 draws the body of that card.
 */
class TweakCards private constructor(
    private val mode: Int,
    private val testRequested: MutableState<Boolean>,
    private val densityDraft: MutableFloatState,
    private val density: Density,
    private val scope: CoroutineScope,
    private val resolver: ContentResolver?,
    private val physicalDensity: MutableFloatState,
    private val currentDensity: MutableFloatState,
    private val secondsLeft: MutableIntState
) {
    /**
     * Selects mode 0, the card form. Both public constructors take the same parameter types in a
     * different order, so the type of the first argument decides the overload: a MutableFloatState
     * first picks this one.
     */
    constructor(
        densityDraft: MutableFloatState,
        testRequested: MutableState<Boolean>,
        density: Density,
        scope: CoroutineScope,
        resolver: ContentResolver?,
        physicalDensity: MutableFloatState,
        currentDensity: MutableFloatState,
        secondsLeft: MutableIntState
    ) : this(0, testRequested, densityDraft, density, scope, resolver, physicalDensity, currentDensity, secondsLeft)

    /**
     * A MutableState<Boolean> as the first argument picks this constructor and mode 1; the card
     * form's content uses it to build its body.
     */
    constructor(
        testRequested: MutableState<Boolean>,
        densityDraft: MutableFloatState,
        density: Density,
        scope: CoroutineScope,
        resolver: ContentResolver?,
        physicalDensity: MutableFloatState,
        currentDensity: MutableFloatState,
        secondsLeft: MutableIntState
    ) : this(1, testRequested, densityDraft, density, scope, resolver, physicalDensity, currentDensity, secondsLeft)

    /**
     * In the card form, each recomposition of the card content creates a fresh body-form
     * TweakCards from the same states.
     */
    @Composable
    fun Content() {
        // Any mode other than 0 falls through to the body branch; the public constructors only
        // ever set 0 or 1.
        when (mode) {
            // onClick is empty, so tapping the card does nothing. The title reads the draft, so it
            // recomposes as the slider moves.
            0 -> TitleCard(
                onClick = {},
                title = { Text(text = densityDraft.floatValue.toInt().toString()) },
                modifier = Modifier.fillMaxWidth(),
                backgroundPainter = CardDefaults.cardBackgroundPainter(
                    startBackgroundColor = Color(0xFF1A1A1A),
                    endBackgroundColor = Color(0xFF0A0A0A)
                ),
                content = {
                    TweakCards(
                        testRequested,
                        densityDraft,
                        density,
                        scope,
                        resolver,
                        physicalDensity,
                        currentDensity,
                        secondsLeft
                    ).Content()
                }
            )
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The draft is only written while testRequested is true, so the slider moves only
                // during a test.
                InlineSlider(
                    value = densityDraft.floatValue,
                    onValueChange = { value ->
                        if (testRequested.value) {
                            // With 15 steps over 100..420 there are 17 positions 20 apart (100,
                            // 120, …, 420), so each press of the slider's buttons moves the draft
                            // by 20.
                            densityDraft.floatValue = value
                        }
                    },
                    steps = 15,
                    decreaseIcon = { Icon(InlineSliderDefaults.Decrease, "Decrease") },
                    increaseIcon = { Icon(InlineSliderDefaults.Increase, "Increase") },
                    valueRange = 100.0f..420.0f,
                    segmented = true
                )
                // The fixed gap sits outside the provider below, so it uses the ambient density.
                Spacer(modifier = Modifier.height(8.dp))
                // The actions below are laid out with the captured density, not the current one
                CompositionLocalProvider(LocalDensity provides density) {
                    // The same state objects are passed through unchanged, so any write to them
                    // shows at once in this slider and in the card title.
                    DensityActions(
                        testRequested,
                        scope,
                        resolver,
                        densityDraft,
                        physicalDensity,
                        currentDensity,
                        secondsLeft
                    ).Content()
                }
            }
        }
    }
}
