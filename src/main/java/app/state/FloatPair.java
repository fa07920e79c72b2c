/*
 * Immutable pair of a boxed Float value and a MotionSpec, both set at construction.
 */
package app.state;

import shared.MotionSpec;

public final class FloatPair {
    public final Float value;
    public final MotionSpec spec;


    public FloatPair(Float value, MotionSpec spec) {
        this.value = value;
        this.spec = spec;
    }
}
