package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * Which scores of a leaderboard to read: a page (1-based, with its size), all players or only the
 * user's contacts. Unset numbers are -1. With a
 * listener (or update asked for) the scores are also fetched from the server; the call returns
 * the cached ones.
 */
public class RaveLeaderboardsRequest {

	private final String key;
	private int version = -1;
	private int page = -1;
	private int pageSize = -1;
	private String uuid;
	private int score = -1;
	private int adjacent = -1;
	private boolean contacts;
	private boolean update;
	private RaveCompletionListener listener;

	public RaveLeaderboardsRequest(String key) {
		this.key = key;
	}

	public RaveLeaderboardsRequest page(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
		return this;
	}

	public RaveLeaderboardsRequest version(int version) {
		this.version = version;
		return this;
	}

	public RaveLeaderboardsRequest contacts(boolean contacts) {
		this.contacts = contacts;
		return this;
	}

	public RaveLeaderboardsRequest update(boolean update) {
		this.update = update;
		return this;
	}

	public RaveLeaderboardsRequest listener(RaveCompletionListener listener) {
		this.listener = listener;
		return this;
	}

	public String getKey() {
		return key;
	}

	public int getVersion() {
		return version;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getUuid() {
		return uuid;
	}

	public int getScore() {
		return score;
	}

	public int getAdjacent() {
		return adjacent;
	}

	public boolean isContacts() {
		return contacts;
	}

	public boolean requestUpdate() {
		return update;
	}

	public RaveCompletionListener getListener() {
		return listener;
	}
}
