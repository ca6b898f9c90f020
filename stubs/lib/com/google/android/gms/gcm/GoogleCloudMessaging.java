// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: gives this
// install a push registration id (random, kept for the rest of the run).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String registrationId;

    private GoogleCloudMessaging() {
    }

    /** The one instance of the app, whatever context asks. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Registers the app for the given senders and returns its registration id. Blocking: call it
     * off the UI thread. Every call in a run gives the same id.
     */
    public synchronized String register(String... senderIds) throws IOException {
        // Sender ids are only checked for presence; the library registers them with Google's
        // servers.
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (registrationId == null) {
            byte[] bytes = new byte[64];
            new SecureRandom().nextBytes(bytes);
            StringBuilder id = new StringBuilder("APA91b");
            for (byte b : bytes) {
                id.append(String.format("%02x", b & 0xff));
            }
            registrationId = id.toString();
        }
        return registrationId;
    }
}
