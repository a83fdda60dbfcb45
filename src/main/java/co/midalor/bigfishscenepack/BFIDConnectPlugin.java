package co.midalor.bigfishscenepack;

import android.preference.PreferenceManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.Constants;
import co.midalor.util.logger.RaveLog;

import java.util.regex.Pattern;

/**
 * Connect plugin of the studio's own accounts (key "BigFish"). It holds no sign-in screen of its own:
 * the scene on screen sets an {@link Authenticator} that asks the user and the account service, and
 * the token the service gives is this plugin's token.
 */
public class BFIDConnectPlugin extends RaveConnectPluginBase {

    private static final String TAG = "BFIDConnectPlugin";

    public static final String TYPE = "BigFish";

    private static final String TOKEN_KEY = "bigfish_token";

    private static final String EMAIL_KEY = "bigfish_email";

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private Authenticator mAuthenticator;

    /**
     * Asks the user's account of the account service; set by the scene on screen.
     */
    public interface Authenticator {

        public void authenticate(ResultHandler handler);

        public interface ResultHandler {

            public void onAuthenticated(String token, String email, String userName);

            public void onFailed(String message);
        }
    }

    public static boolean isValidEmail(CharSequence email) {

        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * The email the user last signed in or up with on this device, or null.
     */
    public static String getLastUsedEmailAddress() {

        return PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getApplicationContext())
                .getString(Constants.LAST_USED_EMAIL_PREFERENCES_KEY, null);
    }

    public void setAuthenticator(Authenticator authenticator) {

        mAuthenticator = authenticator;
    }

    /**
     * Keeps the account service's token; null forgets it, so the next login asks the authenticator.
     */
    public void cacheToken(String token) {

        cacheToken(TOKEN_KEY, token);
    }

    @Override
    public String getKeyName() {

        return TYPE;
    }

    @Override
    public String getDisplayName() {

        return TYPE;
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {

        if (getCachedToken(TOKEN_KEY) != null) {
            callSafely(TAG, listener, null);
            return;
        }
        if (mAuthenticator == null) {
            callSafely(TAG, listener, new RaveException("No authenticator set for " + TYPE));
            return;
        }
        mAuthenticator.authenticate(new Authenticator.ResultHandler() {

            @Override
            public void onAuthenticated(String token, String email, String userName) {

                RaveLog.i(TAG, "Authenticated " + email);
                cacheToken(TOKEN_KEY, token);
                cacheToken(EMAIL_KEY, email);
                if (email != null) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(Constants.LAST_USED_EMAIL_PREFERENCES_KEY, email).apply();
                }
                callSafely(TAG, listener, null);
            }

            @Override
            public void onFailed(String message) {

                callSafely(TAG, listener, new RaveException(message));
            }
        });
    }

    @Override
    public String getCurrentToken(RaveTokenType tokenType) {

        return tokenType == RaveTokenType.ACCESS ? getCachedToken(TOKEN_KEY) : null;
    }

    @Override
    public String getCurrentUid() {

        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public String getConnectedId(RaveUser user) {

        return user.getThirdPartyId();
    }

    @Override
    public String getRaveAuthKey() {

        return TOKEN_KEY;
    }

    @Override
    public boolean isServiceAvailable() {

        return true;
    }

    @Override
    public void syncFriends(RaveCompletionListener listener) {

        callSafely(TAG, listener, null);
    }

    @Override
    public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {

        callSafely(TAG, listener, null, new RaveException(TYPE + " has no external contacts"));
    }
}
