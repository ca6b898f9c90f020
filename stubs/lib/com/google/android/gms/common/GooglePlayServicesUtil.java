// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
// availability check of the services (always available here) and the dialog shown when they are not.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in services are part of the app, so they are always present and up to date. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Errors the user can fix by installing, updating or enabling the services. */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                return true;
            default:
                return false;
        }
    }

    /** A plain dialog telling that the services are unavailable; requestCode is not used. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Only an OK button, unlike the library's dialog, which leads to installing, updating or
        // enabling the services.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
