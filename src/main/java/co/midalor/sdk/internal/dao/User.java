package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (table USER).
 */
public class User {

    private Long id;
    private String uuid;
    private String username;
    private String displayName;
    private String name;
    private String email;
    private String gender;
    private Date birthdate;
    private Date createAt;
    private Date updateAt;
    private String thirdPartyId;
    private String thirdPartySource;
    private Boolean isConfirmed;
    private Boolean isHasPassword;
    private String pImageUrl;
    private String pImageSource;
    private String usernameState;
    private String gplusUid;
    private String googleUid;
    private String twUid;
    private String fbUid;
    private String sourceGameId;
    private String sourcePublisherId;
    private Integer kind;
    private Long serverId;
    private Integer syncStatus;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UserDao myDao;

    private List<UserApplication> userApplications;

    private List<Achievement> achievementList;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String uuid, String username, String displayName, String name, String email, String gender, Date birthdate, Date createAt, Date updateAt, String thirdPartyId, String thirdPartySource, Boolean isConfirmed, Boolean isHasPassword, String pImageUrl, String pImageSource, String usernameState, String gplusUid, String googleUid, String twUid, String fbUid, String sourceGameId, String sourcePublisherId, Integer kind, Long serverId, Integer syncStatus) {
        this.id = id;
        this.uuid = uuid;
        this.username = username;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.birthdate = birthdate;
        this.createAt = createAt;
        this.updateAt = updateAt;
        this.thirdPartyId = thirdPartyId;
        this.thirdPartySource = thirdPartySource;
        this.isConfirmed = isConfirmed;
        this.isHasPassword = isHasPassword;
        this.pImageUrl = pImageUrl;
        this.pImageSource = pImageSource;
        this.usernameState = usernameState;
        this.gplusUid = gplusUid;
        this.googleUid = googleUid;
        this.twUid = twUid;
        this.fbUid = fbUid;
        this.sourceGameId = sourceGameId;
        this.sourcePublisherId = sourcePublisherId;
        this.kind = kind;
        this.serverId = serverId;
        this.syncStatus = syncStatus;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public String getThirdPartySource() {
        return thirdPartySource;
    }

    public void setThirdPartySource(String thirdPartySource) {
        this.thirdPartySource = thirdPartySource;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public Boolean getIsHasPassword() {
        return isHasPassword;
    }

    public void setIsHasPassword(Boolean isHasPassword) {
        this.isHasPassword = isHasPassword;
    }

    public String getPImageUrl() {
        return pImageUrl;
    }

    public void setPImageUrl(String pImageUrl) {
        this.pImageUrl = pImageUrl;
    }

    public String getPImageSource() {
        return pImageSource;
    }

    public void setPImageSource(String pImageSource) {
        this.pImageSource = pImageSource;
    }

    public String getUsernameState() {
        return usernameState;
    }

    public void setUsernameState(String usernameState) {
        this.usernameState = usernameState;
    }

    public String getGplusUid() {
        return gplusUid;
    }

    public void setGplusUid(String gplusUid) {
        this.gplusUid = gplusUid;
    }

    public String getGoogleUid() {
        return googleUid;
    }

    public void setGoogleUid(String googleUid) {
        this.googleUid = googleUid;
    }

    public String getTwUid() {
        return twUid;
    }

    public void setTwUid(String twUid) {
        this.twUid = twUid;
    }

    public String getFbUid() {
        return fbUid;
    }

    public void setFbUid(String fbUid) {
        this.fbUid = fbUid;
    }

    public String getSourceGameId() {
        return sourceGameId;
    }

    public void setSourceGameId(String sourceGameId) {
        this.sourceGameId = sourceGameId;
    }

    public String getSourcePublisherId() {
        return sourcePublisherId;
    }

    public void setSourcePublisherId(String sourcePublisherId) {
        this.sourcePublisherId = sourcePublisherId;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    /** To-many relationship, resolved on first access (and after reset). Requires the entity to be attached to a DAO session. */
    public List<UserApplication> getUserApplications() {
        if (userApplications == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<UserApplication> newUserApplications = daoSession.getUserApplicationDao().queryBuilder()
                    .where(UserApplicationDao.Properties.UserId.eq(id)).list();
            synchronized (this) {
                if (userApplications == null) {
                    userApplications = newUserApplications;
                }
            }
        }
        return userApplications;
    }

    /** To-many relationship, resolved on first access (and after reset). Requires the entity to be attached to a DAO session. */
    public List<Achievement> getAchievementList() {
        if (achievementList == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<Achievement> newAchievementList = daoSession.getAchievementDao().queryBuilder()
                    .where(AchievementDao.Properties.UserId.eq(id)).list();
            synchronized (this) {
                if (achievementList == null) {
                    achievementList = newAchievementList;
                }
            }
        }
        return achievementList;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
