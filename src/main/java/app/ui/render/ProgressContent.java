/*
 * Stores five values and replays them, together with the supplied composer, into f5.a_2.e.
 */
package app.ui.render;

import g0.u_2;
import g0.w_2;

import kotlin.Unit;

import u0.p_2;

public final class ProgressContent implements o6.e_2 {

    public final boolean enabled;
    public final o6.a_2 action;
    public final u0.h_2 extra;
    public final p_2 modifier;
    public final o0.d_2 options;

    /**
     * The changed argument is not kept anywhere.
     */
    public ProgressContent(boolean enabled, o6.a_2 action, u0.h_2 extra, p_2 modifier, o0.d_2 options, int changed) {
        this.enabled = enabled;
        this.action = action;
        this.extra = extra;
        this.modifier = modifier;
        this.options = options;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        u_2 composer = (u_2) obj;
        ((Integer) obj2).getClass();
        // The flags come from a fixed mask, so they are the same on every invocation.
        int flags = w_2.C(224641);
        f5.a_2.e(this.enabled, this.action, this.extra, this.modifier, this.options, composer, flags);
        return Unit.INSTANCE;
    }
}
