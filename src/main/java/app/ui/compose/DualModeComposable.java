/*
 * Restart lambda for two slot layouts, where the constructor used sets mode. The constructor
 * taking ComposableLambda slots sets mode 0 and replays Components.slotLayout. The one taking
 * BinaryFunction slots sets mode 1 and replays Components.sideSlotLayout. The two int fields swap
 * roles between modes: one is passed through updateChangedFlags and the other is passed as given.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import components.Components;
import lambda.ComposableLambda;
import runtime.Composer;
import runtime.ComposerKt;
import ui.Modifier;

public final class DualModeComposable implements BinaryFunction {
    public final int mode;
    public final Modifier modifier;
    /**
     * In mode 0 this is passed to slotLayout as given. In mode 1 it is the source of the updated
     * changed flags.
     */
    public final int changed;
    public final ComposableLambda content;
    public final BinaryFunction leading;
    public final BinaryFunction trailing;
    /**
     * In mode 0 this is the source of the updated changed flags. In mode 1 it is passed as the
     * last argument of sideSlotLayout.
     */
    public final int flags;

    public DualModeComposable(final Modifier modifier, final int $changed, final ComposableLambda content, final ComposableLambda leadingContent, final ComposableLambda trailingContent, final int contentColor) {
        this.mode = 0;
        this.modifier = modifier;
        this.changed = $changed;
        this.content = content;
        this.leading = leadingContent;
        this.trailing = trailingContent;
        this.flags = contentColor;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        switch (mode) {
            case 0: {
                // The casts rely on mode 0 being set only by the constructor whose slot parameters
                // are ComposableLambda.
                final ComposableLambda leading = (ComposableLambda) this.leading;
                final ComposableLambda trailing = (ComposableLambda) this.trailing;
                final Composer $composer = (Composer) param1;
                // Bit 0 is forced on first. Example: flags 4 becomes 5 before updateChangedFlags.
                final int $changed = ComposerKt.updateChangedFlags(flags | 1);
                Components.slotLayout(modifier, changed, content, leading, trailing, $composer, $changed);
                break;
            }
            default: {
                final Composer $composer = (Composer) param1;
                final int $changed = ComposerKt.updateChangedFlags(changed | 1);
                // The content lambda goes after the two side slots here, whereas in mode 0 it
                // comes before them.
                Components.sideSlotLayout(modifier, leading, trailing, content, $composer, $changed, flags);
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    public DualModeComposable(final Modifier modifier, final BinaryFunction leadingContent, final BinaryFunction trailingContent, final ComposableLambda content, final int $changed, final int contentColor) {
        this.mode = 1;
        this.modifier = modifier;
        this.leading = leadingContent;
        this.trailing = trailingContent;
        this.content = content;
        this.changed = $changed;
        this.flags = contentColor;
    }
}
