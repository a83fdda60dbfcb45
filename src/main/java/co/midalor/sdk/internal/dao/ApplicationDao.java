package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import java.util.Date;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table APPLICATION (greenDAO 1.x style).
 */
public class ApplicationDao extends AbstractDao<Application, Long> {

    public static final String TABLENAME = "APPLICATION";

    /**
     * Properties of entity Application.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property FacebookObjectId = new Property(3, String.class, "facebookObjectId", false, "FACEBOOK_OBJECT_ID");
        public final static Property TwitterHandle = new Property(4, String.class, "twitterHandle", false, "TWITTER_HANDLE");
        public final static Property ImageUrl = new Property(5, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property ResId = new Property(6, Long.class, "resId", false, "RES_ID");
    };

    private DaoSession daoSession;

    public ApplicationDao(DaoConfig config) {
        super(config);
    }

    public ApplicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"APPLICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT ," + // 1: uuid
                "\"NAME\" TEXT ," + // 2: name
                "\"FACEBOOK_OBJECT_ID\" TEXT ," + // 3: facebookObjectId
                "\"TWITTER_HANDLE\" TEXT ," + // 4: twitterHandle
                "\"IMAGE_URL\" TEXT ," + // 5: imageUrl
                "\"RES_ID\" INTEGER);"); // 6: resId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPLICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Application entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String facebookObjectId = entity.getFacebookObjectId();
        if (facebookObjectId != null) {
            stmt.bindString(4, facebookObjectId);
        }

        String twitterHandle = entity.getTwitterHandle();
        if (twitterHandle != null) {
            stmt.bindString(5, twitterHandle);
        }

        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(6, imageUrl);
        }

        Long resId = entity.getResId();
        if (resId != null) {
            stmt.bindLong(7, resId);
        }
    }

    @Override
    protected void attachEntity(Application entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Application readEntity(Cursor cursor, int offset) {
        Application entity = new Application();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Application entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFacebookObjectId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTwitterHandle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setResId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Application entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Application entity) {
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
