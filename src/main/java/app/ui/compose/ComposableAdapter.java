/*
 * Replays Components.pageIndicator with the stored host holder, modifier, flags, colors,
 * elevation, radius and shape. The composer is taken from the first untyped argument, and the
 * second argument is not read.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import components.Components;
import graphics.Shape;
import app.normenia.HostHolder;
import runtime.Composer;
import runtime.ComposerKt;
import ui.Modifier;

public final class ComposableAdapter implements BinaryFunction {
    public final HostHolder source;
    public final Modifier modifier;
    public final int flags;
    public final long background;
    public final long foreground;
    public final float elevation;
    public final float radius;
    public final Shape shape;

    /**
     * The $changed argument is accepted but not kept in any field.
     */
    public ComposableAdapter(final HostHolder source, final Modifier modifier, final int flags, final long background, final long foreground, final float elevation, final float radius, final Shape shape, final int $changed) {
        this.source = source;
        this.modifier = modifier;
        this.flags = flags;
        this.background = background;
        this.foreground = foreground;
        this.elevation = elevation;
        this.radius = radius;
        this.shape = shape;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        final Composer $composer = (Composer) param1;
        // Flags come from updateChangedFlags on the constant 1, so the indicator receives the same
        // flags on every call, whatever the caller's flags were.
        final int $changed = ComposerKt.updateChangedFlags(1);
        Components.pageIndicator(source, modifier, flags, background, foreground, elevation, radius, shape, $composer, $changed);
        return kotlin.Unit.INSTANCE;
    }
}
