// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: issues OAuth2
// access tokens for the Google accounts the device's AccountManager holds. The tokens are opaque
// and only known to this class; a contacts server running in the same process checks them with
// accountForToken.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Issued token -> account name, and account name -> its token. */
    private static final Map<String, String> tokenAccounts = new HashMap<String, String>();
    private static final Map<String, String> accountTokens = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    private GoogleAuthUtil() {
    }

    /**
     * Gives an access token for the Google account named accountName. Blocking: call it off the UI
     * thread. Throws GoogleAuthException when the device has no such Google account.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Scope is ignored, and there is no check for the UI thread, unlike the library, which
        // throws IllegalStateException there.
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        boolean found = false;
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new GoogleAuthException("BadUsername: no Google account '" + accountName + "' on this device");
        }
        synchronized (tokenAccounts) {
            // The token is made locally and never expires, rather than being fetched from Google's
            // servers as the library does.
            String token = accountTokens.get(accountName);
            if (token == null) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                StringBuilder sb = new StringBuilder("ya29.");
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                token = sb.toString();
                accountTokens.put(accountName, token);
                tokenAccounts.put(token, accountName);
            }
            return token;
        }
    }

    /** The account name a token was issued for, or null for a token never issued here. */
    public static String accountForToken(String token) {
        synchronized (tokenAccounts) {
            return tokenAccounts.get(token);
        }
    }
}
