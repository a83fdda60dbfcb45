/*
 * Stand-in for the Facebook SDK's login manager (com.facebook.login.LoginManager), not project code.
 * There is no Facebook account on this machine: a login fails unless a test's own call has signed a
 * user in first (signInForTest), in which case that user's token is granted the permissions asked.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private volatile String pendingUserId = null;

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** A user signs in to Facebook on the device; only tests call this. */
    public void signInForTest(String userId) {
        pendingUserId = userId;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = pendingUserId;
        if (userId == null) {
            if (callback != null) callback.onError(new FacebookException("Facebook sign-in is not available"));
            return;
        }
        long now = System.currentTimeMillis();
        AccessToken token = new AccessToken("token-" + userId + "-" + now, FacebookSdk.getApplicationId(), userId,
            permissions == null ? Collections.<String>emptyList() : permissions, Collections.<String>emptyList(),
            new Date(now + 60L * 24 * 3600 * 1000), new Date(now));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        pendingUserId = null;
    }
}
