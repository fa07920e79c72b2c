/*
 * Holds six values and, when invoked with a composer and an integer, passes them with that
 * composer to f5.a_2.a. The integer only has to be non-null, and the flags come from the stored
 * changed mask.
 */
package app.ui.render;

import g0.u_2;
import g0.w_2;

import kotlin.Unit;

import u0.p_2;

public final class FrameContent implements o6.e_2 {

    public final o6.c_2 first;
    public final o6.c_2 second;
    public final p_2 modifier;
    public final o6.c_2 third;
    public final o0.d_2 fourth;
    public final int changed;

    public FrameContent(o6.c_2 first, o6.c_2 second, p_2 modifier, o6.c_2 third, o0.d_2 fourth, int changed) {
        this.first = first;
        this.second = second;
        this.modifier = modifier;
        this.third = third;
        this.fourth = fourth;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        u_2 composer = (u_2) obj;
        ((Integer) obj2).getClass();
        // Bit 1 is set on the stored mask before w_2.C, so the caller's integer never reaches the
        // flags.
        int flags = w_2.C(this.changed | 1);
        f5.a_2.a(this.first, this.second, this.modifier, this.third, this.fourth, composer, flags);
        return Unit.INSTANCE;
    }
}
