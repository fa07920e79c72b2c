/*
 * Replays Controls.slider with the stored value, callback, modifier, enabled flag, range, selected
 * flag and colors. The composer is taken from the first untyped argument.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.function.UnaryFunction;
import controls.Controls;
import ranges.ValueRange;
import runtime.Composer;
import runtime.ComposerKt;
import ui.Modifier;

public final class ThemedComposable implements BinaryFunction {
    public final float value;
    public final UnaryFunction onValueChange;
    public final Modifier modifier;
    public final boolean enabled;
    public final ValueRange valueRange;
    public final boolean selected;
    public final FlagValue colors;

    /**
     * The $changed argument is accepted but not kept in any field.
     */
    public ThemedComposable(final float value, final UnaryFunction onValueChange, final Modifier modifier, final boolean enabled, final ValueRange valueRange, final boolean selected, final FlagValue colors, final int $changed) {
        this.value = value;
        this.onValueChange = onValueChange;
        this.modifier = modifier;
        this.enabled = enabled;
        this.valueRange = valueRange;
        this.selected = selected;
        this.colors = colors;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        final Composer $composer = (Composer) param1;
        // The flags come from a fixed constant, so every call passes the slider the same flags,
        // whatever the caller's flags were.
        final int $changed = ComposerKt.updateChangedFlags(100691329);
        Controls.slider(value, onValueChange, modifier, enabled, valueRange, selected, colors, $composer, $changed);
        return kotlin.Unit.INSTANCE;
    }
}
