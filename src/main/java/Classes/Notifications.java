/*
 * Wraps the preferences entry that holds the push registration: registerInBackground asks Google
 * Cloud Messaging for an id on a worker thread and writes it through storeRegistrationId, and
 * getRegistrationId reads it back. storeRegistrationId is public, so callers can also write other
 * values there directly.
 */
package Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The device's push registration. The stored value means: "" never asked (or reset at logout),
 * "1" the user declined notifications, anything else the registration id.
 */
public class Notifications {

	// The project number push registration is made for. The app's code does not carry the real
	// one, so this is a placeholder to be replaced by it.
	static final String SENDER_ID = "000000000000";

	/**
	 * The same preferences file as Utils, so its helpers and these read and write one store.
	 */
	static final String APP_PREFERENCES = "Sendpulsesettings";
	static final String PROPERTY_REG_ID = "registration_id";
	static final String LOG_TAG = "Notifications";

	private Context context;

	public Notifications(Context context) {
		// The application context, since registration may finish after the screen is gone.
		this.context = context.getApplicationContext();
	}

	/** The stored value, "" when there is none. Never null. */
	public String getRegistrationId() {
		SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString(PROPERTY_REG_ID, "");
	}

	/** Gets a registration id off the UI thread and stores it. A failure leaves the stored value. */
	public void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks until the id arrives, which is why it runs here and not on
					// the UI thread.
					String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					storeRegistrationId(context, regid);
					Log.d(LOG_TAG, "registered " + regid);
				} catch (IOException e) {
					Log.d(LOG_TAG, "registration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	public void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// commit writes before returning, so the id is stored by the time the log line reports it.
		editor.commit();
	}
}
