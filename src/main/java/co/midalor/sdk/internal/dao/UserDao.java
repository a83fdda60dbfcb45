package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import java.util.Date;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER (greenDAO 1.x style).
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Email = new Property(5, String.class, "email", false, "EMAIL");
        public final static Property Gender = new Property(6, String.class, "gender", false, "GENDER");
        public final static Property Birthdate = new Property(7, java.util.Date.class, "birthdate", false, "BIRTHDATE");
        public final static Property CreateAt = new Property(8, java.util.Date.class, "createAt", false, "CREATE_AT");
        public final static Property UpdateAt = new Property(9, java.util.Date.class, "updateAt", false, "UPDATE_AT");
        public final static Property ThirdPartyId = new Property(10, String.class, "thirdPartyId", false, "THIRD_PARTY_ID");
        public final static Property ThirdPartySource = new Property(11, String.class, "thirdPartySource", false, "THIRD_PARTY_SOURCE");
        public final static Property IsConfirmed = new Property(12, Boolean.class, "isConfirmed", false, "IS_CONFIRMED");
        public final static Property IsHasPassword = new Property(13, Boolean.class, "isHasPassword", false, "IS_HAS_PASSWORD");
        public final static Property PImageUrl = new Property(14, String.class, "pImageUrl", false, "P_IMAGE_URL");
        public final static Property PImageSource = new Property(15, String.class, "pImageSource", false, "P_IMAGE_SOURCE");
        public final static Property UsernameState = new Property(16, String.class, "usernameState", false, "USERNAME_STATE");
        public final static Property GplusUid = new Property(17, String.class, "gplusUid", false, "GPLUS_UID");
        public final static Property GoogleUid = new Property(18, String.class, "googleUid", false, "GOOGLE_UID");
        public final static Property TwUid = new Property(19, String.class, "twUid", false, "TW_UID");
        public final static Property FbUid = new Property(20, String.class, "fbUid", false, "FB_UID");
        public final static Property SourceGameId = new Property(21, String.class, "sourceGameId", false, "SOURCE_GAME_ID");
        public final static Property SourcePublisherId = new Property(22, String.class, "sourcePublisherId", false, "SOURCE_PUBLISHER_ID");
        public final static Property Kind = new Property(23, Integer.class, "kind", false, "KIND");
        public final static Property ServerId = new Property(24, Long.class, "serverId", false, "SERVER_ID");
        public final static Property SyncStatus = new Property(25, Integer.class, "syncStatus", false, "SYNC_STATUS");
    };

    private DaoSession daoSession;

    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT ," + // 1: uuid
                "\"USERNAME\" TEXT ," + // 2: username
                "\"DISPLAY_NAME\" TEXT ," + // 3: displayName
                "\"NAME\" TEXT ," + // 4: name
                "\"EMAIL\" TEXT ," + // 5: email
                "\"GENDER\" TEXT ," + // 6: gender
                "\"BIRTHDATE\" INTEGER ," + // 7: birthdate
                "\"CREATE_AT\" INTEGER ," + // 8: createAt
                "\"UPDATE_AT\" INTEGER ," + // 9: updateAt
                "\"THIRD_PARTY_ID\" TEXT ," + // 10: thirdPartyId
                "\"THIRD_PARTY_SOURCE\" TEXT ," + // 11: thirdPartySource
                "\"IS_CONFIRMED\" INTEGER ," + // 12: isConfirmed
                "\"IS_HAS_PASSWORD\" INTEGER ," + // 13: isHasPassword
                "\"P_IMAGE_URL\" TEXT ," + // 14: pImageUrl
                "\"P_IMAGE_SOURCE\" TEXT ," + // 15: pImageSource
                "\"USERNAME_STATE\" TEXT ," + // 16: usernameState
                "\"GPLUS_UID\" TEXT ," + // 17: gplusUid
                "\"GOOGLE_UID\" TEXT ," + // 18: googleUid
                "\"TW_UID\" TEXT ," + // 19: twUid
                "\"FB_UID\" TEXT ," + // 20: fbUid
                "\"SOURCE_GAME_ID\" TEXT ," + // 21: sourceGameId
                "\"SOURCE_PUBLISHER_ID\" TEXT ," + // 22: sourcePublisherId
                "\"KIND\" INTEGER ," + // 23: kind
                "\"SERVER_ID\" INTEGER ," + // 24: serverId
                "\"SYNC_STATUS\" INTEGER);"); // 25: syncStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(7, gender);
        }

        Date birthdate = entity.getBirthdate();
        if (birthdate != null) {
            stmt.bindLong(8, birthdate.getTime());
        }

        Date createAt = entity.getCreateAt();
        if (createAt != null) {
            stmt.bindLong(9, createAt.getTime());
        }

        Date updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            stmt.bindLong(10, updateAt.getTime());
        }

        String thirdPartyId = entity.getThirdPartyId();
        if (thirdPartyId != null) {
            stmt.bindString(11, thirdPartyId);
        }

        String thirdPartySource = entity.getThirdPartySource();
        if (thirdPartySource != null) {
            stmt.bindString(12, thirdPartySource);
        }

        Boolean isConfirmed = entity.getIsConfirmed();
        if (isConfirmed != null) {
            stmt.bindLong(13, isConfirmed ? 1L : 0L);
        }

        Boolean isHasPassword = entity.getIsHasPassword();
        if (isHasPassword != null) {
            stmt.bindLong(14, isHasPassword ? 1L : 0L);
        }

        String pImageUrl = entity.getPImageUrl();
        if (pImageUrl != null) {
            stmt.bindString(15, pImageUrl);
        }

        String pImageSource = entity.getPImageSource();
        if (pImageSource != null) {
            stmt.bindString(16, pImageSource);
        }

        String usernameState = entity.getUsernameState();
        if (usernameState != null) {
            stmt.bindString(17, usernameState);
        }

        String gplusUid = entity.getGplusUid();
        if (gplusUid != null) {
            stmt.bindString(18, gplusUid);
        }

        String googleUid = entity.getGoogleUid();
        if (googleUid != null) {
            stmt.bindString(19, googleUid);
        }

        String twUid = entity.getTwUid();
        if (twUid != null) {
            stmt.bindString(20, twUid);
        }

        String fbUid = entity.getFbUid();
        if (fbUid != null) {
            stmt.bindString(21, fbUid);
        }

        String sourceGameId = entity.getSourceGameId();
        if (sourceGameId != null) {
            stmt.bindString(22, sourceGameId);
        }

        String sourcePublisherId = entity.getSourcePublisherId();
        if (sourcePublisherId != null) {
            stmt.bindString(23, sourcePublisherId);
        }

        Integer kind = entity.getKind();
        if (kind != null) {
            stmt.bindLong(24, kind);
        }

        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(25, serverId);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(26, syncStatus);
        }
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGender(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBirthdate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setCreateAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setUpdateAt(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setThirdPartyId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setThirdPartySource(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setIsConfirmed(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsHasPassword(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setPImageUrl(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPImageSource(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUsernameState(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setGplusUid(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setGoogleUid(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setTwUid(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setFbUid(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setSourceGameId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setSourcePublisherId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setKind(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setServerId(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
        entity.setSyncStatus(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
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
