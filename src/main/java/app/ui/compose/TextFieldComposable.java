/*
 * Replays TextBlobHolder.text with the fourteen stored text, style and behaviour arguments. Three
 * flag words travel with them. The first is OR'd with 1 and updated, the second is updated, and
 * the third is passed as given.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.function.UnaryFunction;
import app.lambdas.ActionLambda;
import app.view.AlignValue;
import runtime.Composer;
import runtime.ComposerKt;
import textlayout.ColorValue;
import ui.Modifier;

public final class TextFieldComposable implements BinaryFunction {
    public final String text;
    public final Modifier style;
    public final long color;
    public final long fontSize;
    public final AlignValue fontWeight;
    public final long letterSpacing;
    public final ColorValue fontFamily;
    public final long lineHeight;
    public final int maxLines;
    public final boolean softWrap;
    public final int minLines;
    public final int overflow;
    public final UnaryFunction onValueChange;
    public final ActionLambda visualTransformation;
    /**
     * The caller's first changed word. Bit 0 is forced on before it is updated.
     */
    public final int changed;
    /**
     * Second flag word. It goes through updateChangedFlags without any bit forced.
     */
    public final int changedFlags;
    /**
     * Third flag word, passed to the text call as given.
     */
    public final int changedFlags2;

    public TextFieldComposable(final String text, final Modifier style, final long color, final long fontSize, final AlignValue fontWeight, final long letterSpacing, final ColorValue fontFamily, final long lineHeight, final int maxLines, final boolean softWrap, final int minLines, final int overflow, final UnaryFunction onValueChange, final ActionLambda visualTransformation, final int $changed, final int changedFlags, final int changedFlags2) {
        this.text = text;
        this.style = style;
        this.color = color;
        this.fontSize = fontSize;
        this.fontWeight = fontWeight;
        this.letterSpacing = letterSpacing;
        this.fontFamily = fontFamily;
        this.lineHeight = lineHeight;
        this.maxLines = maxLines;
        this.softWrap = softWrap;
        this.minLines = minLines;
        this.overflow = overflow;
        this.onValueChange = onValueChange;
        this.visualTransformation = visualTransformation;
        this.changed = $changed;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2) {
        final Composer $composer = (Composer) param1;
        // Example: a stored changed of 0 becomes 1 before updateChangedFlags.
        final int $changed = ComposerKt.updateChangedFlags(changed | 1);
        final int $changed1 = ComposerKt.updateChangedFlags(changedFlags);
        TextBlobHolder.text(text, style, color, fontSize, fontWeight, letterSpacing, fontFamily, lineHeight, maxLines, softWrap, minLines, overflow, onValueChange, visualTransformation, $composer, $changed, $changed1, changedFlags2);
        return kotlin.Unit.INSTANCE;
    }
}
