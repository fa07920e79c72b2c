/*
 * Holds the arguments of one LabelImpl or BasicWidgets.basicText call so the composer can rerun
 * it. Kind 0, as created by LabelImpl, reruns LabelImpl and any other kind reruns basicText.
 * invoke takes its first argument as the composer and passes both flag words through
 * ChangedFlags.updateChangedFlags, setting the 1 bit in the first.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.function.UnaryFunction;
import app.lambdas.ContentSlot;
import app.lambdas.TextValue;
import app.modifier.Modifier;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import app.style.ColorValue;
import app.view.AlignValue;
import app.widgets.BasicWidgets;
import kotlin.Unit;

public final class TextLambda implements BinaryFunction {
    public final AlignValue shape;
    public final TextValue state;
    public final UnaryFunction content;
    public final ContentSlot interactionSource;
    public final Modifier modifier;
    public final ColorValue textStyle;
    public final long color;
    public final long contentColor;
    public final long borderColor;
    public final long backgroundColor;
    public final int maxLines;
    public final int minWidth;
    public final int minHeight;
    public final boolean enabled;
    public final int changedFlags;
    public final int changedFlags2;
    /**
     * Chosen by the caller; only 0 selects LabelImpl.
     */
    public final int kind;

    /**
     * Arguments travel purely by position. From LabelImpl, contentColor carries fontSize,
     * borderColor letterSpacing, backgroundColor lineHeight, maxLines overflow, enabled softWrap,
     * minWidth maxLines and minHeight minLines. Reordering parameters here or in invoke would swap
     * those values between calls.
     */
    public TextLambda(TextValue state, Modifier modifier, long color, long contentColor, AlignValue shape, long borderColor, ColorValue textStyle, long backgroundColor, int maxLines, boolean enabled, int minWidth, int minHeight, UnaryFunction content, ContentSlot interactionSource, int changedFlags, int changedFlags2, int kind) {
        this.kind = kind;
        this.state = state;
        this.modifier = modifier;
        this.color = color;
        this.contentColor = contentColor;
        this.shape = shape;
        this.borderColor = borderColor;
        this.textStyle = textStyle;
        this.backgroundColor = backgroundColor;
        this.maxLines = maxLines;
        this.enabled = enabled;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.content = content;
        this.interactionSource = interactionSource;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            // Both branches pass the same fields in the same order, and only the target differs.
            case 0 -> TextKt.LabelImpl(this.state, this.modifier, this.color, this.contentColor, this.shape, this.borderColor, this.textStyle, this.backgroundColor, this.maxLines, this.enabled, this.minWidth, this.minHeight, this.content, this.interactionSource, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1), ChangedFlags.updateChangedFlags(this.changedFlags2));
            default -> BasicWidgets.basicText(this.state, this.modifier, this.color, this.contentColor, this.shape, this.borderColor, this.textStyle, this.backgroundColor, this.maxLines, this.enabled, this.minWidth, this.minHeight, this.content, this.interactionSource, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1), ChangedFlags.updateChangedFlags(this.changedFlags2));
        }
        // This always returns Unit.INSTANCE, so the call matters only for its effect on the
        // composer.
        return Unit.INSTANCE;
    }
}
