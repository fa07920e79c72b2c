/*
 * Holds the resume value, state label and saved locals (transaction type, lease, item) of a
 * suspended ConnectionLease.beginTransaction call, and re-enters that method with itself when
 * resumed.
 */
package app.db;

import continuations.ContinuationBase;
import database.TransactionType;

public final class BeginTransactionContinuation extends ContinuationBase {
    public final ConnectionLease owner;
    public Object result;
    public int label;
    public TransactionType node;
    public ConnectionLease source;
    public TransactionItem block;

    public BeginTransactionContinuation(ConnectionLease owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        // The first argument is passed as null, so this object is the only other input.
        return owner.beginTransaction(null, this);
    }
}
