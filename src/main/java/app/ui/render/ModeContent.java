/*
 * Carries the arguments for one of two composable calls, and invoke forwards them together with
 * the composer it receives. The constructor chosen sets kind and decides what primary and
 * secondary hold. Because of that, invoke's casts depend on each constructor staying paired with
 * its branch.
 */
package app.ui.render;

import g0.u_2;
import g0.w_2;

import kotlin.Unit;

import n.f1_2;

import u0.p_2;

public final class ModeContent implements o6.e_2 {

    // selects which composable invoke forwards to
    public final int kind;
    public final o6.a_2 function;
    public final p_2 modifier;
    /**
     * Holds an f1.b_2 when kind is 0 and a g4.c_2 otherwise.
     */
    public final Object primary;
    public final boolean flag;
    /**
     * Holds an s.k0_2 when kind is 0 and a g4.c_2 otherwise.
     */
    public final Object secondary;
    public final b1.k0_2 session;
    public final f1_2 extra;
    public final o0.d_2 options;
    public final int changed;

    /**
     * Sets kind 0, which routes invoke to j4.x_2.a.
     */
    public ModeContent(o6.a_2 function, p_2 modifier, f1.b_2 primary, boolean flag, s.k0_2 secondary, b1.k0_2 session, f1_2 extra, o0.d_2 options, int changed) {
        this.kind = 0;
        this.function = function;
        this.modifier = modifier;
        this.primary = primary;
        this.flag = flag;
        this.secondary = secondary;
        this.session = session;
        this.extra = extra;
        this.options = options;
        this.changed = changed;
    }

    /**
     * Sets kind 1, which routes invoke to a.a_2.e. Note that flag comes before primary in the
     * parameter order here.
     */
    public ModeContent(o6.a_2 function, p_2 modifier, boolean flag, g4.c_2 primary, b1.k0_2 session, g4.c_2 secondary, f1_2 extra, o0.d_2 options, int changed) {
        this.kind = 1;
        this.function = function;
        this.modifier = modifier;
        this.flag = flag;
        this.primary = primary;
        this.session = session;
        this.secondary = secondary;
        this.extra = extra;
        this.options = options;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Kind 0 breaks out to the call after the switch, and every other value goes to a.a_2.e.
        // Both paths check the integer for null and set bit 1 on the stored mask.
        switch (this.kind) {
            case 0:
                break;
            default:
                u_2 composer = (u_2) obj;
                ((Integer) obj2).getClass();
                int flags = w_2.C(this.changed | 1);
                a.a_2.e(this.function, this.modifier, this.flag, (g4.c_2) this.primary, this.session, (g4.c_2) this.secondary, this.extra, this.options, composer, flags);
                return Unit.INSTANCE;
        }
        u_2 composer = (u_2) obj;
        ((Integer) obj2).getClass();
        int flags = w_2.C(this.changed | 1);
        // In this call flag comes after primary, while a.a_2.e takes flag before primary, so the
        // argument order differs between the two targets.
        j4.x_2.a(this.function, this.modifier, (f1.b_2) this.primary, this.flag, (s.k0_2) this.secondary, this.session, this.extra, this.options, composer, flags);
        return Unit.INSTANCE;
    }
}
