/*
 * Composes a chip's body from captured settings. When the composer requires execution, it layers a
 * focus callback, a pointer-input handler and a remembered state callback onto the given modifier.
 * It then passes the chip state's model, shape, line limit, icon and a selected flag to
 * Label.chip, together with an inner composable that draws the content with the given spacing.
 */
package app.ui.chip

import app.callback.StateCallback
import app.focus.FocusTarget
import app.function.BinaryFunction
import app.function.UnaryFunction
import app.icon.IconHolder
import app.layout.Shape
import app.node.NodeModifiers
import app.pointer.PointerInputElement
import app.semantics.CallbackModifiers
import app.state.MutableState
import app.state.RecordValue
import app.state.SlotMarker
import app.ui.compose.Label
import app.ui.lambda.ComposableLambda
import app.ui.lambda.ComposableLambdas
import app.ui.modifier.ComposeModifier
import app.ui.modifier.Modifier
import kotlin.jvm.internal.a0_2

class ChipContentLambda(
    @JvmField val enabled: Boolean,
    focusTarget: FocusTarget,
    @JvmField val chipState: ChipState,
    @JvmField val modifier: Modifier,
    @JvmField val colors: ChipColors,
    @JvmField val shape: Shape,
    @JvmField val maxLines: Int,
    @JvmField val icon: IconHolder,
    @JvmField val label: a0_2,
    @JvmField val selectedState: MutableState<Boolean>,
    @JvmField val spacing: Float,
    @JvmField val content: ComposableLambda
) : BinaryFunction<RecordValue, Int, Unit> {
    override fun invoke(composer: RecordValue, changed: Int) {
        // The second flag is false only when the low two bits of changed equal 2; for example,
        // changed = 6 gives false and changed = 7 gives true.
        if (!composer.shouldExecute(changed and 0x1, !((changed and 0x3) == 0x2))) {
            composer.skipToGroupEnd()
        } else {
            val state = chipState
            val model = state.model
            val focusModifier = NodeModifiers.attach(modifier, ChipCallbacks(label, 0))
            val pointerHandler = ChipPointerHandler(enabled, label, selectedState, colors)
            val pointerModifier = focusModifier.then(PointerInputElement(colors, enabled, pointerHandler, 4))
            val stateChanged = composer.changed(state)
            // The state callback is remembered and rebuilt only when chipState changed or the slot
            // is still empty, so recompositions otherwise keep the same callback.
            var callback = composer.rememberedValue()
            if (stateChanged || callback === SlotMarker.empty) {
                callback = StateCallback(selectedState, 4, state)
                composer.updateRememberedValue(callback)
            }
            val chipModifier = CallbackModifiers.withCallback(pointerModifier, callback as UnaryFunction<*, *>)
                .then(ComposeModifier.instance)
            // The chip shows as selected only while it is enabled and selectedState holds true.
            // The inner lambda is created under a fixed key, so the composer can match it across
            // recompositions.
            Label.chip(
                model,
                chipModifier,
                shape,
                maxLines,
                0f,
                icon,
                enabled && selectedState.value,
                null,
                null,
                ComposableLambdas.create(
                    667051352,
                    ChipInnerLambda(spacing, state, content),
                    composer
                ),
                composer,
                0x1b0c00
            )
        }
    }
}
