/*
 * Starts a PointerInputBlock coroutine through w_2.f for each pointer-input scope. It hands the
 * coroutine the shared interaction state, the focus state and the enabled flag.
 */
package app.ui.render;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import g0.d1_2;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import m1.y_2;

import x6.w_2;

public final class PointerHandler implements PointerInputEventHandler {

    public final d1_2 interactionState;
    public final boolean enabled;
    public final d1_2 focusState;

    public PointerHandler(d1_2 interactionState, boolean enabled, d1_2 focusState) {
        this.interactionState = interactionState;
        this.enabled = enabled;
        this.focusState = focusState;
    }

    @Override
    public final Object invoke(y_2 scope, f6.c_2 continuation) {
        Object result = w_2.f(new PointerInputBlock(scope, this.interactionState, this.enabled, this.focusState, null), continuation);
        // The suspension marker must be returned as is so the caller can resume later. Any other
        // result is replaced with Unit.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }
}
