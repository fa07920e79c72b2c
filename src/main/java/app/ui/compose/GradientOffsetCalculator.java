/*
 * Draws one segment of a horizontal track behind content. The DrawScope size packs width in the
 * high 32 bits and height in the low 32 bits as float bits. START covers the part up to the
 * fraction and END covers the rest, and right-to-left layouts measure the fraction from the right
 * edge. Both draw at half the height with the track thickness in pixels.
 */
package app.ui.compose;

import app.function.QuaternaryFunction;
import drawing.DrawScope;
import graphics.LongValue;
import unit.LayoutDirection;

/**
 * Draws the horizontal track line: START covers the part up to the fraction,
 * END the rest; both are mirrored for right-to-left layouts.
 */
public final class GradientOffsetCalculator implements QuaternaryFunction {
    /**
     * Mode 0 instance, which draws the part up to the fraction.
     */
    public static final GradientOffsetCalculator START = new GradientOffsetCalculator(0);
    /**
     * Mode 1 instance, which draws the remaining part.
     */
    public static final GradientOffsetCalculator END = new GradientOffsetCalculator(1);
    /**
     * 0 selects the START arm and any other value the END arm.
     */
    public final int mode;

    public GradientOffsetCalculator(final int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(
        final Object param1,
        final Object param2,
        final Object param3,
        final Object param4) {
        switch (mode) {
            case 0: {
                final long color = ((LongValue) param1).value;
                final float gradientFraction = ((Number) param2).floatValue();
                final LayoutDirection layout = (LayoutDirection) param3;
                // Arguments arrive as color, fraction, layout direction and draw scope, in that
                // order.
                final DrawScope $this$drawBehind = (DrawScope) param4;
                final float startX;
                // Example: width 200 and fraction 0.25 draw from 0 to 50 left-to-right, and from
                // 150 to 200 right-to-left.
                if (layout != LayoutDirection.Ltr) {
                    startX = (1 - gradientFraction) * Float.intBitsToFloat((int) ($this$drawBehind.size() >> 32));
                } else {
                    startX = 0;
                }
                // Half the height, so the line runs through the vertical centre.
                final float centerY = Float.intBitsToFloat((int) ($this$drawBehind.size() & 0xffffffffL)) / 2;
                // Offsets pack x into the high and y into the low 32 bits.
                final long startOffset = (long) Float.floatToRawIntBits(startX) << 32 | Float.floatToRawIntBits(centerY) & 0xffffffffL;
                final float endX;
                if (layout != LayoutDirection.Ltr) {
                    endX = Float.intBitsToFloat((int) ($this$drawBehind.size() >> 32));
                } else {
                    endX = Float.intBitsToFloat((int) ($this$drawBehind.size() >> 32)) * gradientFraction;
                }
                final float centerY2 = Float.intBitsToFloat((int) ($this$drawBehind.size() & 0xffffffffL)) / 2;
                final long endOffset = (long) Float.floatToRawIntBits(endX) << 32 | Float.floatToRawIntBits(centerY2) & 0xffffffffL;
                // The stroke width is trackThickness converted to pixels through the draw scope's
                // density.
                $this$drawBehind.drawLine(color, startOffset, endOffset, $this$drawBehind.toPx(FileTransferSession.trackThickness));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                final long color = ((LongValue) param1).value;
                final float gradientFraction = ((Number) param2).floatValue();
                final LayoutDirection layout = (LayoutDirection) param3;
                final DrawScope $this$drawBehind = (DrawScope) param4;
                final float startX;
                if (layout != LayoutDirection.Ltr) {
                    startX = 0;
                } else {
                    // Example: width 200 and fraction 0.25 draw from 50 to 200 left-to-right, and
                    // from 0 to 150 right-to-left, so START and END meet at the same point.
                    startX = Float.intBitsToFloat((int) ($this$drawBehind.size() >> 32)) * gradientFraction;
                }
                final float centerY = Float.intBitsToFloat((int) ($this$drawBehind.size() & 0xffffffffL)) / 2;
                final long startOffset = (long) Float.floatToRawIntBits(startX) << 32 | Float.floatToRawIntBits(centerY) & 0xffffffffL;
                final float endX;
                if (layout != LayoutDirection.Ltr) {
                    endX = (1 - gradientFraction) * Float.intBitsToFloat((int) ($this$drawBehind.size() >> 32));
                } else {
                    endX = Float.intBitsToFloat((int) ($this$drawBehind.size() >> 32));
                }
                final float centerY2 = Float.intBitsToFloat((int) ($this$drawBehind.size() & 0xffffffffL)) / 2;
                final long endOffset = (long) Float.floatToRawIntBits(endX) << 32 | Float.floatToRawIntBits(centerY2) & 0xffffffffL;
                $this$drawBehind.drawLine(color, startOffset, endOffset, $this$drawBehind.toPx(FileTransferSession.trackThickness));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
