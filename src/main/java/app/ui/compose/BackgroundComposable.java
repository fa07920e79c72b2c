/*
 * Emits a spacer whose width follows the transform's pivotY and whose height is startOffset. Mode
 * 0 sizes the width as (1 - pivotY) * offset and any other mode as pivotY * offset, so a pair of
 * instances sharing progress and offset split offset between them. The composer and the changed
 * flags arrive as the two untyped arguments and go through a skip check before anything is
 * emitted.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import layout.ModifierKt;
import layout.SpacerKt;
import runtime.Composer;
import app.ui.render.TransformState;
import ui.Modifier;
import ui.ModifierCompanion;

public final class BackgroundComposable implements BinaryFunction {
    /**
     * Picks the branch in invoke: 0 uses the complement of pivotY, any other value uses pivotY
     * directly.
     */
    public final int mode;
    public final TransformState progress;
    public final float offset;
    public final float startOffset;

    public BackgroundComposable(final TransformState progress, final float offset, final float startOffset, final int mode) {
        this.mode = mode;
        this.progress = progress;
        this.offset = offset;
        this.startOffset = startOffset;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        switch (mode) {
            case 0: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                // Example: $changed = 2 passes 0 and false, so the composer may take the skip
                // branch; $changed = 3 passes 1 and true.
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    // Example: pivotY 0.25 and offset 40 give a width of 0.75 * 40 = 30.
                    final float xOffset = (1 - this.progress.pivotY) * this.offset;
                    final Modifier modifier = ModifierKt.height(ModifierKt.width(ModifierCompanion.INSTANCE, xOffset), this.startOffset);
                    SpacerKt.spacer($composer, modifier);
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                final Composer $composer = (Composer) param1;
                final int $changed = ((Number) param2).intValue();
                if ($composer.shouldExecute($changed & 1, ($changed & 3) != 2)) {
                    // With the same pivotY 0.25 and offset 40 the width is 10, so together with
                    // mode 0's 30 the two spacers add up to offset.
                    final float xOffset = this.progress.pivotY * this.offset;
                    final Modifier modifier = ModifierKt.height(ModifierKt.width(ModifierCompanion.INSTANCE, xOffset), this.startOffset);
                    SpacerKt.spacer($composer, modifier);
                } else {
                    $composer.skipToGroupEnd();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
