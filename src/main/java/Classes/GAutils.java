/*
 * Both methods only write a debug log line built from their arguments, and the constructor keeps
 * nothing, so instances hold no state.
 */
package Classes;

import android.content.Context;
import android.util.Log;

/**
 * Screen and event tracking. The analytics library is not available to this build, so screens
 * and events are written to the log (tag "GA") instead of being sent anywhere.
 */
public class GAutils {

	static final String LOG_TAG = "GA";

	public GAutils(Context context) {
	}

	public void setscreen(String screenName) {
		Log.d(LOG_TAG, "screen: " + screenName);
	}

	/** Safe to call off the UI thread. */
	public void sendEvent(String category, String action, long value) {
		// The value is logged as a plain number, for example category "send", action "ok" and
		// value 3 give "event: send / ok / 3".
		Log.d(LOG_TAG, "event: " + category + " / " + action + " / " + value);
	}
}
