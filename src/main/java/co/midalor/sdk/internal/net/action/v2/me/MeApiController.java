package co.midalor.sdk.internal.net.action.v2.me;

import android.os.Bundle;
import android.os.Handler;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;

import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The action layer's "me" controller: the current user, its picture, random users, identities,
 * the app's leaderboards and their scores, friends found in a contact source.
 */
public class MeApiController extends AbsApiController<MeApiController.IMeApiResponseProcessor> {

	/** Receives the "me" controller's results, one method per action. */
	public interface IMeApiResponseProcessor extends IBaseResponseProcessor {
		public void PutMe(UserResponseEntity data);

		public void PostProfileImage(UserResponseEntity data);

		public void GetRandomUsersForApplication(UsersResponseEntity data);

		public void GetIdentities(IdentitiesResponseEntity data);

		public void GetIdentitiesForApplication(IdentitiesResponseEntity data);

		public void GetLeaderboards(GetLeaderboardsResponseEntity data);

		public void GetLeaderboard(LeaderboardResponseEntity data);

		public void GetLeaderboardScores(GetLeaderboardScoresResponseEntity data, Bundle resultData);

		public void PostContacts(ContactsResponseEntity data);
	}

	public static class ContactsContainer implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<Contact> contacts;

		public List<Contact> getContacts() {
			return contacts;
		}

