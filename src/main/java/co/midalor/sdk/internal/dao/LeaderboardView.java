package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (table LEADERBOARD_VIEW).
 */
public class LeaderboardView {

    private Long id;
    private String leaderboardKey;
    private String qUserUuid;
    private Integer qAdjacent;
    private Boolean qIsFriends;
    private Integer qPage;
    private Integer qPageSize;
    private Integer qScore;
    private Integer qVersion;
    private Integer qLatestVersion;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LeaderboardViewDao myDao;

    private List<Score> scoreList;

    public LeaderboardView() {
    }

    public LeaderboardView(Long id) {
        this.id = id;
    }

    public LeaderboardView(Long id, String leaderboardKey, String qUserUuid, Integer qAdjacent, Boolean qIsFriends, Integer qPage, Integer qPageSize, Integer qScore, Integer qVersion, Integer qLatestVersion) {
        this.id = id;
        this.leaderboardKey = leaderboardKey;
        this.qUserUuid = qUserUuid;
        this.qAdjacent = qAdjacent;
        this.qIsFriends = qIsFriends;
        this.qPage = qPage;
        this.qPageSize = qPageSize;
        this.qScore = qScore;
        this.qVersion = qVersion;
        this.qLatestVersion = qLatestVersion;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLeaderboardViewDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLeaderboardKey() {
        return leaderboardKey;
    }

    public void setLeaderboardKey(String leaderboardKey) {
        this.leaderboardKey = leaderboardKey;
    }

    public String getQUserUuid() {
        return qUserUuid;
    }

    public void setQUserUuid(String qUserUuid) {
        this.qUserUuid = qUserUuid;
    }

    public Integer getQAdjacent() {
        return qAdjacent;
    }

    public void setQAdjacent(Integer qAdjacent) {
        this.qAdjacent = qAdjacent;
    }

    public Boolean getQIsFriends() {
        return qIsFriends;
    }

    public void setQIsFriends(Boolean qIsFriends) {
        this.qIsFriends = qIsFriends;
    }

    public Integer getQPage() {
        return qPage;
    }

    public void setQPage(Integer qPage) {
        this.qPage = qPage;
    }

    public Integer getQPageSize() {
        return qPageSize;
    }

    public void setQPageSize(Integer qPageSize) {
        this.qPageSize = qPageSize;
    }

    public Integer getQScore() {
        return qScore;
    }

    public void setQScore(Integer qScore) {
        this.qScore = qScore;
    }

    public Integer getQVersion() {
        return qVersion;
    }

    public void setQVersion(Integer qVersion) {
        this.qVersion = qVersion;
    }

    public Integer getQLatestVersion() {
        return qLatestVersion;
    }

    public void setQLatestVersion(Integer qLatestVersion) {
        this.qLatestVersion = qLatestVersion;
    }

    /** To-many relationship, resolved on first access (and after reset). Requires the entity to be attached to a DAO session. */
    public List<Score> getScoreList() {
        if (scoreList == null) {
            if (daoSession == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<Score> newScoreList = daoSession.getScoreDao().queryBuilder()
                    .where(ScoreDao.Properties.LeaderboardViewId.eq(id)).list();
            synchronized (this) {
                if (scoreList == null) {
                    scoreList = newScoreList;
                }
            }
        }
        return scoreList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetScoreList() {
        scoreList = null;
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
