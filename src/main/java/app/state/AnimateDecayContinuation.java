/*
 * Keeps the resume value and label of a suspended MotionDriver.animateDecay call; on resume it
 * re-enters animateDecay with itself and null or zero arguments.
 */
package app.state;

import continuations.ContinuationBase;

public final class AnimateDecayContinuation extends ContinuationBase {
    public final MotionDriver owner;
    public Object result;
    public int labelBits;

    public AnimateDecayContinuation(MotionDriver owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        labelBits |= Integer.MIN_VALUE;
        return owner.animateDecay(null, 0f, null, this);
    }
}
