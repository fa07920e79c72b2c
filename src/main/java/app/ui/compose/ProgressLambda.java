/*
 * Stores every argument of one ChipComposables.styledChip call so the composer can run that call
 * again. Beyond the fields BadgeLambda keeps for chip, it also holds interactionSource and
 * elevation. invoke takes its first argument as the composer, ignores the second and returns
 * Unit.INSTANCE, so only the call's effect matters.
 */
package app.ui.compose;

import app.chips.ChipComposables;
import app.function.BinaryFunction;
import app.function.NullaryFunction;
import app.function.TernaryFunction;
import app.graphics.StateValue;
import app.items.ItemValue;
import app.lambdas.ContentSlot;
import app.layout.PaddingValues;
import app.modifier.Modifier;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import kotlin.Unit;

public final class ProgressLambda implements BinaryFunction {
    public final ItemValue scheme;
    public final NullaryFunction onClick;
    public final Modifier modifier;
    public final ChipBorder border;
    public final StateValue shape;
    public final TernaryFunction trailingContent;
    public final TernaryFunction leadingContent;
    public final PaddingValues padding;
    public final ContentSlot interactionSource;
    public final float elevation;
    public final boolean enabled;
    public final ChipColors colors;
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * Callers pass interactionSource second and elevation after border. invoke forwards these in
     * the same positions to styledChip, so a change to either parameter list must be mirrored in
     * the other.
     */
    public ProgressLambda(ItemValue scheme, ContentSlot interactionSource, NullaryFunction onClick, Modifier modifier, TernaryFunction leadingContent, TernaryFunction trailingContent, ChipColors colors, boolean enabled, PaddingValues padding, StateValue shape, ChipBorder border, float elevation, int changedFlags, int changedFlags2) {
        this.scheme = scheme;
        this.interactionSource = interactionSource;
        this.onClick = onClick;
        this.modifier = modifier;
        this.leadingContent = leadingContent;
        this.trailingContent = trailingContent;
        this.colors = colors;
        this.enabled = enabled;
        this.padding = padding;
        this.shape = shape;
        this.border = border;
        this.elevation = elevation;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Both flag words pass through ChangedFlags.updateChangedFlags, and only the first also
        // has the 1 bit ORed in. If obj is not a RecordValue, the cast throws ClassCastException
        // before styledChip runs.
        ChipComposables.styledChip(this.scheme, this.interactionSource, this.onClick, this.modifier, this.leadingContent, this.trailingContent, this.colors, this.enabled, this.padding, this.shape, this.border, this.elevation, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1), ChangedFlags.updateChangedFlags(this.changedFlags2));
        return Unit.INSTANCE;
    }
}
