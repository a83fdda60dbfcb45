package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import java.util.Date;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table APP_DATA_KEY (greenDAO 1.x style).
 */
public class AppDataKeyDao extends AbstractDao<AppDataKey, Long> {

    public static final String TABLENAME = "APP_DATA_KEY";

    /**
     * Properties of entity AppDataKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Selected = new Property(2, Boolean.class, "selected", false, "SELECTED");
        public final static Property Rejected = new Property(3, Boolean.class, "rejected", false, "REJECTED");
        public final static Property Unresolved = new Property(4, Boolean.class, "unresolved", false, "UNRESOLVED");
        public final static Property LastSelected = new Property(5, Boolean.class, "lastSelected", false, "LAST_SELECTED");
    };

    private DaoSession daoSession;

    public AppDataKeyDao(DaoConfig config) {
        super(config);
    }

    public AppDataKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_DATA_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"SELECTED\" INTEGER ," + // 2: selected
                "\"REJECTED\" INTEGER ," + // 3: rejected
                "\"UNRESOLVED\" INTEGER ," + // 4: unresolved
                "\"LAST_SELECTED\" INTEGER);"); // 5: lastSelected
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_DATA_KEY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AppDataKey entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        Boolean selected = entity.getSelected();
        if (selected != null) {
            stmt.bindLong(3, selected ? 1L : 0L);
        }

        Boolean rejected = entity.getRejected();
        if (rejected != null) {
            stmt.bindLong(4, rejected ? 1L : 0L);
        }

        Boolean unresolved = entity.getUnresolved();
        if (unresolved != null) {
            stmt.bindLong(5, unresolved ? 1L : 0L);
        }

        Boolean lastSelected = entity.getLastSelected();
        if (lastSelected != null) {
            stmt.bindLong(6, lastSelected ? 1L : 0L);
        }
    }

    @Override
    protected void attachEntity(AppDataKey entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AppDataKey readEntity(Cursor cursor, int offset) {
        AppDataKey entity = new AppDataKey();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppDataKey entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSelected(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setRejected(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setUnresolved(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setLastSelected(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(AppDataKey entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AppDataKey entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
