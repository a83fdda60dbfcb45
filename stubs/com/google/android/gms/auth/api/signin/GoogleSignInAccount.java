/*
 * Stand-in for a Google account signed in (com.google.android.gms.auth.api.signin.GoogleSignInAccount),
 * not project code.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;

    public GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The account's ID token for the app's backend (here made from the account id). */
    public String getIdToken() {
        return "google-id-" + id;
    }

    /** A one-time code the app's backend exchanges for tokens (here made from the account id). */
    public String getServerAuthCode() {
        return "google-code-" + id;
    }

    public Account getAccount() {
        return new Account(id, "com.google");
    }
}
