/*
 * Replays Components.button with the stored content, modifier, enabled flag, colors, shape, toggle
 * colors and padding lambda. The composer comes from the first untyped argument.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.function.NullaryFunction;
import components.Components;
import graphics.Shape;
import lambda.ComposableLambda;
import runtime.Composer;
import runtime.ComposerKt;
import ui.Modifier;

public final class ForwardingComposable implements BinaryFunction {
    public final NullaryFunction content;
    public final Modifier modifier;
    public final boolean enabled;
    public final ButtonColors colors;
    public final Shape shape;
    public final ToggleColors interactionSource;
    public final ComposableLambda contentPadding;
    /**
     * The caller's changed bitmask. invoke forces bit 0 on and runs it through updateChangedFlags.
     */
    public final int changed;
    /**
     * Passed to the button as given, after the composer and the updated flags.
     */
    public final int changedFlags;

    public ForwardingComposable(final NullaryFunction content, final Modifier modifier, final boolean enabled, final ButtonColors colors, final Shape shape, final ToggleColors interactionSource, final ComposableLambda contentPadding, final int changed, final int changedFlags) {
        this.content = content;
        this.modifier = modifier;
        this.enabled = enabled;
        this.colors = colors;
        this.shape = shape;
        this.interactionSource = interactionSource;
        this.contentPadding = contentPadding;
        this.changed = changed;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        final Composer $composer = (Composer) param1;
        // Example: a stored changed of 0 becomes 1 before updateChangedFlags.
        final int $changed = ComposerKt.updateChangedFlags(changed | 1);
        Components.button(content, modifier, enabled, colors, shape, interactionSource, contentPadding, $composer, $changed, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
