package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (table RESOURCES).
 */
public class Resources {

    private Long id;
    private String promoImageUrl;
    private String smapleImageUrls;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ResourcesDao myDao;

    public Resources() {
    }

    public Resources(Long id) {
        this.id = id;
    }

    public Resources(Long id, String promoImageUrl, String smapleImageUrls) {
        this.id = id;
        this.promoImageUrl = promoImageUrl;
        this.smapleImageUrls = smapleImageUrls;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getResourcesDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPromoImageUrl() {
        return promoImageUrl;
    }

    public void setPromoImageUrl(String promoImageUrl) {
        this.promoImageUrl = promoImageUrl;
    }

    public String getSmapleImageUrls() {
        return smapleImageUrls;
    }

    public void setSmapleImageUrls(String smapleImageUrls) {
        this.smapleImageUrls = smapleImageUrls;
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
