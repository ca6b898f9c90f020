// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException: a token
// request that failed for good.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
