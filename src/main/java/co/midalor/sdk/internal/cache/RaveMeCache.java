/*
 * Keeps a local SQLite mirror, through greenDAO, of the signed-in user's data: users,
 * achievements, leaderboards and their cached score pages, gifts, gift requests, contacts with
 * their sources, app links and applications. Every DAO is fetched fresh from the mediator's
 * DaoSession on each call, so the class keeps no state beyond the mediator. Server results come in
 * through the save methods, which mostly match incoming rows to cached ones by a natural key (uuid
 * or leaderboard key) and then either reuse the cached primary key, update the cached entity or
 * insert. The load methods read the rows back. saveLeaderboard can hand a better cached high score
 * to the leaderboards manager for submission. saveContacts writes on an AsyncTask, while the other
 * methods run on the calling thread.
 */
package co.midalor.sdk.internal.cache;

import android.os.AsyncTask;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.core.RaveCoreLeaderboards;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.AchievementDao;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.ApplicationDao;
import co.midalor.sdk.internal.dao.ContactSource;
import co.midalor.sdk.internal.dao.ContactSourceDao;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftDao;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftRequestDao;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.LeaderboardViewDao;
import co.midalor.sdk.internal.dao.ResourcesDao;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.ScoreDao;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserApplication;
import co.midalor.sdk.internal.dao.UserApplicationDao;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboardScores;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods are grouped by entity. The leaderboard view load and save methods build the same query,
 * and the contact and friend methods share the same upsert and source handling, so each pair must
 * be changed together.
 */
public class RaveMeCache {

	private static final String TAG ="RaveMeCache";
	
	/**
	 * The sentinel -1 has two uses. As a leaderboard version it means the latest version cached
	 * for the key. In leaderboard views it is stored in any query column whose parameter was
	 * absent, so a lookup must pass -1 for that column to match.
	 */
	public static final int NOT_SPECIFIED = -1;

	/**
	 * This is the only dependency. It supplies the DaoSession on every DAO lookup and the app
	 * settings used when linking contacts to the current application.
	 */
	private RaveSessionMediator mMediator;

	public RaveMeCache(RaveSessionMediator mediator) {
		mMediator = mediator;
	}

	final UserDao getUserDao() {
		return mMediator.getDaoSession().getUserDao();
	}

	/**
	 * Upserts a user by uuid. When a row with the same uuid exists, its primary key is copied onto
	 * the incoming entity, so insertOrReplace overwrites that row instead of adding a second one.
	 * The incoming object is mutated (id, thirdPartyId, kind), and every column not copied back
	 * takes the incoming values.
	 */
	public void saveUser(UserKind kind, User user) {

		RaveLog.d(TAG, "Saving user (" + kind + ") [" + user.getUuid() + "]");
		
		// Check for cached user with given UUID
		User cached = loadUserByUuid(user.getUuid());
		if (cached != null) {
			RaveLog.d(TAG, "Found cached user " + cached.getId());
			user.setId(cached.getId());
			// Above line causes cached version to be replaced with our new data
			// which means that thirdPartyId is nuked, so copy it back.
			user.setThirdPartyId(cached.getThirdPartyId());
		}

		// Overwrite any other kind marker
		user.setKind(kind.ordinal());

		// Cache user in db
		getUserDao().insertOrReplace(user);
	}
	
	/**
	 * Unlike saveUser, this merges only uuid, username, name, display name, username state and
	 * profile image into the cached entity, so its kind, third-party id and other columns survive.
	 * update() is called on the cached entity itself, which works because entities loaded through
	 * the DAO are attached to the session. With no cached row, the incoming user is inserted
	 * as-is, with whatever kind it carries.
	 */
	public void saveUserPartial(User user) {
		RaveLog.d(TAG, "Saving user (partial) " + user.getUuid());
		
		User cached = loadUserByUuid(user.getUuid());
		if(cached != null) {
			cached.setUuid(user.getUuid());
			cached.setUsername(user.getUsername());
			cached.setName(user.getName());
			cached.setDisplayName(user.getDisplayName());
			cached.setUsernameState(user.getUsernameState());
			cached.setPImageUrl(user.getPImageUrl());
			cached.update();
		} else {
			getUserDao().insert(user);
		}
	}

	/**
	 * Stores a third-party token on an already cached user and re-saves it through saveUser, which
	 * also stamps the kind as ACTIVE. An unknown raveId only logs a warning, and nothing is
	 * created.
	 */
	public void saveUserThirdPartyToken(String raveId, String thirdPartyToken) {

		User user = loadUserByUuid(raveId);
		if (user == null) {
			RaveLog.w(TAG, "No user found for " + raveId);
		} else {
			user.setThirdPartyId(thirdPartyToken);
			saveUser(UserKind.ACTIVE, user);
		}

	}

	/**
	 * Returns null for a null uuid without querying. Otherwise it returns every row with that
	 * uuid, and callers take the first.
	 */
	private List<User> loadUserListByUuid(String uuid) {
		if (uuid == null) {
			return null;
		}
		QueryBuilder<User> queryBuilder = getUserDao().queryBuilder();
		queryBuilder = queryBuilder.where(UserDao.Properties.Uuid.eq(uuid));
		List<User> results = queryBuilder.build().list();
		return results;
	}

	/**
	 * Picks the first match when several rows share a uuid. It returns null both for a null uuid
	 * and when nothing matches.
	 */
	public User loadUserByUuid(String uuid) {
		List<User> results = loadUserListByUuid(uuid);
		if (results != null && results.size() >= 1) {
			return results.get(0);
		} else {
			return null;
		}
	}

	// ============ ACHIEVEMENTS ============

	private AchievementDao getAchievementDao() {
		return mMediator.getDaoSession().getAchievementDao();
	}