		public void setContacts(List<Contact> contacts) {
			this.contacts = contacts;
		}
	}

	public static class ContactsResponseEntity extends BaseResponseEntity<ContactsContainer> {
		private static final long serialVersionUID = 1L;
	}

	/** What to find friends with: a source's auth code, and/or e-mail addresses and phone numbers. */
	public static class ContactsRequest implements Serializable {
		private static final long serialVersionUID = 1L;
		public String auth_code;
		public List<String> emails;
		public List<String> phone_numbers;
	}

	public static class ContactsEntityBuilder extends IAction.RequestEntityBuilder<ContactsRequest> {
		private static final long serialVersionUID = 1L;

		public ContactsEntityBuilder(String authCode, List<String> emails, List<String> phoneNumbers) {
			pEntity.auth_code = authCode;
			pEntity.emails = emails;
			pEntity.phone_numbers = phoneNumbers;
		}

		@Override
		public ContactsRequest initRequestEntityBuilder() {
			return new ContactsRequest();
		}
	}

	public static class PostContacts extends AbsNetworkAction<ContactsRequest> {
		public PostContacts() {
			this("");
		}

		public PostContacts(String source) {
			super("contacts/" + source, ActionMethod.POST, ContactsResponseEntity.class);
		}
	}

	public static class LeaderboardResponseEntity extends BaseResponseEntity<Leaderboard> {
		private static final long serialVersionUID = 1L;
	}

	public static class GetLeaderboards extends AbsNetworkAction<Object> {
		public GetLeaderboards() {
			super("application/leaderboards", ActionMethod.GET, GetLeaderboardsResponseEntity.class);
		}
	}

	public static class GetLeaderboard extends AbsNetworkAction<Object> {
		public GetLeaderboard() {
			this("");
		}

		public GetLeaderboard(String key) {
			super("application/leaderboards/" + key, ActionMethod.GET, LeaderboardResponseEntity.class);
		}
	}

	public static class UserContainer implements Serializable {
		private static final long serialVersionUID = 1L;
		private User user;

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}
	}

	public static class UsersContainer implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<User> users;

		public List<User> getUsers() {
			return users;
		}

		public void setUsers(List<User> users) {
			this.users = users;
		}
	}

	public static class IdentitiesContainer implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<String> identities;

		public List<String> getIdentities() {
			return identities;
		}

		public void setIdentities(List<String> identities) {
			this.identities = identities;
		}
	}

	public static class UserResponseEntity extends BaseResponseEntity<UserContainer> {
		private static final long serialVersionUID = 1L;
	}

	public static class UsersResponseEntity extends BaseResponseEntity<UsersContainer> {
		private static final long serialVersionUID = 1L;
	}

	public static class IdentitiesResponseEntity extends BaseResponseEntity<IdentitiesContainer> {
		private static final long serialVersionUID = 1L;
	}

	/** The request entity {"user": …}. */
	public static class UserEntityBuilder extends IAction.RequestEntityBuilder<UserContainer> {
		private static final long serialVersionUID = 1L;

		public UserEntityBuilder(User user) {
			pEntity.setUser(user);
		}

		@Override
		public UserContainer initRequestEntityBuilder() {
			return new UserContainer();
		}
	}

	public static class PutMe extends AbsNetworkAction<UserContainer> {
		public PutMe() {
			super("", ActionMethod.PUT, UserResponseEntity.class);
		}
	}

	public static class PostProfileImage extends AbsActionWithImage<UserContainer> {
		public PostProfileImage() {
		}

		public PostProfileImage(String path) {
			super("profile_image", ActionMethod.POST, UserResponseEntity.class, path);
		}
	}

	public static class GetRandomUsersForApplication extends AbsNetworkAction<Object> {
		public GetRandomUsersForApplication() {
			super("application/random_users", ActionMethod.GET, UsersResponseEntity.class);
		}
	}

	public static class GetIdentities extends AbsNetworkAction<Object> {
		public GetIdentities() {
			super("identities", ActionMethod.GET, IdentitiesResponseEntity.class);
		}
	}

	public static class GetIdentitiesForApplication extends AbsNetworkAction<Object> {
		public GetIdentitiesForApplication() {
			super("application/identities", ActionMethod.GET, IdentitiesResponseEntity.class);
		}
	}

	protected MeApiController(Handler responseHandler, IActionController actionController) {
		super(responseHandler, actionController, "me");
	}

	@Override
	public int getScheduledActionId(IAction<?> action) {
		return action.hashCode();
	}

	public int putMe(User user) {
		PutMe action = new PutMe();
		action.initEntity(new UserEntityBuilder(user));
		return initAction(action);
	}

	public int postProfileImage(String path) {
		return initAction(new PostProfileImage(path));
	}

	public int getRandomUsersForApplication(String category, Boolean forceLike, Integer limit) {
		GetRandomUsersForApplication action = new GetRandomUsersForApplication();
		Map<String, String> query = new HashMap<String, String>();
		if (category != null) query.put("category", category);
		if (forceLike != null) query.put("force_like", forceLike.toString());
		if (limit != null) query.put("limit", limit.toString());
		action.prepareAction(query);
		return initAction(action);
	}

	public int getLeaderboards() {
		return initAction(new GetLeaderboards());
	}

	public int getLeaderboard(String key) {
		return initAction(new GetLeaderboard(key));
	}

	/** Scores of a leaderboard; the request's unset (-1) numbers are left out of the query. */
	public int getLeaderboardScores(RaveLeaderboardsRequest request) {
		GetLeaderboardScores action = new GetLeaderboardScores(request.getKey(), request.isContacts());
		Map<String, String> query = new HashMap<String, String>();
		putIfSet(query, "page", request.getPage());
		putIfSet(query, "page_size", request.getPageSize());
		putIfSet(query, "score", request.getScore());
		putIfSet(query, "adjacent", request.getAdjacent());
		putIfSet(query, "version", request.getVersion());
		if (request.getUuid() != null) {
			query.put("user_uuid", request.getUuid());
		}
		action.prepareAction(query);
		return initAction(action);
	}

	private static void putIfSet(Map<String, String> query, String name, int value) {
		if (value != -1) {
			query.put(name, Integer.toString(value));
		}
	}

	/** Finds the user's friends in a source (its auth code in the source's extra data) and adds them as contacts. */
	public int postContacts(ContactsSource source, List<String> emails, List<String> phoneNumbers) {
		PostContacts action = new PostContacts(source.getName());
		action.initEntity(new ContactsEntityBuilder(source.getExtraData(), emails, phoneNumbers));
		return initAction(action);
	}

	public int getIdentities() {
		return initAction(new GetIdentities());
	}

	public int getIdentitiesForApplication() {
		return initAction(new GetIdentitiesForApplication());
	}
}
