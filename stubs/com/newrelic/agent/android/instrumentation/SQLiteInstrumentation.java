/*
 * Stand-in for New Relic's SQLite instrumentation, not project code: delegates to the database.
 */
package com.newrelic.agent.android.instrumentation;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class SQLiteInstrumentation {
    private SQLiteInstrumentation() {
    }

    public static void execSQL(SQLiteDatabase database, String sql) throws SQLException {
        database.execSQL(sql);
    }

    public static Cursor query(SQLiteDatabase database, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
}
