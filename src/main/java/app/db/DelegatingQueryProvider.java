/*
 * Forwards database access and statement execution to one delegate whose type is fixed by kind: 0
 * means a ConnectionLease, and any other value means a DirectConnection.
 */
package app.db;

import continuations.ContinuationBase;
import database.StatementRunner;
import direct.DirectConnection;
import app.function.UnaryFunction;
import sqlite.DbConnection;

public final class DelegatingQueryProvider implements QueryDatabaseProvider, StatementRunner {
    public final int kind;
    public final Object delegate;

    public DelegatingQueryProvider(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final DbConnection getDatabase() {
        switch (kind) {
            case 0:
                // A delegate that does not match kind fails here with a ClassCastException.
                return ((ConnectionLease) delegate).connection;
            default:
                return ((DirectConnection) delegate).connection;
        }
    }

    @Override
    public final Object runStatement(String sql, UnaryFunction callback, ContinuationBase continuation) {
        switch (kind) {
            case 0:
                // The continuation is passed straight through, so any suspension marker from the
                // delegate is returned unchanged.
                return ((ConnectionLease) delegate).runStatement(sql, callback, continuation);
            default:
                return ((DirectConnection) delegate).runStatement(sql, callback, continuation);
        }
    }
}
