package app.ui.render;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import g0.d1_2;
import g0.o_2;
import g0.u_2;
import g0.w_2;

import m1.b0_2;

import n.f1_2;
import n.s_2;

import u0.p_2;

/**
 * Turns a modifier into one that also carries an action modifier and a pointer-input handler. The
 * interaction state these share is remembered once.
 */
public final class ToggleContent implements o6.f_2 {

    public final o6.a_2 checkedProvider;
    public final o6.a_2 enabledProvider;
    public final f1_2 flags;
    public final boolean enabled;

    public ToggleContent(o6.a_2 checkedProvider, o6.a_2 enabledProvider, f1_2 flags, boolean enabled) {
        this.checkedProvider = checkedProvider;
        this.enabledProvider = enabledProvider;
        this.flags = flags;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        p_2 modifier = (p_2) obj;
        u_2 composer = (u_2) obj2;
        ((Number) obj3).intValue();
        // Opened here and closed by p(false) at the end. Every L and g0 call between them must
        // keep its order and its count.
        composer.W(1028118630);
        d1_2 checkedState = w_2.y(this.checkedProvider, composer);
        d1_2 enabledState = w_2.y(this.enabledProvider, composer);
        Object remembered = composer.L();
        g0.h_2 empty = o_2.a;
        if (remembered == empty) {
            // Created once, starting as false, and then shared by the action and the pointer
            // handler.
            remembered = w_2.v(Boolean.FALSE);
            composer.g0(remembered);
        }
        d1_2 interactionState = (d1_2) remembered;
        boolean enabledChanged = composer.f(enabledState);
        Object rememberedAction = composer.L();
        // Rebuilt when enabledState changes, so the action always captures the current state
        // object.
        if (enabledChanged || rememberedAction == empty) {
            rememberedAction = new c.b_2(interactionState, 4, enabledState);
            composer.g0(rememberedAction);
        }
        p_2 actionModifier = s_2.e(modifier, this.flags, this.enabled, null, (o6.a_2) rememberedAction);
        // Uses | rather than ||, so every key is checked on every call. The constants 500 and 60
        // stay the same, so only enabled and checkedState can trigger a rebuild.
        boolean keysChanged = composer.e(500L) | composer.g(this.enabled) | composer.f(checkedState) | composer.e(60L);
        Object rememberedHandler = composer.L();
        if (keysChanged || rememberedHandler == empty) {
            rememberedHandler = new PointerHandler(interactionState, this.enabled, checkedState);
            composer.g0(rememberedHandler);
        }
        // The handler's key is the enabled flag.
        p_2 result = actionModifier.c(new b0_2(Boolean.valueOf(this.enabled), null, (PointerInputEventHandler) rememberedHandler, 6));
        composer.p(false);
        return result;
    }
}
