/*
 * Turns a step index into a value inside a range and reports it. The index plus a fixed offset is
 * taken in sixteenths, interpolated across the range, clamped, and passed to onValueChange only if
 * it differs from the current target.
 */
package app.ui.compose;

import app.function.UnaryFunction;
import math.MathUtils;
import ranges.ValueRange;

public final class FloatChangeListener implements UnaryFunction {
    public final ValueRange valueRange;
    public final float target;
    public final UnaryFunction onValueChange;
    public final int offset;

    public FloatChangeListener(final int offset, final ValueRange valueRange, final float target, final UnaryFunction onValueChange) {
        this.offset = offset;
        this.valueRange = valueRange;
        this.target = target;
        this.onValueChange = onValueChange;
    }

    @Override
    public final Object invoke(final Object param) {
        // The incoming index is shifted by the stored offset. The cast requires an Integer
        // argument.
        final int step = ((Integer) param).intValue() + offset;
        final ValueRange range = this.valueRange;
        // The step index is mapped onto the range in sixteenths and clamped to it.
        final float value = ((Number) MathUtils.coerceIn(MathUtils.lerp(range.start, range.end, (float) step / 16), range)).floatValue();
        // No callback fires when the value equals target, so choosing the current value again is
        // silent.
        if (value != target) {
            onValueChange.invoke(value);
        }
        return kotlin.Unit.INSTANCE;
    }
}
