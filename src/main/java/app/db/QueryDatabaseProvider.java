/*
 * Supplies through getDatabase the DbConnection that queries run against.
 */
package app.db;

import sqlite.DbConnection;

public interface QueryDatabaseProvider {
    DbConnection getDatabase();
}
