/*
 * Uses one scope to run two four-argument callbacks and then a series of step callbacks. Each
 * callback reads its own state's current value at the moment of the call.
 */
package app.ui.render;

import g0.d3_2;

import kotlin.Unit;

import s1.f0_2;

public final class GraphDrawer implements o6.c_2 {

    public final o6.g_2 first;
    public final d3_2 firstState;
    public final float width;
    public final n2.l_2 paint;
    public final o6.g_2 second;
    public final d3_2 secondState;
    public final int count;
    public final o6.f_2 step;
    public final d3_2 lastState;

    public GraphDrawer(o6.g_2 first, d3_2 firstState, float width, n2.l_2 paint, o6.g_2 second, d3_2 secondState, int count, o6.f_2 step, d3_2 lastState) {
        this.first = first;
        this.firstState = firstState;
        this.width = width;
        this.paint = paint;
        this.second = second;
        this.secondState = secondState;
        this.count = count;
        this.step = step;
        this.lastState = lastState;
    }

    @Override
    public final Object invoke(Object obj) {
        f0_2 scope = (f0_2) obj;
        // The order is fixed: first, then second, then the steps. Both of the first two calls get
        // the stored width, but the step positions are taken from scope.d instead.
        this.first.b(this.firstState.getValue(), Float.valueOf(this.width), this.paint, scope);
        this.second.b(this.secondState.getValue(), Float.valueOf(this.width), this.paint, scope);
        // intermediate steps, spaced evenly across the drawing width
        for (int i = 1; i < this.count; i++) {
            // The high 32 bits of scope.d.c() are read as a float. With that value at 400 and
            // count 4, steps run at 100, 200 and 300, and neither 0 nor the full value is
            // included. A count of 1 or less runs no steps.
            this.step.invoke(this.lastState.getValue(), Float.valueOf((Float.intBitsToFloat((int) (scope.d.c() >> 32)) * i) / this.count), scope);
        }
        return Unit.INSTANCE;
    }
}
