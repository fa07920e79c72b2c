/*
 * Holds the arguments of one Divider.Bullet call so the composer can rerun it. invoke takes its
 * first argument as the composer and ignores the second.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.lambdas.ContentSlot;
import app.layout.PaddingValues;
import app.modifier.Modifier;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import kotlin.Unit;

public final class DividerLambda implements BinaryFunction {
    public final Divider divider;
    public final Modifier modifier;
    public final ContentSlot interactionSource;
    public final PaddingValues padding;

    public DividerLambda(Divider divider, Modifier modifier, ContentSlot interactionSource, PaddingValues padding, int changedFlags) {
        this.divider = divider;
        this.modifier = modifier;
        this.interactionSource = interactionSource;
        this.padding = padding;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The constant 3073 is 3072 plus 1, so it carries the 1 bit that Bullet tests before it
        // keeps the given modifier and padding.
        this.divider.Bullet(this.modifier, this.interactionSource, this.padding, (RecordValue) obj, ChangedFlags.updateChangedFlags(3073));
        return Unit.INSTANCE;
    }
}
