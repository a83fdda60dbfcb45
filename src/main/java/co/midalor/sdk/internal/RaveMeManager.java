package co.midalor.sdk.internal;

import android.os.Bundle;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's calls over the action layer ("me" controller: the user, identities,
 * leaderboards, contacts) and its local cache.
 */
public class RaveMeManager extends RaveBaseManager<MeApiController.IMeApiResponseProcessor, MeApiController> {

	private static final String TAG = "RaveMeManager";
	private static final int DEF_OP_ID = -1;

	private final RaveMeCache cache;

	public RaveMeManager(RaveSessionMediator mediator) {
		super(mediator);
		cache = new RaveMeCache(mediator);
	}

	public RaveMeCache getCache() {
		return cache;
	}

	@Override
	public Class<MeApiController> getApiController() {
		return MeApiController.class;
	}

	@Override
	public MeApiController.IMeApiResponseProcessor getResponseProcessor() {
		return new MyResponseProcessor();
	}

	public void putMe(User user) {
		getController().putMe(user);
	}

	public void postProfileImage(String path) {
		getController().postProfileImage(path);
	}

	public void getRandomUsersForApplication() {
		getController().getRandomUsersForApplication(null, null, null);
	}

	public void getRandomUsersForApplication(String category) {
		getController().getRandomUsersForApplication(category, null, null);
	}

	public void getRandomUsersForApplication(String category, boolean forceLike, int limit) {
		getController().getRandomUsersForApplication(category, forceLike, limit);
	}

	public void getLeaderboards() {
		getController().getLeaderboards();
	}

	public void getLeaderboard(String key) {
		getController().getLeaderboard(key);
	}

	public void getLeaderboardScores(RaveLeaderboardsRequest request) {
		getController().getLeaderboardScores(request);
	}

	public void postContacts(ContactsSource source, List<String> emails, List<String> phoneNumbers) {
		getController().postContacts(source, emails, phoneNumbers);
	}

	public void getIdentities() {
		getController().getIdentities();
	}

	public void getIdentitiesForApplication() {
		getController().getIdentitiesForApplication();
	}

	public class MyResponseProcessor implements MeApiController.IMeApiResponseProcessor {

		@Override
		public void Error(ErrorEntity data) {
			RaveLog.i(TAG, "error:" + data);
			publishError(data.getError().getCode(), data.getError().getMessage());
		}

		private void savedUser(User user) {
			cache.saveUser(UserKind.ACTIVE, user);
			publishOperationResult(DEF_OP_ID, cache.loadUserByUuid(user.getUuid()));
		}

		@Override
		public void PutMe(MeApiController.UserResponseEntity data) {
			savedUser(data.getData().getUser());
		}

		@Override
		public void PostProfileImage(MeApiController.UserResponseEntity data) {
			savedUser(data.getData().getUser());
		}

		@Override
		public void GetRandomUsersForApplication(MeApiController.UsersResponseEntity data) {
			List<User> users = data.getData().getUsers() != null ? data.getData().getUsers() : new ArrayList<User>();
			for (User user : users) {
				cache.saveUser(UserKind.OTHER, user);
			}
			publishOperationResult(DEF_OP_ID, users);
		}

		@Override
		public void GetLeaderboards(GetLeaderboardsResponseEntity data) {
			List<Leaderboard> leaderboards = data.getData() != null ? data.getData() : new ArrayList<Leaderboard>();
			cache.saveLeaderboards(leaderboards);
			publishOperationResult(DEF_OP_ID, leaderboards);
		}

		@Override
		public void GetLeaderboard(MeApiController.LeaderboardResponseEntity data) {
			cache.saveLeaderboard(data.getData());
			publishOperationResult(DEF_OP_ID, data.getData());
		}

		@Override
		public void GetLeaderboardScores(GetLeaderboardScoresResponseEntity data, Bundle resultData) {
			cache.saveLeaderboardView(data, resultData.getSerializable(IAction.ACTION_PARAM));
			publishOperationResult(DEF_OP_ID, data.getData().getScores());
		}

		@Override
		public void PostContacts(MeApiController.ContactsResponseEntity data) {
			List<Contact> contacts = data.getData().getContacts() != null ? data.getData().getContacts() : new ArrayList<Contact>();
			cache.saveFriends(contacts, mMediator.getSettings().getAppUuid());
			publishOperationResult(DEF_OP_ID, contacts);
		}

		@Override
		public void GetIdentities(MeApiController.IdentitiesResponseEntity data) {
			publishOperationResult(DEF_OP_ID, data.getData().getIdentities());
		}

		@Override
		public void GetIdentitiesForApplication(MeApiController.IdentitiesResponseEntity data) {
			publishOperationResult(DEF_OP_ID, data.getData().getIdentities());
		}
	}
}
