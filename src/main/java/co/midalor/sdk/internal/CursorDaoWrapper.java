package co.midalor.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import de.greenrobot.dao.AbstractDao;

/**
 * <p>Class which wraps default android implementation of getCursor method specially for New Relic instrumentation</p>
 *
 * @param <T> database entity type creator class
 */
public class CursorDaoWrapper<T> {

    /**
     * Query helper for the table of a single greenDAO entity, routed through the New Relic SQLite
     * instrumentation.
     */
    private AbstractDao<T, ?> mEntity;

    public CursorDaoWrapper(AbstractDao<T, ?> entity) {
        mEntity = entity;
    }

    /**
     * Wrapper method for a query cursor on the table of the wrapped {@link AbstractDao}
     *
     * @param columns   columns
     * @param selection selection
     * @param selectionArgs  selectionArgs
     * @param groupBy   groupBy
     * @param having   having
     * @param orderBy   orderBy
     * @return Cursor for database table associated with AbstractDao
     */
    public Cursor getCursor(String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy) {
        SQLiteDatabase db = mEntity.getDatabase();
        String tableName = mEntity.getTablename();
        // A non-null database always passes the instanceof test, so queries go through
        // SQLiteInstrumentation; a null database reaches the direct query call.
        return db instanceof SQLiteDatabase ?
                SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, columns, selection, selectionArgs,
                        groupBy, having, orderBy)
                : db.query(tableName, columns, selection, selectionArgs,
                groupBy, having, orderBy);
    }
}
