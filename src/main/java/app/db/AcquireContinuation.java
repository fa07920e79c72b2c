/*
 * Saves the resume value and state of a suspended ConnectionSlot.acquire call, and re-enters that
 * method with itself when resumed.
 */
package app.db;

import continuations.ContinuationBase;

public final class AcquireContinuation extends ContinuationBase {
    public final ConnectionSlot owner;
    public ConnectionSlot parent;
    public Object result;
    public int label;

    public AcquireContinuation(ConnectionSlot owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is set; the low bits of label are kept.
        label |= Integer.MIN_VALUE;
        return owner.acquire(this);
    }
}
