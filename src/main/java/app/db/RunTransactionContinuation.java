/*
 * Saves the resume value, label and locals (first, key, state) of a suspended
 * ConnectionLease.runTransaction call, and re-enters that method with itself when resumed.
 */
package app.db;

import continuations.ContinuationBase;

import java.io.Serializable;

public final class RunTransactionContinuation extends ContinuationBase {
    public final ConnectionLease owner;
    public Object result;
    public int label;
    public Object first;
    public Serializable key;
    public int state;

    public RunTransactionContinuation(ConnectionLease owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        // Both leading arguments are passed as null.
        return owner.runTransaction(null, null, this);
    }
}
