/*
 * Keeps the resume value, label and saved block of a suspended MotionDriver.animateTo call, and
 * re-enters animateTo with itself and null or zero arguments on resume.
 */
package app.state;

import continuations.ContinuationBase;
import app.function.UnaryFunction;

public final class AnimateToContinuation extends ContinuationBase {
    public final MotionDriver owner;
    public Object result;
    public int labelBits;
    public UnaryFunction block;

    public AnimateToContinuation(MotionDriver owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        labelBits |= Integer.MIN_VALUE;
        return owner.animateTo(null, 0f, null, this);
    }
}
