/*
 * Stand-in for Google auth's token call (com.google.android.gms.auth.GoogleAuthUtil), not project code:
 * it issues an OAuth token only for the account signed in with Google sign-in (a test signs in), and
 * refuses any other; the people service stand-in (stubs/googlepeople) accepts the tokens it issued.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    /** token -> account name */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || account == null || !signedIn.getAccount().name.equals(account.name)) {
            throw new GoogleAuthException("Account not signed in");
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        issued.put(token, account.name);
        return token;
    }

    /** The account a token was issued for, or null (for the people service stand-in). */
    public static String accountOfToken(String token) {
        return token == null ? null : issued.get(token);
    }
}
