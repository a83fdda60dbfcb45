/*
 * Serves leaderboard reads and writes. Reads wrap entries from the me manager's cache, and
 * refreshes register a completion callback on that shared manager before starting the fetch. Score
 * submission first records the score in the local cache. Non-guest scores then go to the server,
 * or to a persistent background job in offline mode, and are copied to any configured mirror
 * plugins. Score pages come from the cached view, then have the locally stored high score merged
 * in with positions renumbered.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveLeaderboard;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.net.RavePersistentPostRequestJob;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveLeaderboardsManagerImpl extends RaveCoreSupport implements RaveLeaderboardsManager, RaveCoreLeaderboards
{
	private static final String TAG = "RaveLeaderboardsManager";
	
	// API
	
	private static final String PATH_ME_APPLICATION_LEADERBOARDS_SCORES = "/me/application/leaderboards/%s/scores";
	
	public RaveLeaderboardsManagerImpl(Context context)
	{
		super(context);
	}
	
	/**
	 * Registers the listener as the me manager's operation callback, then asks it to fetch all
	 * leaderboards.
	 */
	@Override
	public void updateLeaderboards(final RaveCompletionListener listener)
	{
		assertInitialized();
		
		MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getMeManager().getLeaderboards();
	}

	/**
	 * Builds a new list wrapping each cached leaderboard; no network call is made.
	 */
	@Override
	public List<RaveLeaderboard> getLeaderboards()
	{
		assertInitialized();
		
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		List<Leaderboard> leaderboardList = cache.loadLeaderboards();
		ArrayList<RaveLeaderboard> result = new ArrayList<RaveLeaderboard>();
		for(Leaderboard lb : leaderboardList)
			result.add(new RaveLeaderboardImpl(lb));
		return result;
	}

	/**
	 * Returns null when the cache has no leaderboard under this key.
	 */
	@Override
	public RaveLeaderboard getLeaderboard(String key)
	{
		assertInitialized();
		
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		Leaderboard lb = cache.loadLeaderboardByKey(key);
		if(lb == null)
			return null;
		
		return new RaveLeaderboardImpl(lb);
	}
	
	@Override
	public void updateLeaderboard(String key, final RaveCompletionListener listener)
	{
		assertInitialized();
		
		MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getMeManager().getLeaderboard(key);
	}
	
	/**
	 * The score is saved to the local leaderboard before any network work, so guests keep it
	 * locally and get an immediate success (null exception). Callers who are not logged in get an
	 * error and nothing is cached.
	 */
	@Override
	public void submitScore(String leaderboardKey, int score, final RaveCompletionListener listener)
	{
		assertInitialized();
		if(!MidaLor.isLoggedIn())
		{
			callSafely(TAG, listener, new RaveException("Not logged in"));
			return;
		}
		
		// One timestamp is shared by the cached copy and the server request.
		Date ts = new Date();
		
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		cache.saveScoreToLocalLB(leaderboardKey, score, ts);
		
		if(MidaLor.isLoggedInAsGuest())
		{
			callSafely(TAG, listener, null);
		}
		else
		{
			submitScoreDirect(leaderboardKey, score, ts, listener);
		}
	}
	
	/**
	 * No initialization or login check runs here. For key "weekly" the request goes to
	 * "/me/application/leaderboards/weekly/scores" with a body nesting score and timestamp under
	 * "leaderboard".
	 */
	@Override
	public void submitScoreDirect(String leaderboardKey, int score, Date timestamp, final RaveCompletionListener listener)
	{
		JSONObject jleaderboard;
		try
		{
			jleaderboard = new JSONObject()
				.put
				(
					"leaderboard", new JSONObject()
					.put("score", score)
					.put("timestamp", toServerDate(timestamp))
				);
		}
		catch(JSONException e)
		{
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
				
		String method = String.format
		(
			PATH_ME_APPLICATION_LEADERBOARDS_SCORES,
			leaderboardKey
		);
			
		// In offline mode the listener is told of success before the request is even queued, and
		// the persistent job carries the same path and body.
		if(MidaLor.isOfflineMode())
		{
			callSafely(TAG, listener, null);
			getServerGateway().getRequestJobManager().addJobInBackground(new RavePersistentPostRequestJob(method, jleaderboard));
		}
		else
		{
			JsonObjectRequest req = getServerGateway().createJSONPOSTRequest
			(
				method,
				jleaderboard,
				new RaveServerGateway.RaveServerJSONResponseHandler()
				{
					@Override
					public void onResponse(JSONObject response, RaveException exception)
					{
						callSafely(TAG, listener, exception);				
					}
				}
			);
			req.setRetryPolicy(RaveServerGateway.getPersistentRetryPolicy());
			MidaLor.getManager().getServerGateway().queueRequest(req);
		}
		
		// The mirror list is read from the Leaderboards setting. Missing plugins are logged and
		// skipped, and mirror results are ignored because the listener is null.
		List<String> mirrors = RaveSettings.getAsList(RaveSettings.DataMirror.Leaderboards);
		if(mirrors != null)
		{
			for(String provider : mirrors)
			{
				RaveConnectPlugin connect = (RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin(provider);
				if(connect == null)
				{
					RaveLog.e(TAG, "Listed mirror plugin for leaderboards is not found [" + provider + "]");
				}
				else
				{
					connect.mirrorSubmitScore(leaderboardKey, score, null);
				}
			}
		}
	}
	
	/**
	 * A fetch starts only when a listener is given or an update is requested. The returned list is
	 * read from the cache right after that call, whatever it holds at that moment.
	 */
	@Override
	public List<RaveScore> getLeaderboardScores(RaveLeaderboardsRequest request)
	{
		assertInitialized();
		
		if(request.getListener() != null)
			MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, request.getListener()));
		
		if
		(
			(request.getListener() != null) ||
			(request.requestUpdate())
		)
		{
			MidaLor.getManager().getMeManager().getLeaderboardScores(request);
		}
		
		RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
		LeaderboardView view = cache.loadLeaderboardView(request);
		return postProcess(request.getKey(), request.getVersion(), view);
	}
	
	/**
	 * A missing view still yields a list, empty, so the local high score can be injected into it.
	 */
	private List<RaveScore> postProcess(String key, int version, LeaderboardView view)
	{
		List<Score> sl;
		List<RaveScore> result;
		
		if(view != null)
		{
			sl = view.getScoreList();
			result = convert(sl);
		}
		else
		{
			result = new ArrayList<RaveScore>();
		}
		
		injectLocalGlobalScore(key, version, view, result);
		return result;
	}
	
	private List<RaveScore> convert(List<Score> list)
	{
		ArrayList<RaveScore> newList = new ArrayList<RaveScore>(list != null ? list.size() : 0);
		if(list != null)
		{
			for(Score sc : list)
			{
				newList.add(new RaveScoreImpl(sc));
			}
		}
		return newList;
	}
	
	/**
	 * Merges the cached high score into a page. Guests are matched by the same constant id that
	 * createFakeScore gives them. A logged-in user's score is injected only when their own remote
	 * entry was removed for being no better than the local one. Guests always get one.
	 */
	private void injectLocalGlobalScore(String key, int version, LeaderboardView view, List<RaveScore> list)
	{
		// no leaderboard has been cached yet
		Leaderboard lb = MidaLor.getManager().getMeManager().getCache().loadLeaderboardByKeyAndVersion(key, version);
		if(lb == null)
			return;

		String raveId = getCachedRaveID();
		if(MidaLor.isLoggedInAsGuest())
			raveId = "00000000000000000000000000000000";
		
		Integer localScore = lb.getHighScore();
		if(localScore == null)
			return;
		
		Integer remoteScore = null;
		int remoteIndex = -1;
		// Starts at 0 when descending, or Integer.MAX_VALUE when ascending. The loop then leaves
		// it at the best score on the page, e.g. descending 50, 40, 30 gives 50. An empty or
		// all-negative descending page leaves 0.
		int lowestScore = 0;
		
		boolean isAsc = lb.getIsAsc();
		
		if(isAsc)
			lowestScore = Integer.MAX_VALUE;
		
		for(int index = 0; index < list.size(); ++index)
		{
			RaveScore sc = list.get(index);
			if(scoreIsBetter(isAsc, sc.getScore(), lowestScore))
				lowestScore = sc.getScore();
			
			// If the user appears twice, the last match wins.
			if(sc.getUserRaveId().equals(raveId))
			{
				remoteScore = sc.getScore();
				remoteIndex = index;
			}
		}
		
		boolean isRemoved = false;
		if(remoteScore != null)
		{
			// Ties count as better, so an equal local score still replaces the remote entry.
			if(scoreIsBetter(isAsc, localScore, remoteScore))
			{
				removeScore(remoteIndex, list);
				isRemoved = true;
			}
		}
		
		boolean needToInject = isRemoved;
		if(MidaLor.isLoggedInAsGuest())
		{
			needToInject = true;
		}
		
		if(!needToInject)
			return;
		
		// Anything other than a first page whose best score the local score matches or beats takes
		// the positional search below.
		if
		(
			(view == null) ||
			(view.getQPage() == null) ||
			(view.getQPage() != 1) || 
			(!scoreIsBetter(isAsc, localScore, lowestScore))
		)
		{
			boolean needtoInjectNeedToRemove = false;
			int insertIndex = 0;
			int prevScore = 0;
			int position = 0;
			// Looks for the first gap between a strictly better entry and one the local score
			// beats. Descending 50(1), 40(2), 30(3) with local 35 stops at index 2, taking
			// position 3, and 30 moves to 4.
			for(RaveScore sc : list)
			{								
				position = sc.getPosition();
				if(insertIndex > 0 && !scoreIsBetter(isAsc, localScore, prevScore) && scoreIsBetter(isAsc, localScore, sc.getScore()))
				{
					needtoInjectNeedToRemove = true;
					break;
				}
				insertIndex++;
				prevScore = sc.getScore();
			}
			
			if(needtoInjectNeedToRemove)
			{
				// A full page, checked before insertion, drops its last entry so its length stays
				// at the page size. A negative page size means no limit.
				boolean needToRemoveLast = true;
				if(view == null)
					needToRemoveLast = false;
				else if(view.getQPageSize() < 0)
					needToRemoveLast = false;
				else if(list.size() < view.getQPageSize())
					needToRemoveLast = false;
				
				
				injectScore(localScore, position, list, insertIndex, needToRemoveLast);
			}
			else
			{
				if(scoreIsBetter(isAsc, localScore, lowestScore))
				{
					// inject as first element
					injectScore(localScore, 1, list, 0, false);
				}
				else
				{
					// inject as last element
					injectScore(localScore, (position + 1), list, insertIndex, false);
				}
			}
		}
		else
		{
			// A removal already made room, so the page needs no trimming then.
			boolean needToRemoveLast = true;
			if(view.getQPageSize() < 0)
				needToRemoveLast = false;
			else if(list.size() < view.getQPageSize())
				needToRemoveLast = false;
			
			if(isRemoved)
				needToRemoveLast = false;
			
			// inject as first element
			injectScore(localScore, 1, list, 0, needToRemoveLast);
		}
	}
	
	/**
	 * Entries after the removed one move up a place. The cast holds because every list entry comes
	 * from convert or createFakeScore.
	 */
	private void removeScore(int index, List<RaveScore> list)
	{
		for(int j = index + 1; j < list.size(); ++j)
		{
			RaveScore sc = list.get(j);
			((RaveScoreImpl)sc).overridePosition(sc.getPosition() - 1);
		}
		
		list.remove(index);
	}
	
	/**
	 * Entries from insertIndex onward move down a place before the new score takes that slot.
	 */
	private void injectScore(Integer score, Integer position, List<RaveScore> list, int insertIndex, boolean needToRemoveLast)
	{
		for(int j = insertIndex; j < list.size(); ++j)
		{
			RaveScore sc = list.get(j);
			((RaveScoreImpl)sc).overridePosition(sc.getPosition() + 1);
		}
		
		// inject
		list.add(insertIndex, createFakeScore(score, position));
		if(needToRemoveLast)
			list.remove(list.size() - 1);
	}
	
	/**
	 * Identity comes from the guest constant, else the current user, else the cached meta user,
	 * whose id and name may be null. Both long fields are -1.
	 */
	private RaveScore createFakeScore(int score, int position)
	{
		if(MidaLor.isLoggedInAsGuest())
		{
			Score scr = new Score
			(
				-1l,
				"00000000000000000000000000000000",
				"Guest",
				"",
				score,
				position,
				-1l
			);
			
			return new RaveScoreImpl(scr);
		}
		
		RaveUser user = MidaLor.getCurrentUser();
		if(user != null)
		{
			Score scr = new Score
			(
				-1l,
				user.getRaveId(),
				user.getDisplayName(),
				user.getPictureURL(),
				score,
				position,
				-1l
			);
			
			return new RaveScoreImpl(scr);
		}
		else
		{
			String raveId = getCachedRaveID();
			String name = getCachedDisplayName();
			
			Score scr = new Score
			(
				-1l,
				raveId,
				name,
				"",
				score,
				position,
				-1l
			);
			
			return new RaveScoreImpl(scr);
		}
	}
	
	/**
	 * Null when the leaderboard is not cached; the same holds for the two position getters below.
	 */
	@Override
	public Integer getHighScore(String leaderboardKey)
	{
		assertInitialized();
		
		RaveLeaderboard lb = getLeaderboard(leaderboardKey);
		if(lb != null)
			return lb.getHighScore();
		return null;
	}

	@Override
	public Integer getGlobalPosition(String leaderboardKey)
	{
		assertInitialized();
		
		RaveLeaderboard lb = getLeaderboard(leaderboardKey);
		if(lb != null)
			return lb.getGlobalPosition();
		return null;
	}

	@Override
	public Integer getFriendsPosition(String leaderboardKey)
	{
		assertInitialized();
		
		RaveLeaderboard lb = getLeaderboard(leaderboardKey);
		if(lb != null)
			return lb.getFriendsPosition();
		return null;
	}
	
	/**
	 * Null when the authentication manager holds no meta user.
	 */
	private String getCachedRaveID()
	{
		RaveMetaUser au = ((RaveCoreAuthentication)MidaLor.authenticationManager).getMetaUser();
		if(au == null)
			return null;
		return au.getRaveId();
	}
	
	private String getCachedDisplayName()
	{
		RaveMetaUser au = ((RaveCoreAuthentication)MidaLor.authenticationManager).getMetaUser();
		if(au == null)
			return null;
		return au.getDisplayName();
	}
	
	/**
	 * Ascending favours lower scores and descending higher ones, and equal counts as better.
	 * Ascending 5 vs 7 is true, 7 vs 5 false, and 5 vs 5 true.
	 */
	private boolean scoreIsBetter(boolean isAsc, int candidate, int comparator)
	{
		if(isAsc)
		{
			if(comparator < candidate)
				return false;
		}
		else
		{
			if(candidate < comparator)
				return false;
		}
		return true;
	}
}
