/*
 * Draws a middle-dot bullet as one restartable group. Bullet records whether interactionSource
 * changed, keeps the caller's modifier and padding or swaps in defaults, pads the modifier and
 * hands the dot to TextKt.Label. It then registers a DividerLambda so the composer can rerun
 * Bullet with the values it used.
 */
package app.ui.compose;

import app.lambdas.ContentSlot;
import app.layout.PaddingFactory;
import app.layout.PaddingValues;
import app.modifier.Modifier;
import app.modifier.ModifierCompanion;
import app.runtime.RecordValue;
import app.runtime.RestartScope;

public final class Divider {
    public static final Divider INSTANCE;
    public static final PaddingValues PaddingValuesActionSection;

    public final void Bullet(Modifier modifier, ContentSlot interactionSource, PaddingValues padding, RecordValue composer, int changedFlags) {
        composer.startRestartGroup(-1037218251);
        int dirty = changedFlags | 6 | (composer.changed(interactionSource) ? 32 : 16) | 384;
        Modifier modifier2;
        PaddingValues paddingValues;
        if (composer.shouldExecute(dirty & 1, (dirty & 1171) != 1170)) {
            composer.startDefaults();
            if ((changedFlags & 1) != 0 && !composer.getDefaultsInvalid()) {
                composer.skipToGroupEnd();
                modifier2 = modifier;
                paddingValues = padding;
            } else {
                // In this branch the passed padding and modifier are replaced by
                // PaddingFactory.symmetric(4, 2) and the empty ModifierCompanion.INSTANCE.
                paddingValues = PaddingFactory.symmetric(4, 2);
                modifier2 = ModifierCompanion.INSTANCE;
            }
            composer.endDefaults();
            // dirty << 15 lifts the interactionSource entry into Label's slot for it, so 32
            // becomes 1048576. The value 65532 leaves bits 2 and 65536 clear. Label therefore
            // keeps this modifier and interactionSource but defaults color, font size, alignment,
            // text style and maxLines.
            TextKt.Label("\u00b7", PaddingFactory.padding(modifier2, paddingValues), 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, interactionSource, composer, 6, dirty << 15 & 3670016, 65532);
        } else {
            composer.skipToGroupEnd();
            modifier2 = modifier;
            paddingValues = padding;
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new DividerLambda(this, modifier2, interactionSource, paddingValues, changedFlags);
        }
    }

    static {
        INSTANCE = new Divider();
        float size = 2;
        PaddingValuesActionSection = new PaddingValues(size, size, size, size);
    }
}
