/*
 * Maps an enabled flag to a remembered color or style. Mode 0 reads ButtonColors and picks
 * backgroundColor or disabledBackgroundColor. Any other mode reads ToggleColors and picks
 * enabledStyle or disabledStyle. Both modes hold the choice in rememberUpdatedState inside two
 * nested composer groups and return the state's current value. The third argument is not read.
 */
package app.ui.compose;

import app.function.TernaryFunction;
import graphics.LongValue;
import runtime.Composer;
import runtime.ComposerKt;
import runtime.State;
import style.StyleValue;

public final class ColorStateProvider implements TernaryFunction {
    public final int mode;
    /**
     * Must be a ButtonColors for mode 0 and a ToggleColors for any other mode, or the cast in
     * invoke throws ClassCastException.
     */
    public final Object source;

    public ColorStateProvider(final int mode, final Object source) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object invoke(final Object param1, final Object param2, final Object param3) {
        switch (mode) {
            case 0: {
                final boolean state = (Boolean) param1;
                final Composer $composer = (Composer) param2;
                // Each startGroup in this method is closed by a matching endGroup(false) before
                // returning, and the inner group closes first, so the group nesting stays
                // balanced.
                $composer.startGroup(1229244687);
                final ButtonColors colors = (ButtonColors) source;
                $composer.startGroup(1231512468);
                final long targetValue = state ? colors.backgroundColor : colors.disabledBackgroundColor;
                // The chosen color is boxed in a LongValue so it can be held in the State and read
                // back through getValue.
                final State color = ComposerKt.rememberUpdatedState(new LongValue(targetValue), $composer);
                $composer.endGroup(false);
                final long value = ((LongValue) color.getValue()).value;
                $composer.endGroup(false);
                // The result is boxed again because the function returns Object.
                return new LongValue(value);
            }
            default: {
                final boolean state = (Boolean) param1;
                final Composer $composer = (Composer) param2;
                $composer.startGroup(1963601395);
                final ToggleColors colors = (ToggleColors) source;
                $composer.startGroup(-120139749);
                final State color = ComposerKt.rememberUpdatedState(state ? colors.enabledStyle : colors.disabledStyle, $composer);
                $composer.endGroup(false);
                final StyleValue value = (StyleValue) color.getValue();
                $composer.endGroup(false);
                return value;
            }
        }
    }
}
