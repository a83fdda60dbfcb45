package co.midalor.sdk;

import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;

/** A test's connect plugin: its token is the account name the test gives it. */
public class TokenConnectPlugin extends RaveConnectPluginBase {

	private final String token;

	public TokenConnectPlugin(String token) {
		this.token = token;
	}

	@Override
	public String getKeyName() {
		return "Email";
	}

	@Override
	public String getDisplayName() {
		return "Email";
	}

	@Override
	public void getNewToken(RaveCompletionListener listener) {
		cacheToken("email_token", token);
		listener.onComplete(null);
	}

	@Override
	public String getCurrentToken(RaveTokenType tokenType) {
		return getCachedToken("email_token");
	}

	@Override
	public String getCurrentUid() {
		return getCachedToken("email_token");
	}

	@Override
	public String getConnectedId(RaveUser user) {
		return user.getThirdPartyId();
	}

	@Override
	public String getRaveAuthKey() {
		return "email_token";
	}

	@Override
	public boolean isServiceAvailable() {
		return true;
	}

	@Override
	public void syncFriends(RaveCompletionListener listener) {
		listener.onComplete(null);
	}

	@Override
	public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
		listener.onComplete(null, null);
	}
}
