/*
 * Loads achievements, leaderboards, game recommendations and gift content for the configured
 * application. Request methods pass their arguments to the CommonApiController the mediator
 * supplies and return nothing. The server's answers come back through MyResponseProcessor, which
 * writes achievements and leaderboards into their DAOs and recommendations into the cache. It then
 * publishes each payload under operation id -1, or publishes the error code and message. Read
 * methods serve the stored data back as entity lists or raw cursors from the mediator's DAO
 * session.
 */
package co.midalor.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.cache.RaveCommonCache;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.AchievementDao;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.ICommonApiResponseProcessor;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;
import co.midalor.util.logger.RaveLog;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

public class RaveCommonManager extends RaveBaseManager<
        ICommonApiResponseProcessor, CommonApiController> {

    private final static String TAG = "RaveCommonManager";

    /**
     * Operation id attached to every published result, so listeners cannot tell responses apart by
     * id.
     */
    private final static int DEF_OP_ID = -1;

    /**
     * Created once in the constructor; recommendation responses are saved through it.
     */
    private RaveCommonCache cache;

    public RaveCommonCache getCache() {
        return cache;
    }

    public RaveCommonManager(RaveSessionMediator mediator) {
        super(mediator);
        cache = new RaveCommonCache(mediator);
    }

    private AchievementDao getAchievementDao() {
        return mMediator.getDaoSession().getAchievementDao();
    }

    private LeaderboardDao getLeaderboardDao() {
        return mMediator.getDaoSession().getLeaderboardDao();
    }

    /**
     * Returns only unlocked achievements when the flag is true and only locked ones when it is
     * false.
     */
    public List<Achievement> getAchiewementsList(boolean unlocked) {
        return getAchievementDao().queryBuilder().where(AchievementDao.Properties.Unlocked.eq(unlocked)).build().list();
    }

    /**
     * Returns the first achievement whose key matches, or null when none does; any further matches
     * are ignored.
     */
    public Achievement getAchievementByKey(String key) {
        List<Achievement> achievements = getAchievementDao().queryBuilder()
                .where(AchievementDao.Properties.Key.eq(key))
                .list();
        if (achievements != null && achievements.size() >= 1) {
            return achievements.get(0);
        }
        return null;
    }

    public List<Leaderboard> getLeaderboardsList() {
        return getLeaderboardDao().loadAll();
    }

    /**
     * Queries every column and row of the LEADERBOARD table with no filter or ordering; the caller
     * owns the cursor and must close it.
     */
    public Cursor getLeaderboardsCursor() {
        SQLiteDatabase db = getLeaderboardDao().getDatabase();
        String tableName = "LEADERBOARD";
        return db instanceof SQLiteDatabase ?
                SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, null, null, null,
                        null, null, null)
                : db.query(tableName, null, null, null,
                null, null, null);
    }

    /**
     * Nothing is returned here; the stored list and the published result arrive when the response
     * processor handles the reply. The application id is read from settings on each call.
     */
    public void getAchievements() {
        mMediator.getApiController(CommonApiController.class).getAchievements(RaveSettings.get("RaveApplicationID"));
    }

    public void getLeaderboards() {
        mMediator.getApiController(CommonApiController.class).getLeaderboards(RaveSettings.get("RaveApplicationID"));
    }

    public void getLeaderboard(String leaderBoard, String scope) {
        mMediator.getApiController(CommonApiController.class).getLeaderboard(leaderBoard, scope);
    }

    /**
     * The controller takes offset before limit, so the two are passed in that order.
     */
    public void getGameRecommendations(int limit, int offset) {
        mMediator.getApiController(CommonApiController.class).getGameRecommedations(RaveSettings.get("RaveApplicationID"),
                offset, limit);
    }

    @Override
    public Class<CommonApiController> getApiController() {
        return CommonApiController.class;
    }

    /**
     * Same unfiltered query as the leaderboard cursor, but on the APPLICATION table of the
     * session's database.
     */
    public Cursor getGamesRecommendations() {
        SQLiteDatabase db = mMediator.getDaoSession().getDatabase();
        String tableName = "APPLICATION";
        return db instanceof SQLiteDatabase ?
                SQLiteInstrumentation.query((SQLiteDatabase) db, tableName, null, null, null,
                        null, null, null)
                : db.query(tableName, null, null, null,
                null, null, null);
    }

    public List<Application> getGamesRecommendationsList() {
        return mMediator.getDaoSession().getApplicationDao().loadAll();
    }

    /**
     * A new processor is returned on each call; it holds no state of its own and works through
     * this manager's DAOs, cache and publish methods.
     */
    @Override
    public ICommonApiResponseProcessor getResponseProcessor() {
        return new MyResponseProcessor();
    }

    public class MyResponseProcessor implements ICommonApiResponseProcessor {

        @Override
        public void Error(ErrorEntity data) {
            // Expects data and its nested error to be non-null; the code and message are published
            // and nothing is stored.
            RaveLog.i(TAG, "error:" + data);
            publishError(data.getError().getCode(), data.getError().getMessage());
        }

        @Override
        public void GetAchievements(GetAchievementsResponseEntity data) {
            RaveLog.d(TAG, "GetAchievements:" + data);
            // Rows with an existing key are replaced and new ones inserted in one transaction
            // before listeners are told, so a listener reading the DAO sees the new data.
            getAchievementDao().insertOrReplaceInTx(data.getData());
            publishOperationResult(DEF_OP_ID, data.getData());
        }

        @Override
        public void GetLeaderboards(GetLeaderboardsResponseEntity data) {
            RaveLog.d(TAG, "GetLeaderboards:" + data);
            getLeaderboardDao().insertOrReplaceInTx(data.getData());
            publishOperationResult(DEF_OP_ID, data.getData());
        }

        @Override
        public void GetGameRecommendations(GetGameRecommendationsResponseEntity data) {
            RaveLog.d(TAG, "GetGameRecommendations:" + data);
            // Recommendations go through the cache rather than straight to a DAO; the published
            // list is the same one that was saved.
            getCache().saveApps(data.getApplications());
            publishOperationResult(DEF_OP_ID, data.getApplications());
        }

        @Override
        public void GetGiftContent(GetGiftContentResponseEntity data) {
            // Gift content is only published, never stored locally.
            publishOperationResult(DEF_OP_ID, data.getData());
        }

        @Override
        public void DeleteGiftContent(DeleteGiftContentResponseEntity data) {
            publishOperationResult(DEF_OP_ID, data.getData());
        }
    }

    /**
     * Both gift calls forward the gift type and id to the controller; any reply is handled by the
     * response processor above.
     */
    public void fetchGiftTypeForExternalId(String giftType, String giftId) {
        mMediator.getApiController(CommonApiController.class).fetchGiftTypeForExternalId(giftType, giftId);
    }

    public void detachGiftTypeForExternalId(String giftType, String giftId) {
        mMediator.getApiController(CommonApiController.class).detachGiftTypeForExternalId(giftType, giftId);
    }
}
