package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import java.util.Date;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table LEADERBOARD (greenDAO 1.x style).
 */
public class LeaderboardDao extends AbstractDao<Leaderboard, Long> {

    public static final String TABLENAME = "LEADERBOARD";

    /**
     * Properties of entity Leaderboard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Sorter = new Property(4, String.class, "sorter", false, "SORTER");
        public final static Property HighScore = new Property(5, Integer.class, "highScore", false, "HIGH_SCORE");
        public final static Property HighScoreTimestamp = new Property(6, java.util.Date.class, "highScoreTimestamp", false, "HIGH_SCORE_TIMESTAMP");
        public final static Property IsAsc = new Property(7, Boolean.class, "isAsc", false, "IS_ASC");
        public final static Property GlobalPosition = new Property(8, Integer.class, "globalPosition", false, "GLOBAL_POSITION");
        public final static Property ContactsPosition = new Property(9, Integer.class, "contactsPosition", false, "CONTACTS_POSITION");
        public final static Property Entries = new Property(10, Integer.class, "entries", false, "ENTRIES");
        public final static Property Version = new Property(11, Integer.class, "version", false, "VERSION");
        public final static Property LatestVersion = new Property(12, Integer.class, "latestVersion", false, "LATEST_VERSION");
    };

    private DaoSession daoSession;

    public LeaderboardDao(DaoConfig config) {
        super(config);
    }

    public LeaderboardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LEADERBOARD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"NAME\" TEXT ," + // 2: name
                "\"DESCRIPTION\" TEXT ," + // 3: description
                "\"SORTER\" TEXT ," + // 4: sorter
                "\"HIGH_SCORE\" INTEGER ," + // 5: highScore
                "\"HIGH_SCORE_TIMESTAMP\" INTEGER ," + // 6: highScoreTimestamp
                "\"IS_ASC\" INTEGER ," + // 7: isAsc
                "\"GLOBAL_POSITION\" INTEGER ," + // 8: globalPosition
                "\"CONTACTS_POSITION\" INTEGER ," + // 9: contactsPosition
                "\"ENTRIES\" INTEGER ," + // 10: entries
                "\"VERSION\" INTEGER ," + // 11: version
                "\"LATEST_VERSION\" INTEGER);"); // 12: latestVersion
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LEADERBOARD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Leaderboard entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String sorter = entity.getSorter();
        if (sorter != null) {
            stmt.bindString(5, sorter);
        }

        Integer highScore = entity.getHighScore();
        if (highScore != null) {
            stmt.bindLong(6, highScore);
        }

        Date highScoreTimestamp = entity.getHighScoreTimestamp();
        if (highScoreTimestamp != null) {
            stmt.bindLong(7, highScoreTimestamp.getTime());
        }

        Boolean isAsc = entity.getIsAsc();
        if (isAsc != null) {
            stmt.bindLong(8, isAsc ? 1L : 0L);
        }

        Integer globalPosition = entity.getGlobalPosition();
        if (globalPosition != null) {
            stmt.bindLong(9, globalPosition);
        }

        Integer contactsPosition = entity.getContactsPosition();
        if (contactsPosition != null) {
            stmt.bindLong(10, contactsPosition);
        }

        Integer entries = entity.getEntries();
        if (entries != null) {
            stmt.bindLong(11, entries);
        }

        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(12, version);
        }

        Integer latestVersion = entity.getLatestVersion();
        if (latestVersion != null) {
            stmt.bindLong(13, latestVersion);
        }
    }

    @Override
    protected void attachEntity(Leaderboard entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Leaderboard readEntity(Cursor cursor, int offset) {
        Leaderboard entity = new Leaderboard();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Leaderboard entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSorter(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHighScore(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setHighScoreTimestamp(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setIsAsc(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setGlobalPosition(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setContactsPosition(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setEntries(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setVersion(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setLatestVersion(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(Leaderboard entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Leaderboard entity) {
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
