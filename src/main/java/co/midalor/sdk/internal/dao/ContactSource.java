package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (table CONTACT_SOURCE).
 */
public class ContactSource {

    private Long id;
    private String userId;
    private String source;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactSourceDao myDao;

    public ContactSource() {
    }

    public ContactSource(Long id) {
        this.id = id;
    }

    public ContactSource(Long id, String userId, String source) {
        this.id = id;
        this.userId = userId;
        this.source = source;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getContactSourceDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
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
