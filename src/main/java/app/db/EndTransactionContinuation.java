/*
 * Keeps the resume value, state label and saved locals of a suspended
 * ConnectionLease.endTransaction call, and re-enters that method with itself when resumed.
 */
package app.db;

import continuations.ContinuationBase;

public final class EndTransactionContinuation extends ContinuationBase {
    public final ConnectionLease owner;
    public Object result;
    public int label;
    public ConnectionLease source;
    public TransactionItem block;
    public boolean flag;

    public EndTransactionContinuation(ConnectionLease owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        // The boolean argument is passed as false here.
        return owner.endTransaction(false, this);
    }
}
