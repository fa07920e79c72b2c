/*
 * Captures every argument of one ChipComposables.chip call so the composer can run that call again
 * with the same values. invoke treats its first argument as the composer and ignores the second.
 * It returns Unit.INSTANCE, so only the call's effect on the composer matters.
 */
package app.ui.compose;

import app.chips.ChipComposables;
import app.function.BinaryFunction;
import app.function.NullaryFunction;
import app.function.TernaryFunction;
import app.graphics.StateValue;
import app.items.ItemValue;
import app.layout.PaddingValues;
import app.modifier.Modifier;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import kotlin.Unit;

public final class BadgeLambda implements BinaryFunction {
    public final ItemValue scheme;
    public final NullaryFunction onClick;
    public final Modifier modifier;
    public final ChipBorder border;
    public final StateValue shape;
    public final TernaryFunction trailingContent;
    public final TernaryFunction leadingContent;
    public final PaddingValues padding;
    public final boolean enabled;
    public final ChipColors colors;
    public final int changedFlags;
    public final int changedFlags2;

    public BadgeLambda(ItemValue scheme, NullaryFunction onClick, Modifier modifier, TernaryFunction leadingContent, TernaryFunction trailingContent, ChipColors colors, boolean enabled, PaddingValues padding, StateValue shape, ChipBorder border, int changedFlags, int changedFlags2) {
        this.scheme = scheme;
        this.onClick = onClick;
        this.modifier = modifier;
        this.leadingContent = leadingContent;
        this.trailingContent = trailingContent;
        this.colors = colors;
        this.enabled = enabled;
        this.padding = padding;
        this.shape = shape;
        this.border = border;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The 1 bit is ORed into the first flag word before ChangedFlags.updateChangedFlags, while
        // changedFlags2 is handed on as stored. If obj is not a RecordValue, the cast throws
        // ClassCastException before chip runs.
        ChipComposables.chip(this.scheme, this.onClick, this.modifier, this.leadingContent, this.trailingContent, this.colors, this.enabled, this.padding, this.shape, this.border, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1), this.changedFlags2);
        return Unit.INSTANCE;
    }
}
