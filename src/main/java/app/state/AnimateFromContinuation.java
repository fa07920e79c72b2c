/*
 * Keeps the resume value and label of a suspended MotionDriver.animateFrom call; resuming calls
 * the static animateFrom with owner, itself and null or zero for the other arguments.
 */
package app.state;

import continuations.ContinuationBase;

public final class AnimateFromContinuation extends ContinuationBase {
    public final MotionDriver owner;
    public Object result;
    public int labelBits;

    public AnimateFromContinuation(MotionDriver owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        labelBits |= Integer.MIN_VALUE;
        return MotionDriver.animateFrom(owner, null, 0f, 0f, null, this);
    }
}
