/*
 * Restart-style function object that replays Controls.gradientChip with every argument captured at
 * construction. Each invoke takes the composer from the first argument, derives fresh flags from
 * the stored bitmask, and calls the chip again with the same content, colors, brush, bounds,
 * corner radius and icon.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.function.NullaryFunction;
import controls.Controls;
import lambda.ComposableLambda;
import paint.GradientBrush;
import runtime.Composer;
import runtime.ComposerKt;
import ui.Modifier;

public final class BorderComposable implements BinaryFunction {
    public final NullaryFunction content;
    public final ComposableLambda contentColor;
    public final long start;
    public final boolean enabled;
    public final GradientBrush border;
    public final long end;
    public final long cornerRadius;
    public final ComposableLambda icon;
    public final Modifier modifier;
    /**
     * The caller's changed bitmask. It is not passed straight through; invoke derives new flags
     * from it.
     */
    public final int changed;

    public BorderComposable(final NullaryFunction content, final ComposableLambda contentColor, final Modifier modifier, final boolean enabled, final GradientBrush border, final long start, final long end, final long cornerRadius, final ComposableLambda icon, final int $changed) {
        this.content = content;
        this.contentColor = contentColor;
        this.modifier = modifier;
        this.enabled = enabled;
        this.border = border;
        this.start = start;
        this.end = end;
        this.cornerRadius = cornerRadius;
        this.icon = icon;
        this.changed = $changed;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        final Composer $composer = (Composer) param1;
        // Bit 0 is forced on before updateChangedFlags runs. Example: a stored value of 6 becomes
        // 7. The second untyped argument is not read.
        final int $changed = ComposerKt.updateChangedFlags(changed | 1);
        Controls.gradientChip(content, contentColor, modifier, enabled, border, start, end, cornerRadius, icon, $composer, $changed);
        return kotlin.Unit.INSTANCE;
    }
}
