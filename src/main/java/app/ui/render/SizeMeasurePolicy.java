package app.ui.render;

import q1.i0_2;
import q1.k0_2;
import q1.l0_2;
import q1.w0_2;

/**
 * Measures the child with the incoming constraints, then reports a size taken from
 * measureFunction, ignoring the child's own measured size.
 */
public final class SizeMeasurePolicy implements u0.n_2 {

    public final o6.c_2 measureFunction;

    public SizeMeasurePolicy(o6.c_2 measureFunction) {
        this.measureFunction = measureFunction;
    }

    public final k0_2 d(l0_2 scope, i0_2 measurable, long constraints) {
        w0_2 placeable = measurable.e(constraints);
        long size = ((n2.k_2) this.measureFunction.invoke(scope)).a;
        // The high 32 bits give the width and the low 32 bits give the height.
        return scope.o((int) (size >> 32), (int) (size & 4294967295L), c6.u_2.d, new a0.f_2(placeable, 1));
    }
}