	/**
	 * Reconciles cached achievements with a server list, matched by key. With delete=true, cached
	 * rows whose key is missing from the list are removed first; delete=false keeps them. Each
	 * server entry then either updates the cached row in place or is inserted. Example: cached
	 * keys {a,b}, server keys {b,c}, delete=true: a is deleted, b is updated, c is inserted.
	 * Matching is a nested scan, so the cost grows with cached count times server count.
	 */
	public void saveAchievements(List<Achievement> achievements, boolean delete) {

		// Load up all existing achievements from the local DB
		List<Achievement> localAchievements = getAchievementDao().loadAll();

		// Go through local and if one is not found on the server, then delete it
		if (delete) {
			for (Achievement localAchievement : localAchievements) {
				boolean existsOnServer = false;
				for (Achievement serverAchievement : achievements) {
					if (localAchievement.getKey().equals(serverAchievement.getKey())) {
						existsOnServer = true;
						break;
					}
				}
				if (!existsOnServer) {
					RaveLog.d(TAG, "Deleting achievement from cache " + localAchievement.getKey());
					getAchievementDao().delete(localAchievement);
				}
			}
		}
		
		// Now go through server achievements and if not found in local, insert new
		for (Achievement serverAchievement : achievements) {
			
			// Check if we have this one in local by comparing to the keys
			Achievement localAchievement = null;
			for (Achievement serverAgainstLocalAchievement : localAchievements) {
				if (serverAchievement.getKey().equals(serverAgainstLocalAchievement.getKey())) {
					// Found local achievement
					localAchievement = serverAgainstLocalAchievement;
					break;
				}				
			}
			
			// If couldn't find local, then just insert it
			if (localAchievement == null) {
				getAchievementDao().insert(serverAchievement);
			}
			
			// Otherwise copy server details to local and then update
			else {
				// Update some fields on local
				localAchievement.setName(serverAchievement.getName());
				// Together with the name above, only these six fields are copied. The cached
				// primary key and any other cached columns are kept, so the update hits the
				// existing row.
				localAchievement.setDescription(serverAchievement.getDescription());
				localAchievement.setSorter(serverAchievement.getSorter());
				localAchievement.setUnlocked(serverAchievement.getUnlocked());
				localAchievement.setImageUrl(serverAchievement.getImageUrl());
				localAchievement.setUuid(serverAchievement.getUuid());
				
				// Now do an update with modified local version
				getAchievementDao().update(localAchievement);				
			}
		}
	}

	/**
	 * Writes a single achievement by primary key. insertOrReplace replaces the row with the same
	 * id, or inserts when the id is new.
	 */
	public void updateAchievement(Achievement achievement) {
		getAchievementDao().insertOrReplace(achievement);
	}

	/**
	 * Looks the row up by uuid first; an unknown uuid does nothing.
	 */
	public void deleteAchievement(String uuid) {
		Achievement achievement = loadAchievementByUuid(uuid);
		if (achievement != null) {
			getAchievementDao().delete(achievement);
		}
	}

	public List<Achievement> loadAchievements() {
		QueryBuilder<Achievement> queryBuilder = getAchievementDao().queryBuilder();
		List<Achievement> results = queryBuilder.build().list();
		return results;
	}
	
	/**
	 * Filters on the stored unlocked flag, so passing false returns the locked achievements.
	 */
	public List<Achievement> loadAchievements(boolean unlocked) {
		QueryBuilder<Achievement> queryBuilder = getAchievementDao().queryBuilder();
		queryBuilder = queryBuilder.where(AchievementDao.Properties.Unlocked.eq(unlocked));
		List<Achievement> results = queryBuilder.build().list();
		return results;
	}	

	/**
	 * Returns the first row with that key, or null. loadAchievementByUuid below does the same for
	 * the uuid column.
	 */
	public Achievement loadAchievementByKey(String key) {
		List<Achievement> achievements = getAchievementDao().queryBuilder().where(AchievementDao.Properties.Key.eq(key)).list();
		if (achievements != null && achievements.size() >= 1) {
			return achievements.get(0);
		} else {
			return null;
		}
	}

	public Achievement loadAchievementByUuid(String uuid) {
		List<Achievement> achievements = getAchievementDao().queryBuilder().where(AchievementDao.Properties.Uuid.eq(uuid)).list();
		if (achievements != null && achievements.size() >= 1) {
			return achievements.get(0);
		} else {
			return null;
		}
	}	

	// ============ LEADERBOARDS ============

	private LeaderboardDao getLeaderboardDao() {
		return mMediator.getDaoSession().getLeaderboardDao();
	}

	/**
	 * This function can be used to save leaderboards directly from the server, it will
	 * perform the sync logic to determine if we should insert or update leaderboards
	 */
	public void saveLeaderboards(List<Leaderboard> leaderboards) {

		// Unlike saveAchievements, leaderboards missing from the server list are always removed. A
		// removed leaderboard first has its cached views and their scores deleted, so they go
		// along with it.
		List<Leaderboard> localLeaderboards = this.getLeaderboardDao().loadAll();

		// Check if any local leaderboards have gone since the server synced up
		for(Leaderboard localLeaderboard : localLeaderboards) {
			boolean existsOnServer = false;
			for (Leaderboard serverLeaderboard : leaderboards) {
				if (localLeaderboard.getKey().equals(serverLeaderboard.getKey())) {
					existsOnServer = true;
					break;
				}
			}

			if(!existsOnServer) {
				RaveLog.d(TAG,"Deleting Leaderboard from cache " + localLeaderboard.getKey());
				this.deleteLeaderboardViews(localLeaderboard.getKey());
				getLeaderboardDao().delete(localLeaderboard);
			}
		}

		for(Leaderboard serverLeaderboard : leaderboards) {

			// Check if we have one on the client same as server
			Leaderboard localLeaderboard = null;
			for(Leaderboard serverAgainstLocalLeaderboard : localLeaderboards) {
				if (serverLeaderboard.getKey().equals(serverAgainstLocalLeaderboard.getKey())) {
					localLeaderboard = serverAgainstLocalLeaderboard;
					break;
				}
			}

			if(localLeaderboard == null) {
				getLeaderboardDao().insert(serverLeaderboard);
			} else {
				// Update local Leaderboard with server's data
				localLeaderboard.setName(serverLeaderboard.getName());
				// Only name, description, sorter and sort direction are refreshed. The cached high
				// score, positions, entries and version fields are left untouched.
				localLeaderboard.setDescription(serverLeaderboard.getDescription());
				localLeaderboard.setSorter(serverLeaderboard.getSorter());
				localLeaderboard.setIsAsc(serverLeaderboard.getIsAsc());

				getLeaderboardDao().update(localLeaderboard);
			}
		}

	}

