/*
 * Stand-in for Google auth's exception (com.google.android.gms.auth.GoogleAuthException), not project code.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
