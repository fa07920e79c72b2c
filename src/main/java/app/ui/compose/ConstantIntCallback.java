/*
 * Zero-argument callback that sends a fixed integer, chosen by mode, to a one-argument callback.
 * Mode 0 sends -1, 1 sends 1, 2 sends 0, and any other mode sends 2.
 */
package app.ui.compose;

import app.function.NullaryFunction;
import app.function.UnaryFunction;

public final class ConstantIntCallback implements NullaryFunction {
    public final int mode;
    public final UnaryFunction callback;

    public ConstantIntCallback(final UnaryFunction callback, final int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                // The int is autoboxed to Integer to fit the Object parameter.
                callback.invoke(-1);
                break;
            }
            case 1: {
                callback.invoke(1);
                break;
            }
            case 2: {
                callback.invoke(0);
                break;
            }
            default: {
                callback.invoke(2);
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
