package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import java.util.Date;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RESOURCES (greenDAO 1.x style).
 */
public class ResourcesDao extends AbstractDao<Resources, Long> {

    public static final String TABLENAME = "RESOURCES";

    /**
     * Properties of entity Resources.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PromoImageUrl = new Property(1, String.class, "promoImageUrl", false, "PROMO_IMAGE_URL");
        public final static Property SmapleImageUrls = new Property(2, String.class, "smapleImageUrls", false, "SMAPLE_IMAGE_URLS");
    };

    private DaoSession daoSession;

    public ResourcesDao(DaoConfig config) {
        super(config);
    }

    public ResourcesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RESOURCES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROMO_IMAGE_URL\" TEXT ," + // 1: promoImageUrl
                "\"SMAPLE_IMAGE_URLS\" TEXT);"); // 2: smapleImageUrls
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RESOURCES\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Resources entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String promoImageUrl = entity.getPromoImageUrl();
        if (promoImageUrl != null) {
            stmt.bindString(2, promoImageUrl);
        }

        String smapleImageUrls = entity.getSmapleImageUrls();
        if (smapleImageUrls != null) {
            stmt.bindString(3, smapleImageUrls);
        }
    }

    @Override
    protected void attachEntity(Resources entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Resources readEntity(Cursor cursor, int offset) {
        Resources entity = new Resources();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Resources entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPromoImageUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSmapleImageUrls(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Resources entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Resources entity) {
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
