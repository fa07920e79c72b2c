/*
 * Draws a short vertical tick at a given x. The tick spans the track thickness around the vertical
 * centre and uses the tick thickness as its stroke. Arguments arrive as color, x value and draw
 * scope.
 */
package app.ui.compose;

import app.function.TernaryFunction;
import drawing.DrawScope;
import graphics.LongValue;

/**
 * Draws a short vertical tick at the given x, centred on the track.
 */
public final class GradientTranslator implements TernaryFunction {
    public static final GradientTranslator INSTANCE = new GradientTranslator();

    @Override
    public final Object invoke(
        final Object param1,
        final Object param2,
        final Object param3) {
        final long color = ((LongValue) param1).value;
        final float gradientFraction = ((Number) param2).floatValue();
        final DrawScope $this$drawBehind = (DrawScope) param3;
        // Used directly as the x coordinate, with no scaling by the width.
        final float centerX = gradientFraction;
        // Example: height 20 and a track thickness of 4 px give a tick from y 8 to y 12.
        final float startY = Float.intBitsToFloat((int) ($this$drawBehind.size() & 0xffffffffL)) / 2 - $this$drawBehind.toPx(FileTransferSession.trackThickness) / 2;
        final long startOffset = (long) Float.floatToRawIntBits(centerX) << 32 | Float.floatToRawIntBits(startY) & 0xffffffffL;
        final float endY = Float.intBitsToFloat((int) ($this$drawBehind.size() & 0xffffffffL)) / 2 + $this$drawBehind.toPx(FileTransferSession.trackThickness) / 2;
        final long endOffset = (long) Float.floatToRawIntBits(centerX) << 32 | Float.floatToRawIntBits(endY) & 0xffffffffL;
        // The stroke is tickThickness, not the track thickness that sets the tick's length.
        $this$drawBehind.drawLine(color, startOffset, endOffset, $this$drawBehind.toPx(FileTransferSession.tickThickness));
        return kotlin.Unit.INSTANCE;
    }
}
