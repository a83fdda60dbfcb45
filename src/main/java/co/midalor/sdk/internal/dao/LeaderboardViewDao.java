package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import java.util.Date;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table LEADERBOARD_VIEW (greenDAO 1.x style).
 */
public class LeaderboardViewDao extends AbstractDao<LeaderboardView, Long> {

    public static final String TABLENAME = "LEADERBOARD_VIEW";

    /**
     * Properties of entity LeaderboardView.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LeaderboardKey = new Property(1, String.class, "leaderboardKey", false, "LEADERBOARD_KEY");
        public final static Property QUserUuid = new Property(2, String.class, "qUserUuid", false, "Q_USER_UUID");
        public final static Property QAdjacent = new Property(3, Integer.class, "qAdjacent", false, "Q_ADJACENT");
        public final static Property QIsFriends = new Property(4, Boolean.class, "qIsFriends", false, "Q_IS_FRIENDS");
        public final static Property QPage = new Property(5, Integer.class, "qPage", false, "Q_PAGE");
        public final static Property QPageSize = new Property(6, Integer.class, "qPageSize", false, "Q_PAGE_SIZE");
        public final static Property QScore = new Property(7, Integer.class, "qScore", false, "Q_SCORE");
        public final static Property QVersion = new Property(8, Integer.class, "qVersion", false, "QVERSION");
        public final static Property QLatestVersion = new Property(9, Integer.class, "qLatestVersion", false, "QLATEST_VERSION");
    };

    private DaoSession daoSession;

    public LeaderboardViewDao(DaoConfig config) {
        super(config);
    }

    public LeaderboardViewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LEADERBOARD_VIEW\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LEADERBOARD_KEY\" TEXT ," + // 1: leaderboardKey
                "\"Q_USER_UUID\" TEXT ," + // 2: qUserUuid
                "\"Q_ADJACENT\" INTEGER ," + // 3: qAdjacent
                "\"Q_IS_FRIENDS\" INTEGER ," + // 4: qIsFriends
                "\"Q_PAGE\" INTEGER ," + // 5: qPage
                "\"Q_PAGE_SIZE\" INTEGER ," + // 6: qPageSize
                "\"Q_SCORE\" INTEGER ," + // 7: qScore
                "\"QVERSION\" INTEGER ," + // 8: qVersion
                "\"QLATEST_VERSION\" INTEGER);"); // 9: qLatestVersion
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LEADERBOARD_VIEW\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LeaderboardView entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String leaderboardKey = entity.getLeaderboardKey();
        if (leaderboardKey != null) {
            stmt.bindString(2, leaderboardKey);
        }

        String qUserUuid = entity.getQUserUuid();
        if (qUserUuid != null) {
            stmt.bindString(3, qUserUuid);
        }

        Integer qAdjacent = entity.getQAdjacent();
        if (qAdjacent != null) {
            stmt.bindLong(4, qAdjacent);
        }

        Boolean qIsFriends = entity.getQIsFriends();
        if (qIsFriends != null) {
            stmt.bindLong(5, qIsFriends ? 1L : 0L);
        }

        Integer qPage = entity.getQPage();
        if (qPage != null) {
            stmt.bindLong(6, qPage);
        }

        Integer qPageSize = entity.getQPageSize();
        if (qPageSize != null) {
            stmt.bindLong(7, qPageSize);
        }

        Integer qScore = entity.getQScore();
        if (qScore != null) {
            stmt.bindLong(8, qScore);
        }

        Integer qVersion = entity.getQVersion();
        if (qVersion != null) {
            stmt.bindLong(9, qVersion);
        }

        Integer qLatestVersion = entity.getQLatestVersion();
        if (qLatestVersion != null) {
            stmt.bindLong(10, qLatestVersion);
        }
    }

    @Override
    protected void attachEntity(LeaderboardView entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LeaderboardView readEntity(Cursor cursor, int offset) {
        LeaderboardView entity = new LeaderboardView();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LeaderboardView entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLeaderboardKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQUserUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setQAdjacent(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setQIsFriends(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setQPage(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setQPageSize(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setQScore(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setQVersion(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setQLatestVersion(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
    }

    @Override
    protected Long updateKeyAfterInsert(LeaderboardView entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LeaderboardView entity) {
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
