/*
 * Closeable session exposing runInTransaction, which takes a read-only flag, a block and a
 * continuation.
 */
package app.db;

import continuations.ContinuationBase;
import app.function.BinaryFunction;

public interface DbSession extends AutoCloseable {
    Object runInTransaction(boolean readOnly, BinaryFunction block, ContinuationBase continuation);
}
