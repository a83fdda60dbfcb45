/*
 * Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn), not project code.
 * There is no Google account service here: nobody is signed in, and the sign-in screen's result
 * refuses, unless a test's own call signs an account in (signInForTest).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT_ID = "stub.signin.id";
    static final String EXTRA_DISPLAY_NAME = "stub.signin.name";

    /** The account the device's Google services have signed in, or null. */
    static volatile GoogleSignInAccount sAccount = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account signed in, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    /** Signs an account in, as a user would on the sign-in screen; only tests call this. */
    public static void signInForTest(GoogleSignInAccount account) {
        sAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ACCOUNT_ID)) {
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID), data.getStringExtra(EXTRA_DISPLAY_NAME));
            sAccount = account;
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
