package replacement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brivotix.brivotix.AuthActivity;
import com.brivotix.brivotix.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import Classes.Request;

/**
 * The app's host here: Robolectric runs the real activities, with the replacement email API on
 * this machine and the app pointed at it. Each screen the app starts is opened as Android would
 * open it, and printed with its class and title.
 */
public class Host {

	public final ApiServer api;

	public Host() throws Exception {
		api = new ApiServer();
		Request.requesturlapiv3sendpulse = api.base();
	}

	/** Lets the app's requests still under way end and their replies be handled, then stops the API. */
	public void stop() {
		settle();
		api.stop();
	}

	/**
	 * Runs the main looper until no background task of the app (its requests) is under way and
	 * their replies are handled, on this test's screens; fails when that takes over ten seconds.
	 */
	public static void settle() {
		try {
			waitFor(() -> CountedAsyncTask.underWay.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app from its launcher activity, as Android does. */
	public Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), "com.brivotix.brivotix.Lancher");
		return open(main);
	}

	/** Opens the activity an intent names: created, started, resumed and shown. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("[screen] " + type.getSimpleName() + ": " + activity.getTitle());
		return activity;
	}

	/** The intent of the next screen the app started, waiting up to ten seconds for it, or null. */
	public Intent nextStarted() throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	/** Opens the next screen the app started; fails when none was started. */
	public <T extends Activity> T openNext() throws Exception {
		Intent next = nextStarted();
		if (next == null) {
			throw new AssertionError("no screen was started");
		}
		return open(next);
	}

	/**
	 * Signs in through the app's own sign-in screen, as a user does, and opens the main screen it
	 * starts.
	 */
	public <T extends Activity> T signIn(String login, String password) throws Exception {
		Activity auth = open(new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class));
		((EditText) auth.findViewById(R.id.logininput)).setText(login);
		((EditText) auth.findViewById(R.id.passwordinput)).setText(password);
		auth.findViewById(R.id.loginbtn).performClick();
		return openNext();
	}

	/** Runs the main looper, and so the replies of background requests, until the condition holds. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		if (!waitFor(condition, 10000)) {
			throw new AssertionError("condition not met in time");
		}
	}
}
