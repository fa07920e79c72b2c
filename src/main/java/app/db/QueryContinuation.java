/*
 * Saves the resume value, label and locals (lease, SQL text, transform, item) of a suspended
 * ConnectionLease.runStatement call, and re-enters that method with itself on resume.
 */
package app.db;

import continuations.ContinuationBase;
import app.function.UnaryFunction;

public final class QueryContinuation extends ContinuationBase {
    public final ConnectionLease owner;
    public Object result;
    public int label;
    public ConnectionLease source;
    public String sql;
    public UnaryFunction transform;
    public TransactionItem block;

    public QueryContinuation(ConnectionLease owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        // The SQL and callback arguments are null; only this object is passed.
        return owner.runStatement(null, null, this);
    }
}
