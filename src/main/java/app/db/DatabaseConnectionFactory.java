/*
 * Opens a database connection from fileName through the stored ConnectionOpener on each invoke;
 * kind selects whether the connection is made query-only before it is returned.
 */
package app.db;

import driver.ConnectionOpener;
import app.function.NullaryFunction;
import sqlite.DbConnection;
import util.Helpers;

public final class DatabaseConnectionFactory implements NullaryFunction {
    public final ConnectionOpener database;
    public final String fileName;
    public final int kind;

    public DatabaseConnectionFactory(ConnectionOpener database, String fileName, int kind) {
        this.kind = kind;
        this.database = database;
        this.fileName = fileName;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // Kind 0 hands out a read-only connection
                DbConnection connection = database.open(fileName);
                Helpers.execSql(connection, "PRAGMA query_only = 1");
                return connection;
            default:
                return database.open(fileName);
        }
    }
}
