package app.ui.compose;

import app.function.BinaryFunction;
import app.function.UnaryFunction;
import controls.Controls;
import ranges.ValueRange;
import runtime.Composer;
import runtime.ComposerKt;
import ui.Modifier;

/**
 * Captures slider arguments for replay; the constructor's $changed is not stored.
 */
public final class ThemedComposable implements BinaryFunction {
    public final float pressed;
    public final UnaryFunction onClick;
    public final Modifier modifier;
    public final boolean enabled;
    public final ValueRange interactionSource;
    public final boolean selected;
    public final FlagValue colors;

    public ThemedComposable(final float pressed, final UnaryFunction onClick, final Modifier modifier, final boolean enabled, final ValueRange interactionSource, final boolean selected, final FlagValue colors, final int $changed) {
        this.pressed = pressed;
        this.onClick = onClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.interactionSource = interactionSource;
        this.selected = selected;
        this.colors = colors;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        final Composer $composer = (Composer) param1;
        // The fixed flag word includes bit 1, so the slider always runs instead of skipping.
        final int $changed = ComposerKt.updateChangedFlags(100691329);
        Controls.slider(pressed, onClick, modifier, enabled, interactionSource, selected, colors, $composer, $changed);
        return kotlin.Unit.INSTANCE;
    }
}