	/**
	 * 
	 * Saves a single leaderboard pulled down from the server, merging it into the cached copy if there is one.
	 * If the cached high score is better than the server's, it is submitted to the server.
	 */
	public void saveLeaderboard(Leaderboard leaderboard) {

		// Matches on key alone and takes the first row. If several versions of one key are cached,
		// only that first row is merged.
		List<Leaderboard> localLeaderboards = this.getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(leaderboard.getKey())).build().list();

		if(localLeaderboards.size() > 0) {
			Leaderboard localLeaderboard = localLeaderboards.get(0);

			localLeaderboard.setName(leaderboard.getName());
			localLeaderboard.setDescription(leaderboard.getDescription());
			localLeaderboard.setSorter(leaderboard.getSorter());
			localLeaderboard.setIsAsc(leaderboard.getIsAsc());
			localLeaderboard.setLatestVersion(leaderboard.getLatestVersion());
			localLeaderboard.setVersion(leaderboard.getVersion());

			// This is read after isAsc was overwritten above, so the server's sort direction
			// decides which score wins.
			final boolean ascending = localLeaderboard.getIsAsc();

			// High-score merge rules. A missing server score leaves the cached one, and a missing
			// cached score takes the server's. Otherwise the better score wins, with ties going to
			// the server. Example, ascending board: server 42 vs cached 50 stores 42; server 60 vs
			// cached 50 keeps 50 and hands it to submitScoreDirect.
			if(leaderboard.getHighScore() != null) {
				if(localLeaderboard.getHighScore() != null) {
					if(this.scoreIsBetter(ascending, leaderboard.getHighScore(), localLeaderboard.getHighScore())) {
						localLeaderboard.setHighScore(leaderboard.getHighScore());
						localLeaderboard.setHighScoreTimestamp(leaderboard.getHighScoreTimestamp());
					} else {
						((RaveCoreLeaderboards) MidaLor.leaderboardsManager).submitScoreDirect(localLeaderboard.getKey(), localLeaderboard.getHighScore(), localLeaderboard.getHighScoreTimestamp(), new RaveCompletionListener() {

							@Override
							public void onComplete(RaveException ex) {
								// The outcome is only logged; the cached high score stays in the
								// row either way.
								if(ex != null) {
									RaveLog.w(TAG, "Error posting the score to the server - " + ex.getMessage());
								} else {
									RaveLog.d(TAG, "Successfully posted score");
								}
							}
						});
					}
				} else {
					localLeaderboard.setHighScore(leaderboard.getHighScore());
					localLeaderboard.setHighScoreTimestamp(leaderboard.getHighScoreTimestamp());
				}
			}

			// Positions and entries are overwritten only when the server sent them, so a partial
			// response does not blank cached values.
			if(leaderboard.getGlobalPosition() != null) {
				localLeaderboard.setGlobalPosition(leaderboard.getGlobalPosition());
			}

			if(leaderboard.getContactsPosition() != null) {
				localLeaderboard.setContactsPosition(leaderboard.getContactsPosition());
			}

			if(leaderboard.getEntries() != null) {
				localLeaderboard.setEntries(leaderboard.getEntries());
			}

			getLeaderboardDao().update(localLeaderboard);

		} else {
			// With no cached row for this key, the server object is inserted whole, high score
			// included.
			getLeaderboardDao().insert(leaderboard);
		}
	}

	/**
	 * Returns the high score of the first row with this key. It returns null when no row exists or
	 * the row has no high score yet.
	 */
	public Integer getHighScore(String leaderboardKey) {

		List<Leaderboard> leaderboards = this.getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(leaderboardKey)).build().list();

		if(leaderboards.size() > 0) {
			return leaderboards.get(0).getHighScore();
		}

		return null;
	}

	/**
	 * Records a locally achieved score. The first row with this key supplies the latest version,
	 * and only that version's row is updated. The update happens only when that row has no high
	 * score or the new score is at least as good (see scoreIsBetter). Example, descending board
	 * holding 300: a score of 300 or 350 is stored, 299 is ignored. An unknown key does nothing.
	 */
	public void saveScoreToLocalLB(String leaderboardKey, Integer score, Date timestamp) {

		List<Leaderboard> lbArray = this.getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(leaderboardKey)).build().list();

		if(lbArray.size() > 0) {
			final Leaderboard leaderboard = this.loadLeaderboardByKeyAndVersion(leaderboardKey, lbArray.get(0).getLatestVersion());

			if(leaderboard != null) {
				if(leaderboard.getHighScore() == null || this.scoreIsBetter(leaderboard.getIsAsc(), score, leaderboard.getHighScore())) {
					leaderboard.setHighScore(score);
					leaderboard.setHighScoreTimestamp(timestamp);
					getLeaderboardDao().update(leaderboard);
				}
			}

		}

	}

	public List<Leaderboard> loadLeaderboards() {
		return getLeaderboardDao().loadAll();
	}

	/**
	 * Resolves NOT_SPECIFIED to the latestVersion of the first cached row for the key, so that
	 * case requires the key to be cached already. greenDAO's unique() returns null when no row has
	 * that key and version, and throws if more than one does.
	 */
	public Leaderboard loadLeaderboardByKeyAndVersion(String key, int version) {
		int tempVersion= version;
		if(version == NOT_SPECIFIED){
			tempVersion = this.loadLeaderboardByKey(key).getLatestVersion();
		}
		Leaderboard result = getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(key)).
				where(LeaderboardDao.Properties.Version.eq(tempVersion)).unique();
		
		return result;
	}
	
	/**
	 * Returns the first cached row for the key regardless of version, or null.
	 */
	public Leaderboard loadLeaderboardByKey(String key) {
		List<Leaderboard> leaderboards = getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(key)).build().list();
		if(leaderboards != null && leaderboards.size() > 0) {
			return leaderboards.get(0);
		}
		return null;
	}

	// ============ LEADERBOARD VIEWS ============

	private LeaderboardViewDao getLeaderboardViewDao() {
		return mMediator.getDaoSession().getLeaderboardViewDao();
	}

	/**
	 * Unpacks the request's fields in the order the long overload expects.
	 */
	public LeaderboardView loadLeaderboardView(RaveLeaderboardsRequest request) {
		return loadLeaderboardView(request.getKey(), request.getPage(), request.getPageSize(), request.getUuid(), request.getScore(), request.getAdjacent(), request.isContacts());
	}

	/**
	 * Finds the cached page for one exact query: every stored query column must equal its
	 * argument. A view saved with NOT_SPECIFIED for a parameter is found only by passing
	 * NOT_SPECIFIED again. A null key or uuid switches to IS NULL, because an SQL equality never
	 * matches NULL. This filter mirrors the one in saveLeaderboardView; if the two drift apart,
	 * saved pages stop being found.
	 */
	public LeaderboardView loadLeaderboardView(String leaderboardKey, int page, int pageSize, String userUuid, int score, int adjacent, boolean isFriends) {
		List<LeaderboardView> results = null;

		RaveLog.d(TAG, "Attempting to load leaderboard view for key=" + leaderboardKey + " page=" + page + " pageSize=" + pageSize + " useruuid=" + userUuid + " score=" + score + " adjacent=" + adjacent + " isFriends=" + isFriends);
		
		QueryBuilder<LeaderboardView> queryBuilder = getLeaderboardViewDao().queryBuilder();
		if (leaderboardKey == null) {
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.LeaderboardKey.isNull());
		} else {
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.LeaderboardKey.eq(leaderboardKey));
		}
		queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QPage.eq(page));
		queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QPageSize.eq(pageSize));
		if (userUuid == null) {
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QUserUuid.isNull());
		} else {
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QUserUuid.eq(userUuid));
		}
		queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QScore.eq(score));
		queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QAdjacent.eq(adjacent));
		queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QIsFriends.eq(isFriends));
		results = queryBuilder.build().list();

		// Duplicates are tolerated here and only logged; saveLeaderboardView is what collapses
		// them to one.
		if (results != null && results.size() > 0) {

			if (results.size() > 1) {
				RaveLog.w(TAG, "Multiple leaderboard views found matching criteria!");
			}

			LeaderboardView lbv = results.get(0);
			RaveLog.d(TAG, "Found view with " + lbv.getScoreList().size() + " scores");
			RaveLog.d(TAG, "LB View ID is " + lbv.getId());
			return lbv;
		}

		else {
			
			RaveLog.d(TAG,"No leaderboard view found for key=" + leaderboardKey + " page=" + page + " pageSize=" + pageSize + " useruuid=" + userUuid + " score=" + score + " adjacent=" + adjacent + " isFriends=" + isFriends);
			
			return null;
		}
	}

	/**
	 * Caches one page of leaderboard scores, keyed by the request's parameters. Only
	 * GetLeaderboardScores requests are handled; any other request object is ignored. The page's
	 * view row is found or created, its old scores are replaced by the response's, and a stub user
	 * is inserted for each score whose uuid is not cached.
	 */
	public void saveLeaderboardView(GetLeaderboardScoresResponseEntity response, Object request) {
		GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores data = response.getData();

		if (request instanceof GetLeaderboardScores) {
			GetLeaderboardScores lsreq = (GetLeaderboardScores) request;

			Map<String, String> qmap = lsreq.getQueryMap();
			String leaderboardKey = lsreq.getLeaderboardKey();
			String userUuid = qmap.get("user_uuid");
			String pageStr = qmap.get("page");
			String pageSizeStr = qmap.get("page_size");
			String adjacentStr = qmap.get("adjacent");
			String scoreStr = qmap.get("score");
			
			// Query parameters that were not sent are stored as NOT_SPECIFIED, matching what
			// loadLeaderboardView callers pass for unused fields. A value that is present must
			// parse as an int. Otherwise parseInt throws NumberFormatException before anything is
			// written.
			int page = NOT_SPECIFIED;
			int pageSize = NOT_SPECIFIED;
			int adjacent = NOT_SPECIFIED;
			int score = NOT_SPECIFIED;
			
			if (pageStr != null) {
				page = Integer.parseInt(pageStr);
			}

			if (pageSizeStr != null) {
				pageSize = Integer.parseInt(pageSizeStr);
			}

			if (adjacentStr != null) {
				adjacent = Integer.parseInt(adjacentStr);
			}

			if (scoreStr != null) {
				score = Integer.parseInt(scoreStr);
			}

			boolean isFriends = lsreq.getWithFriends();

			DaoSession session = mMediator.getDaoSession();
			LeaderboardViewDao daoL = session.getLeaderboardViewDao();
			List<LeaderboardView> viewsToDelete = null;
			LeaderboardView currentView = null;

			// Load up any cached leaderboard views
			// We do it this way to handle situations where the user_uuid query
			// parameter may be null (for which we can't have an '=' comparison)
			QueryBuilder<LeaderboardView> queryBuilder = daoL.queryBuilder();
			if (leaderboardKey == null) {
				queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.LeaderboardKey.isNull());
			} else {
				queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.LeaderboardKey.eq(leaderboardKey));
			}
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QPage.eq(page));
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QPageSize.eq(pageSize));
			if (userUuid == null) {
				queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QUserUuid.isNull());
			} else {
				queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QUserUuid.eq(userUuid));
			}
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QScore.eq(score));
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QAdjacent.eq(adjacent));
			queryBuilder = queryBuilder.where(LeaderboardViewDao.Properties.QIsFriends.eq(isFriends));

			viewsToDelete = queryBuilder.build().list();

			// Several matching rows collapse to the first, and the rest are deleted so later
			// lookups find a single view.
			if (viewsToDelete.size() == 1) {
				// If we have one, this is the one we want to use
				currentView = viewsToDelete.get(0);
			} else if (viewsToDelete.size() > 1) {
				// If we have more than 1, then delete all of them but one
				currentView = viewsToDelete.get(0);
				RaveLog.d(TAG, "Deleting " + (viewsToDelete.size() - 1) + " extra leaderboard views");
				for (int i = 1; i < viewsToDelete.size(); i++) {
					getLeaderboardViewDao().delete(viewsToDelete.get(i));
				}
			} else {
				// If none, then go with a null currentView, and a new one will be created
				currentView = null;
			}

			// If view doesn't exist, then create it
			if (currentView == null) {
				// insert() sets the new row's id on the entity, and the scores below need that id
				// as their foreign key.
				currentView = new LeaderboardView();
				currentView.setLeaderboardKey(leaderboardKey);
				currentView.setQPage(page);
				currentView.setQPageSize(pageSize);
				currentView.setQUserUuid(userUuid);
				currentView.setQScore(score);
				currentView.setQAdjacent(adjacent);
				currentView.setQIsFriends(isFriends);
				daoL.insert(currentView);
			}

			RaveLog.d(TAG, "Saving leaderboard view for key=" + leaderboardKey + " page=" + page + " pageSize=" + pageSize + " useruuid=" + userUuid + " score=" + score + " adjacent=" + adjacent + " isFriends=" + isFriends);
			RaveLog.d(TAG, "LB View ID is " + currentView.getId());

			// Delete any scores connected to this view
			ScoreDao sdao = session.getScoreDao();
			sdao.deleteInTx(currentView.getScoreList()); // current list of expired scores
			// resetScoreList drops the list that getScoreList cached in memory. The next call then
			// reloads from the database instead of returning the scores just deleted.
			currentView.resetScoreList();

			List<Score> scores = data.getScores();
			// Ensure we have any users
			for (Score score1 : scores) {
				// Attaches each score to this view by id; the incoming score objects are mutated.
				score1.setLeaderboardViewId(currentView.getId());

				// A stub user gets only uuid, display name and profile image from the score, and
				// its kind and other columns stay unset. A user who is already cached is not
				// refreshed from the score data.
				User user = loadUserByUuid(score1.getUserUuid());
				if (user == null) {
					// insert stub
					User stubUser = new User();
					stubUser.setUuid(score1.getUserUuid());
					stubUser.setDisplayName(score1.getUserDisplayName());
					stubUser.setPImageUrl(score1.getUserProfileImageUrl());
					getUserDao().insert(stubUser);
				}
			}

			RaveLog.d(TAG, "Saving " + scores.size() + " scores");
			// All scores are inserted in one transaction, after every missing user has a stub row.
			sdao.insertInTx(scores);
		}

	}

	/**
	 * Removes every cached view for a leaderboard key together with each view's scores. Scores go
	 * first, then the views in one transaction.
	 */
	private void deleteLeaderboardViews(String key) {
		RaveLog.d(TAG, "Deleting Leaderboard Views for key " + key);
		List<LeaderboardView> servLBViews = getLeaderboardViewDao().queryBuilder().where(LeaderboardViewDao.Properties.LeaderboardKey.eq(key)).build().list();
		for(LeaderboardView view : servLBViews) {
			this.getScoreDao().deleteInTx(view.getScoreList());
			
		}
		this.getLeaderboardViewDao().deleteInTx(servLBViews);
	}

	// ============ SCORES ============

	private ScoreDao getScoreDao() {
		return mMediator.getDaoSession().getScoreDao();
	}

	/**
	 * Reads scores directly by foreign key, bypassing any score list cached on a LeaderboardView
	 * entity.
	 */
	public List<Score> loadScoresByLeaderboardViewId(Long leaderboardViewId) {
		QueryBuilder<Score> queryBuilder = getScoreDao().queryBuilder();
		queryBuilder = queryBuilder.where(ScoreDao.Properties.LeaderboardViewId.eq(leaderboardViewId));
		return queryBuilder.build().list();
	}

	// ============ GIFTS ============

	private GiftDao getGiftDao() {
		return mMediator.getDaoSession().getGiftDao();
	}
	
	/**
	 * Replaces the whole gift table: everything is deleted, then the list is inserted in one
	 * transaction. An empty list leaves the table empty.
	 */
	public void saveGifts(List<Gift> gifts) {
		this.getGiftDao().deleteAll();
		this.getGiftDao().insertInTx(gifts);
	}
	
	/**
	 * Does an insertOrReplace by primary key for a single gift, wrapped in its own transaction.
	 */
	public void saveGift(Gift gift) {
		this.getGiftDao().insertOrReplaceInTx(gift);
	}
	
	/**
	 * The guid is looked up in the uuid column; an unknown value does nothing.
	 */
	public void deleteGift(String guid) {
		final Gift localGift = loadGiftByUuid(guid);
		
		if(localGift != null) {
			getGiftDao().delete(localGift);
		}
	}
	
	public List<Gift> loadGifts() {
		return this.getGiftDao().loadAll();
	}
	
	public Gift loadGiftByUuid(String uuid) {
		List<Gift> giftList = getGiftDao().queryBuilder().where(GiftDao.Properties.Uuid.eq(uuid)).build().list();
		
		if(giftList != null && giftList.size() > 0) {
			return giftList.get(0);
		}
		
		return null;
	}

	public long countGifts() {
		return this.getGiftDao().count();
	}

	// ============ GIFT REQUESTS ============

	private GiftRequestDao getGiftRequestDao() {
		return mMediator.getDaoSession().getGiftRequestDao();
	}
	
	/**
	 * Does the same full-table replacement as saveGifts, for gift requests.
	 */
	public void saveGiftRequests(List<GiftRequest> giftRequests) {
		this.getGiftRequestDao().deleteAll();
		this.getGiftRequestDao().insertInTx(giftRequests);
	}
	
	/**
	 * The id is matched against the uuid column.
	 */
	public void deleteGiftRequest(String id) {
		final GiftRequest localGiftRequest = this.loadGiftRequestByUuid(id);
		
		if(localGiftRequest != null) {
			this.getGiftRequestDao().delete(localGiftRequest);
		}
	}
	
	public List<GiftRequest> loadGiftRequests() {
		return this.getGiftRequestDao().loadAll();
	}
	
	public GiftRequest loadGiftRequestByUuid(String uuid) {
		List<GiftRequest> giftRequests = this.getGiftRequestDao().queryBuilder().where(GiftRequestDao.Properties.Uuid.eq(uuid)).build().list();
		
		if(giftRequests != null && giftRequests.size() > 0) {
			return giftRequests.get(0);
		}
		
		return null;
	}
	
	// ============ CONTACTS ============

	final ContactSourceDao getContactSourceDao() {
		return mMediator.getDaoSession().getContactSourceDao();
	}

	/**
	 * Returns a page of FRIEND users. Sources are matched on the user uuid, as in the other
	 * contact methods that key ContactSource.UserId by uuid.
	 */
	public List<Contact> loadContacts(int limit, int offset) {

		// The argument order is limit then offset, the reverse of loadApps. No ordering is set, so
		// pages follow the database's default row order; for example, limit 20 and offset 40 give
		// friends 41 to 60. Friends are users whose kind equals FRIEND's ordinal, and each one
		// costs one extra query for its sources.
		QueryBuilder<User> queryBuilder = getUserDao().queryBuilder();
		queryBuilder = queryBuilder.where(UserDao.Properties.Kind.eq(UserKind.FRIEND.ordinal()));
		queryBuilder.offset(offset);
		queryBuilder.limit(limit);
		List<User> users = queryBuilder.list();

		List<Contact> contacts = new ArrayList<Contact>(users.size());
		for (User user : users) {
			Contact contact = new Contact();
			contact.user = user;
			List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

			contact.source = getSourceStrings(sources);
			contact.third_party_source = user.getThirdPartySource();
			contacts.add(contact);
		}

		return contacts;

	}

	/**
	 * Same as the paged overload with no limit or offset: every cached friend with its source
	 * names and third-party source.
	 */
	public List<Contact> loadContacts() {

		QueryBuilder<User> queryBuilder = getUserDao().queryBuilder();
		queryBuilder = queryBuilder.where(UserDao.Properties.Kind.eq(UserKind.FRIEND.ordinal()));
		List<User> users = queryBuilder.list();

		List<Contact> contacts = new ArrayList<Contact>(users.size());
		for (User user : users) {
			Contact contact = new Contact();
			contact.user = user;
			List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

			contact.source = getSourceStrings(sources);
			contact.third_party_source = user.getThirdPartySource();
			contacts.add(contact);
		}

		return contacts;

	}

	/**
	 * Upserts contacts on a background AsyncTask and returns before any row is written, so a read
	 * right after the call may miss them. Each contact becomes a FRIEND user that reuses any
	 * cached id for its uuid. Its source rows are replaced, and it gets a link to the current
	 * app's uuid if one is missing. Contacts absent from the list are neither deleted nor
	 * unlinked, unlike in saveFriends.
	 */
	public void saveContacts(final List<Contact> contacts) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
				for (Contact contact : contacts) {
					contact.user.setKind(UserKind.FRIEND.ordinal());
					Long userId = getUserIdByUuid(contact.user.getUuid());
					if (userId != null) {
						contact.user.setId(userId);
					}
					contact.user.setThirdPartySource(contact.third_party_source);
					getUserDao().insertOrReplaceInTx(contact.user);
					// After insertOrReplace the entity carries its row id, a fresh one for a new
					// user. That id keys the app-link lookup below.
					userId = contact.user.getId();

					// Fix source list
					List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(contact.user.getUuid())).build().list();
					// Sources are keyed by uuid, not row id. All old ones are removed and the
					// list's ones re-added, so a null source list leaves the contact with none.
					getContactSourceDao().deleteInTx(sources);
					if (contact.source != null) {
						for (String source : contact.source) {
							ContactSource cs = new ContactSource();
							cs.setSource(source);
							cs.setUserId(contact.user.getUuid());
							getContactSourceDao().insert(cs);
						}
					}

					// For return trip sync, we need to do these checks to make sure this userApplication hasn't been set yet
					final List<UserApplication> userApps = getUserApplicationDao().queryBuilder().where(UserApplicationDao.Properties.UserId.eq(userId),
							UserApplicationDao.Properties.ApplicationUuid.eq(mMediator.getSettings().getAppUuid())).build().list();

					// The link is added once per user and app; a repeat save finds the existing
					// row and skips this.
					if (userApps.size() == 0) {
						// add in the application id if it hasn't been done yet
						List<UserApplication> userAppList  = contact.user.getUserApplications();
						UserApplication application = new UserApplication();
						application.setUserId(contact.user.getId());
						application.setApplicationUuid(mMediator.getSettings().getAppUuid());
						getUserApplicationDao().insert(application);
						// Appending keeps the user entity's in-memory link list in step with the
						// new row without reloading it.
						userAppList.add(application);
					}
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Joins the first nLength ids with commas. For example, {4, 9, 12} with nLength 2 gives "4,9".
	 * An nLength of 0 gives an empty string, and an nLength above the array length throws.
	 */
	final String getIdSQLList(long[] source, int nLength) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nLength; i++) {
			if (i != 0)
				sb.append(',');
			sb.append(source[i]);
		}
		return sb.toString();
	}

	/**
	 * Deletes by the user's primary key, so the contact's user must carry its id.
	 */
	public void deleteContact(Contact contact) {
		getUserDao().delete(contact.user);
	}

	/**
	 * An unknown uuid does nothing.
	 */
	public void deleteContact(String uuid) {
		User user = loadUserByUuid(uuid);
		if (user != null) {
			getUserDao().delete(user);
		}
	}

	/**
	 * Returns friends that have a "facebook" source row, with each result's source set to that
	 * string. Friends without that source are skipped.
	 */
	public List<FacebookContact> loadFacebookContacts() {

		QueryBuilder<User> queryBuilder = getUserDao().queryBuilder();
		queryBuilder = queryBuilder.where(UserDao.Properties.Kind.eq(UserKind.FRIEND.ordinal()));
		List<User> users = queryBuilder.list();

		List<FacebookContact> contacts = new ArrayList<FacebookContact>(users.size());
		for (User user : users) {
			FacebookContact contact = new FacebookContact();
			contact.user = user;
			List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

			List<String> vals = getSourceStrings(sources);
			if (sources != null && vals.contains("facebook")) {
				contact.source = "facebook";
				contacts.add(contact);
			}
		}

		return contacts;

	}

	/**
	 * Synchronous upsert of a Facebook friend list that also deletes users dropped from it; the
	 * previous list is read before any write. Each contact reuses the cached id for its uuid, and
	 * a null id leads to a fresh insert and a new id. It is marked FRIEND and gets a source row
	 * for its source only if that pair is missing. Any other sources it has are kept.
	 */
	public void saveFacebookContacts(final List<FacebookContact> contacts) {
		final List<FacebookContact> prevContacts = loadFacebookContacts();
		Set<Long> ids = new HashSet<Long>();
		for (FacebookContact contact : contacts) {
			Long userId = getUserIdByUuid(contact.user.getUuid());
			contact.user.setId(userId);
			contact.user.setKind(UserKind.FRIEND.ordinal());
			getUserDao().insertOrReplaceInTx(contact.user);
			// Collects the ids of users in the new list; any previous Facebook friend not in this
			// set is deleted below.
			if (contact.user.getId() != null) {
				ids.add(contact.user.getId());
			} else {
				RaveLog.e(TAG, "Expected user " + contact.user.getUuid() + " to have ID after insert into db");
			}
			String src = contact.source;
			if (src != null) {
				List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(contact.user.getUuid()),ContactSourceDao.Properties.Source.eq(src)).build().list();
				if (sources.size() == 0) {
					ContactSource csfb = new ContactSource();
					csfb.setSource(src);
					csfb.setUserId(contact.user.getUuid());
					getContactSourceDao().insert(csfb);
				}
			}
		}

		int count = 0;
		// The array is sized for the worst case; only the first count slots are passed to
		// deleteByKeyInTx.
		Long idsDelete[] = new Long[prevContacts.size()];
		// Example: previous friends with ids {3, 5, 8} and a new list resolving to {3, 8, 11}.
		// Only 5 is collected, count becomes 1, and that whole user row is deleted, whereas
		// saveFriends only unlinks.
		for (FacebookContact contact : prevContacts) {
			if (ids.contains(contact.user.getId()) == false) {
				idsDelete[count++] = contact.user.getId();
			}
		}

		if (count > 0) {
			getUserDao().deleteByKeyInTx(Arrays.copyOf(idsDelete, count));
		}
	}

	/**
	 * Flattens source rows to their names in query order; a null list throws.
	 */
	private List<String> getSourceStrings(List<ContactSource> sources) {
		List<String> vals = new ArrayList<String>();
		for (ContactSource cs : sources) {
			vals.add(cs.getSource());
		}
		return vals;

	}

	private UserApplicationDao getUserApplicationDao() {
		return mMediator.getDaoSession().getUserApplicationDao();
	}

	/**
	 * greenDAO's queryRaw puts this text after its SELECT of the user table aliased T, so the
	 * leading comma makes an implicit join. The result is the FRIEND users whose _id appears in
	 * USER_APPLICATION with the given app uuid. The table name USER_APPLICATION and the _id column
	 * are written out literally, so they must match the generated schema. String.valueOf turns a
	 * null uuidApp into the text "null".
	 */
	public List<Contact> loadFriends(String uuidApp) {
		StringBuilder sb = new StringBuilder();
		sb.append(", ");
		sb.append("USER_APPLICATION");
		sb.append(" WHERE T.");
		sb.append(UserDao.Properties.Kind.columnName);
		sb.append(" = ");
		sb.append(UserKind.FRIEND.ordinal());
		sb.append(" AND T.");
		sb.append("_id");
		sb.append(" = ");
		sb.append("USER_APPLICATION" + "." + UserApplicationDao.Properties.UserId.columnName);
		sb.append(" AND ");
		sb.append("USER_APPLICATION" + "." + UserApplicationDao.Properties.ApplicationUuid.columnName);
		// Bound as a parameter rather than concatenated into the SQL
		sb.append(" = ?");

		List<User> users = getUserDao().queryRaw(sb.toString(), String.valueOf(uuidApp));
		List<Contact> contacts = new ArrayList<Contact>(users.size());
		for (User user : users) {
			Contact contact = new Contact();
			contact.user = user;
			List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

			contact.source = getSourceStrings(sources);
			contact.third_party_source = user.getThirdPartySource();
			contacts.add(contact);
		}

		return contacts;
	}

	/**
	 * Synchronous sync of one app's friend list. Like saveContacts, it upserts each contact as a
	 * FRIEND by uuid, replaces its sources and adds an app link if one is missing. Previous
	 * friends of this app that are not in the new list lose only their USER_APPLICATION link to
	 * uuidApp. Their user rows and links to other apps stay.
	 */
	public void saveFriends(List<Contact> contacts, String uuidApp) {
		List<Contact> prevContacts = loadFriends(uuidApp);
		Set<Long> ids = new HashSet<Long>();

		for (Contact contact : contacts) {
			contact.user.setKind(UserKind.FRIEND.ordinal());
			Long userId = getUserIdByUuid(contact.user.getUuid());

			if (userId != null) {
				contact.user.setId(userId);
			}

			contact.user.setThirdPartySource(contact.third_party_source);
			getUserDao().insertOrReplaceInTx(contact.user);
			userId = contact.user.getId();

			// Add to non-deleted list
			ids.add(userId);

			// Fix source list
			List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(contact.user.getUuid())).build().list();
			getContactSourceDao().deleteInTx(sources);

			if (contact.source != null) {
				for (String source : contact.source) {
					ContactSource cs = new ContactSource();
					cs.setSource(source);
					cs.setUserId(contact.user.getUuid());
					getContactSourceDao().insert(cs);
				}
			}

			// For return trip sync, we need to do these checks to make sure this userApplication hasn't been set yet
			final List<UserApplication> userApps = getUserApplicationDao().queryBuilder().where(UserApplicationDao.Properties.UserId.eq(userId),
					UserApplicationDao.Properties.ApplicationUuid.eq(uuidApp)).build().list();

			if (userApps.size() == 0) {
				// add in the application id if it hasn't been done yet
				List<UserApplication> userAppList  = contact.user.getUserApplications();
				UserApplication application = new UserApplication();
				application.setUserId(contact.user.getId());
				application.setApplicationUuid(uuidApp);
				getUserApplicationDao().insert(application);
				userAppList.add(application);
			}
		}

		// Determine which things from prevContacts are NOT in ids, and unlink those from the app
		int count = 0;
		// Example: previous friends {3, 5, 8} and new ids {3, 8, 11}. idsDelete holds 5 in slot 0,
		// count is 1, and only user 5's link to uuidApp is deleted.
		Long idsDelete[] = new Long[prevContacts.size()];
		for (Contact contact : prevContacts) {
			if (ids.contains(contact.user.getId()) == false) {
				idsDelete[count++] = contact.user.getId();
			}
		}
		
		for(int i = 0; i < count; i++) {
			final Long user_id = idsDelete[i];
			
			final List<UserApplication> userApps = this.getUserApplicationDao().queryBuilder().
				where(UserApplicationDao.Properties.UserId.eq(user_id)).
				where(UserApplicationDao.Properties.ApplicationUuid.eq(uuidApp)).build().list();
			
			this.getUserApplicationDao().deleteInTx(userApps);
		}
	}

	/**
	 * Returns the first matching row's id, or null. The save methods use it to turn an incoming
	 * entity into an overwrite of the cached row.
	 */
	final Long getUserIdByUuid(String uuid) {

		List<User> users = getUserDao().queryBuilder().where(UserDao.Properties.Uuid.eq(uuid)).build().list();

		if (users.size() > 0) {
			return users.get(0).getId();
		}

		return null;
	}

	// ============ APPS ============

	private ApplicationDao getApplicationDao() {
		return mMediator.getDaoSession().getApplicationDao();
	}

	/**
	 * Here offset comes first, unlike in loadContacts(limit, offset).
	 */
	public List<Application> loadApps(int offset, int limit) {
		QueryBuilder<Application> queryBuilder = getApplicationDao().queryBuilder();
		queryBuilder.offset(offset);
		queryBuilder.limit(limit);
		List<Application> portion = queryBuilder.list();
		return portion;
	}

	public void saveApps(List<Application> applications) {

		ResourcesDao rdao = mMediator.getDaoSession().getResourcesDao();
		ApplicationDao adao = mMediator.getDaoSession().getApplicationDao();

		// Insert resources first so the app can reference their id
		for (Application app : applications) {
			// insertOrReplace returns the resources row id, which becomes the app's resId before
			// the app row is written. The app row itself is replaced by primary key.
			app.setResId(rdao.insertOrReplace(app.getResources()));
			adao.insertOrReplace(app);
		}
	}

	// ============ CACHE ============

	public void clear() {
		// Empties the user, contact-source, achievement, leaderboard, leaderboard-view,
		// application, gift and gift-request tables.
		RaveLog.d(TAG, "Clearing user cache");
		getUserDao().deleteAll();
		getContactSourceDao().deleteAll();
		getAchievementDao().deleteAll();
		getLeaderboardDao().deleteAll();
		getLeaderboardViewDao().deleteAll();
		getApplicationDao().deleteAll();
		getGiftDao().deleteAll();
		getGiftRequestDao().deleteAll();
		RaveLog.v(TAG, "Me Cache cleared");
	}

	/**
	 * Deletes every user except those whose uuid equals the given one, and users with a null uuid
	 * are deleted too. A null argument therefore removes all users. The other tables are then
	 * emptied as in clear().
	 */
	public void clearExcept(String uuid) {
		RaveLog.d(TAG, "Clearing user cache except " + uuid);
		List<User> users = getUserDao().loadAll();

		for (User user : users) {
			// user.delete() works here because loadAll returns entities attached to the session.
			if (user.getUuid() == null || !user.getUuid().equals(uuid)) {
				user.delete();
			}
		}

		getContactSourceDao().deleteAll();
		getAchievementDao().deleteAll();
		getLeaderboardDao().deleteAll();
		getLeaderboardViewDao().deleteAll();
		getApplicationDao().deleteAll();
		getGiftDao().deleteAll();
		getGiftRequestDao().deleteAll();
		RaveLog.v(TAG, "Me Cache cleared");
	}

	// ============ USER ============

	public RaveContact getContactByRaveId(String raveId) {
		// Throws if no user with this uuid is cached. Sources are matched on the uuid here,
		// as in loadContacts(limit, offset).
		User user = this.loadUserByUuid(raveId);
		Contact contact = new Contact();
		contact.user = user;
		List<ContactSource> sources = getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

		contact.source = getSourceStrings(sources);
		contact.third_party_source = user.getThirdPartySource();
		
		return  new RaveContactImpl(contact);
	}

	/**
	 * Returns true when scoreOne is at least as good as scoreTwo: lower-or-equal wins when
	 * ascending, higher-or-equal otherwise. Ties count as better, which is why an equal server
	 * score replaces the cached one in saveLeaderboard. Example: ascending 40 vs 55 gives true,
	 * descending 40 vs 55 gives false, and 50 vs 50 gives true in either order.
	 */
	private boolean scoreIsBetter(boolean isAsc, int scoreOne, int scoreTwo) {
		if(isAsc) {
			if(scoreTwo >= scoreOne) {
				return true;
			}
		} else if(scoreOne >= scoreTwo) {
			return true;
		}
		return false;
	}
}
