package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (table LEADERBOARD).
 */
public class Leaderboard {

    private Long id;
    private String key;
    private String name;
    private String description;
    private String sorter;
    private Integer highScore;
    private Date highScoreTimestamp;
    private Boolean isAsc;
    private Integer globalPosition;
    private Integer contactsPosition;
    private Integer entries;
    private Integer version;
    private Integer latestVersion;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LeaderboardDao myDao;

    public Leaderboard() {
    }

    public Leaderboard(Long id) {
        this.id = id;
    }

    public Leaderboard(Long id, String key, String name, String description, String sorter, Integer highScore, Date highScoreTimestamp, Boolean isAsc, Integer globalPosition, Integer contactsPosition, Integer entries, Integer version, Integer latestVersion) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.sorter = sorter;
        this.highScore = highScore;
        this.highScoreTimestamp = highScoreTimestamp;
        this.isAsc = isAsc;
        this.globalPosition = globalPosition;
        this.contactsPosition = contactsPosition;
        this.entries = entries;
        this.version = version;
        this.latestVersion = latestVersion;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLeaderboardDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSorter() {
        return sorter;
    }

    public void setSorter(String sorter) {
        this.sorter = sorter;
    }

    public Integer getHighScore() {
        return highScore;
    }

    public void setHighScore(Integer highScore) {
        this.highScore = highScore;
    }

    public Date getHighScoreTimestamp() {
        return highScoreTimestamp;
    }

    public void setHighScoreTimestamp(Date highScoreTimestamp) {
        this.highScoreTimestamp = highScoreTimestamp;
    }

    public Boolean getIsAsc() {
        return isAsc;
    }

    public void setIsAsc(Boolean isAsc) {
        this.isAsc = isAsc;
    }

    public Integer getGlobalPosition() {
        return globalPosition;
    }

    public void setGlobalPosition(Integer globalPosition) {
        this.globalPosition = globalPosition;
    }

    public Integer getContactsPosition() {
        return contactsPosition;
    }

    public void setContactsPosition(Integer contactsPosition) {
        this.contactsPosition = contactsPosition;
    }

    public Integer getEntries() {
        return entries;
    }

    public void setEntries(Integer entries) {
        this.entries = entries;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Integer latestVersion) {
        this.latestVersion = latestVersion;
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
