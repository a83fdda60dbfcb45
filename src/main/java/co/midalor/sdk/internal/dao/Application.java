package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (table APPLICATION).
 */
public class Application {

    private Long id;
    private String uuid;
    private String name;
    private String facebookObjectId;
    private String twitterHandle;
    private String imageUrl;
    private Long resId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ApplicationDao myDao;

    public Application() {
    }

    public Application(Long id) {
        this.id = id;
    }

    public Application(Long id, String uuid, String name, String facebookObjectId, String twitterHandle, String imageUrl, Long resId) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.facebookObjectId = facebookObjectId;
        this.twitterHandle = twitterHandle;
        this.imageUrl = imageUrl;
        this.resId = resId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getApplicationDao() : null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacebookObjectId() {
        return facebookObjectId;
    }

    public void setFacebookObjectId(String facebookObjectId) {
        this.facebookObjectId = facebookObjectId;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getResId() {
        return resId;
    }

    public void setResId(Long resId) {
        this.resId = resId;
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


    /** To-one relationship, resolved on first access. */
    private Resources resources;
    private Long resources__resolvedKey;

    public Resources getResources() {
        Long __key = this.resId;
        if (__key == null ? resources__resolvedKey != null : !__key.equals(resources__resolvedKey)) {
            resources = null;
            if (__key == null) {
                resources__resolvedKey = null;
            } else if (daoSession != null) {
                resources = daoSession.getResourcesDao().load(__key);
                resources__resolvedKey = __key;
            }
        }
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
        this.resId = resources == null ? null : resources.getId();
        this.resources__resolvedKey = this.resId;
    }
}
