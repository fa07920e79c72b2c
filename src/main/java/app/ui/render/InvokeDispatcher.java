/*
 * Wraps one function, and the kind chosen at construction sets how its result is handled.
 */
package app.ui.render;

public final class InvokeDispatcher implements o6.c_2 {

    public final int kind;
    public final o6.c_2 target;

    public InvokeDispatcher(o6.c_2 function, int kind) {
        this.kind = kind;
        this.target = function;
    }

    @Override
    public final Object invoke(Object item) {
        o6.c_2 function = this.target;
        switch (this.kind) {
            case 0:
                // Both halves are read as signed ints and negated. A high half of 3 and a low half
                // of -5 give -3 and 5. The low half is masked so its sign extension cannot
                // overwrite the high half.
                long packed = ((n2.i_2) function.invoke((n2.c_2) item)).a;
                int low = (int) (packed & 4294967295L);
                // negates both halves of the packed value
                return new n2.i_2((((long) (-((int) (packed >> 32)))) << 32) | (((long) (-low)) & 4294967295L));
            case 1:
                ((Long) item).longValue();
                return function.invoke((Long) item);
            default:
                s0.f_2 result = (s0.f_2) function.invoke((s0.k_2) item);
                // Merges the result's g() into s0.m_2.d while holding the lock on s0.m_2.c, so
                // concurrent merges do not lose updates.
                synchronized (s0.m_2.c) {
                    s0.m_2.d = s0.m_2.d.g(result.g());
                }
                return result;
        }
    }
}
