package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * The SDK's DAO session: one DAO per entity, sharing an identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final DaoConfig leaderboardDaoConfig;
    private final DaoConfig leaderboardViewDaoConfig;
    private final DaoConfig scoreDaoConfig;
    private final DaoConfig appDataKeyDaoConfig;
    private final DaoConfig achievementDaoConfig;
    private final DaoConfig contactSourceDaoConfig;
    private final DaoConfig userApplicationDaoConfig;
    private final DaoConfig giftDaoConfig;
    private final DaoConfig giftRequestDaoConfig;
    private final DaoConfig applicationDaoConfig;
    private final DaoConfig resourcesDaoConfig;
    private final UserDao userDao;
    private final LeaderboardDao leaderboardDao;
    private final LeaderboardViewDao leaderboardViewDao;
    private final ScoreDao scoreDao;
    private final AppDataKeyDao appDataKeyDao;
    private final AchievementDao achievementDao;
    private final ContactSourceDao contactSourceDao;
    private final UserApplicationDao userApplicationDao;
    private final GiftDao giftDao;
    private final GiftRequestDao giftRequestDao;
    private final ApplicationDao applicationDao;
    private final ResourcesDao resourcesDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);
        userDao = new UserDao(userDaoConfig, this);
        registerDao(User.class, userDao);

        leaderboardDaoConfig = daoConfigMap.get(LeaderboardDao.class).clone();
        leaderboardDaoConfig.initIdentityScope(type);
        leaderboardDao = new LeaderboardDao(leaderboardDaoConfig, this);
        registerDao(Leaderboard.class, leaderboardDao);

        leaderboardViewDaoConfig = daoConfigMap.get(LeaderboardViewDao.class).clone();
        leaderboardViewDaoConfig.initIdentityScope(type);
        leaderboardViewDao = new LeaderboardViewDao(leaderboardViewDaoConfig, this);
        registerDao(LeaderboardView.class, leaderboardViewDao);

        scoreDaoConfig = daoConfigMap.get(ScoreDao.class).clone();
        scoreDaoConfig.initIdentityScope(type);
        scoreDao = new ScoreDao(scoreDaoConfig, this);
        registerDao(Score.class, scoreDao);

        appDataKeyDaoConfig = daoConfigMap.get(AppDataKeyDao.class).clone();
        appDataKeyDaoConfig.initIdentityScope(type);
        appDataKeyDao = new AppDataKeyDao(appDataKeyDaoConfig, this);
        registerDao(AppDataKey.class, appDataKeyDao);

        achievementDaoConfig = daoConfigMap.get(AchievementDao.class).clone();
        achievementDaoConfig.initIdentityScope(type);
        achievementDao = new AchievementDao(achievementDaoConfig, this);
        registerDao(Achievement.class, achievementDao);

        contactSourceDaoConfig = daoConfigMap.get(ContactSourceDao.class).clone();
        contactSourceDaoConfig.initIdentityScope(type);
        contactSourceDao = new ContactSourceDao(contactSourceDaoConfig, this);
        registerDao(ContactSource.class, contactSourceDao);

        userApplicationDaoConfig = daoConfigMap.get(UserApplicationDao.class).clone();
        userApplicationDaoConfig.initIdentityScope(type);
        userApplicationDao = new UserApplicationDao(userApplicationDaoConfig, this);
        registerDao(UserApplication.class, userApplicationDao);

        giftDaoConfig = daoConfigMap.get(GiftDao.class).clone();
        giftDaoConfig.initIdentityScope(type);
        giftDao = new GiftDao(giftDaoConfig, this);
        registerDao(Gift.class, giftDao);

        giftRequestDaoConfig = daoConfigMap.get(GiftRequestDao.class).clone();
        giftRequestDaoConfig.initIdentityScope(type);
        giftRequestDao = new GiftRequestDao(giftRequestDaoConfig, this);
        registerDao(GiftRequest.class, giftRequestDao);

        applicationDaoConfig = daoConfigMap.get(ApplicationDao.class).clone();
        applicationDaoConfig.initIdentityScope(type);
        applicationDao = new ApplicationDao(applicationDaoConfig, this);
        registerDao(Application.class, applicationDao);

        resourcesDaoConfig = daoConfigMap.get(ResourcesDao.class).clone();
        resourcesDaoConfig.initIdentityScope(type);
        resourcesDao = new ResourcesDao(resourcesDaoConfig, this);
        registerDao(Resources.class, resourcesDao);
    }

    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        leaderboardDaoConfig.getIdentityScope().clear();
        leaderboardViewDaoConfig.getIdentityScope().clear();
        scoreDaoConfig.getIdentityScope().clear();
        appDataKeyDaoConfig.getIdentityScope().clear();
        achievementDaoConfig.getIdentityScope().clear();
        contactSourceDaoConfig.getIdentityScope().clear();
        userApplicationDaoConfig.getIdentityScope().clear();
        giftDaoConfig.getIdentityScope().clear();
        giftRequestDaoConfig.getIdentityScope().clear();
        applicationDaoConfig.getIdentityScope().clear();
        resourcesDaoConfig.getIdentityScope().clear();
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public LeaderboardDao getLeaderboardDao() {
        return leaderboardDao;
    }

    public LeaderboardViewDao getLeaderboardViewDao() {
        return leaderboardViewDao;
    }

    public ScoreDao getScoreDao() {
        return scoreDao;
    }

    public AppDataKeyDao getAppDataKeyDao() {
        return appDataKeyDao;
    }

    public AchievementDao getAchievementDao() {
        return achievementDao;
    }

    public ContactSourceDao getContactSourceDao() {
        return contactSourceDao;
    }

    public UserApplicationDao getUserApplicationDao() {
        return userApplicationDao;
    }

    public GiftDao getGiftDao() {
        return giftDao;
    }

    public GiftRequestDao getGiftRequestDao() {
        return giftRequestDao;
    }

    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    public ResourcesDao getResourcesDao() {
        return resourcesDao;
    }
}
