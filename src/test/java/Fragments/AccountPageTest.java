/*
 * Drives the account page of MainActivity through Host and its ApiServer. It checks the values the
 * page shows, the links its row and overflow menu open, the notifications switch, connecting a
 * device Google account, and signing out. openAccountPage signs in or restarts the app, then taps
 * the drawer's balance zone; the helpers read the resulting page view. Asynchronous work is
 * awaited with idle for the main looper, Host.waitFor for a condition, or Host.settle.
 */
package Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brivotix.brivotix.About;
import com.brivotix.brivotix.AuthActivity;
import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.SendScreens;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import Classes.Notifications;
import Classes.Utils;
import Classes.db;
import replacement.ApiServer;
import replacement.Host;

/** The account page: what it shows, its links and menu, notifications, Google account, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

	/**
	 * Owns the ApiServer as host.api; it is stopped after each test.
	 */
	Host host;
	ApiServer.Account ann;
	Application app = RuntimeEnvironment.getApplication();
	MainActivity main;
	View page;

	@Before
	public void start() throws Exception {
		host = new Host();
		ann = host.api.addAccount("ann@example.com", "secret", "Ann");
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Runs every task queued on the main looper, such as fragment transactions and click handling.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen (signed in, or at a restart), then its account page from the drawer's balance. */
	void openAccountPage(boolean signIn) throws Exception {
		if (signIn) {
			main = host.signIn("ann@example.com", "secret");
		} else {
			// Restart path: launch the app and take the activity it opens next, which the cast
			// expects to be MainActivity.
			host.launch();
			main = host.openNext();
		}
		main.findViewById(R.id.balance_tarif_zone).performClick();
		idle();
		// The page is whichever fragment now fills content_frame.
		page = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	String row(int position, int id) {
		ListView rows = (ListView) page.findViewById(R.id.userdatalist);
		// getChildAt counts only laid-out children, so a position works only for rows that are on
		// screen.
		return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Picks the item at the position of the account page's overflow menu. */
	void chooseFromMenu(int position) {
		// Opens the overflow popup; its list is then found inside the latest popup window.
		main.findViewById(R.id.action_settings).performClick();
		idle();
		ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
		// Menu positions used below: 0 support, 1 share, 2 rate, 3 about, 4 sign out.
		items.performItemClick(items.getChildAt(position), position, position);
		idle();
	}

	/**
	 * Depth-first search that returns the first ListView at or under v, or null.
	 */
	public static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	Intent started() {
		// Each call takes the next intent from the shadow's queue, so calls must follow the order
		// in which activities were started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void thePageShowsThePlanLettersDateBalanceAndTheLastActiveSender() throws Exception {
		ann.lettersLeft = 1000;
		host.api.addSender("ann@example.com", "Ann", "old@example.com", true);
		host.api.addSender("ann@example.com", "Ann", "new@example.com", true);
		host.api.addSender("ann@example.com", "Ann", "unconfirmed@example.com", false);
		openAccountPage(true);
		// The sender line loads after the page shows. Of the three senders, the last confirmed one
		// is expected; the unconfirmed one added after it is skipped.
		Host.waitFor(() -> text(R.id.senderemail).equals("new@example.com"));

		assertEquals("Ann", text(R.id.username));
		assertEquals("ann@example.com", text(R.id.useremail));
		assertEquals("Standard 2,500", row(0, R.id.account_row_subtitle));
		// 1,000 letters left of a 2,500 plan is 1000 / 2500 × 100 = 40.0%, printed with one
		// decimal.
		assertEquals("1,000 (40.0%)", row(1, R.id.account_row_subtitle));
		// The plan end date is shown exactly as the server holds it.
		assertEquals(ann.tariffEnd, row(2, R.id.account_row_subtitle));
		assertEquals("USD 10", row(3, R.id.account_row_subtitle));
		assertEquals("TOP UP BALANCE", row(4, R.id.account_row_title));
	}

	@Test
	public void aTariffWithoutANumberShowsItsName() throws Exception {
		ann.tariffName = "Free";
		openAccountPage(true);
		// With no number after the tariff name, the subtitle keeps a trailing space.
		assertEquals("Free ", row(0, R.id.account_row_subtitle));
	}

	@Test
	public void topUpSupportShareRateAndAboutOpenTheirPages() throws Exception {
		openAccountPage(true);
		// The sign-in link embeds the account email and the MD5 of its password; each target
		// differs only in the suffix added to its return path.
		String signIn = "https://login.brivotix.com/members/login/index?login=ann@example.com&pass=" + Utils.MD5("secret")
				+ "&l=en&utm_source=androidapp&utm_medium=emailapp&utm_campaign=topup&rUrl=%2Fmembers%2Femailservice%2F";
		ListView rows = (ListView) page.findViewById(R.id.userdatalist);
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		// Row 4 is the top-up row, and its link ends in billing.
		assertEquals(signIn + "billing%2F", started().getDataString());

		chooseFromMenu(0);
		assertEquals(signIn + "support%2F", started().getDataString());
		chooseFromMenu(1);
		// Share goes through a chooser, so the send intent sits in the chooser's EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Send email campaigns from your phone - Brivotix http://bit.ly/sendpulsea", share.getStringExtra(Intent.EXTRA_TEXT));
		chooseFromMenu(2);
		assertEquals("market://details?id=com.brivotix.brivotix", started().getDataString());
		chooseFromMenu(3);
		// host.open starts About from the intent the menu item produced.
		About about = host.open(started());
		assertEquals("Brivotix 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.termsrow).performClick();
		assertEquals("https://mailservice.example/nospam/", started().getDataString());
		about.findViewById(R.id.policyrow).performClick();
		assertEquals("https://mailservice.example/privacy/", started().getDataString());
	}

	@Test
	public void theNotificationsSwitchRegistersOrDeclinesAndKeepsItsStateAcrossRestarts() throws Exception {
		Notifications push = new Notifications(app);
		openAccountPage(true);
		Switch on = (Switch) page.findViewById(R.id.notifiswitcher);
		assertFalse(on.isChecked());
		on.performClick();
		// Registration runs in the background; the test waits until an id with the expected prefix
		// is stored.
		Host.waitFor(() -> push.getRegistrationId().startsWith("APA91b"));
		String id = push.getRegistrationId();

		// After a restart the switch reads back as on and the same id is kept.
		openAccountPage(false);
		on = (Switch) page.findViewById(R.id.notifiswitcher);
		assertTrue(on.isChecked());
		assertEquals(id, push.getRegistrationId());
		on.performClick();
		// Switching off stores "1" in place of the id; that value survives the next restart, which
		// shows the switch off.
		assertEquals("1", push.getRegistrationId());

		openAccountPage(false);
		assertFalse(((Switch) page.findViewById(R.id.notifiswitcher)).isChecked());
		assertEquals("1", push.getRegistrationId());
	}

	@Test
	public void aGoogleAccountOfTheDeviceCanBeConnectedAndDisconnected() throws Exception {
		openAccountPage(true);
		page.findViewById(R.id.googlebutton).performClick();
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// With no Google account on the device, a dialog titled nogoogleacfound appears.
		assertEquals(main.getString(R.string.nogoogleacfound), shadowOf(none).getTitle().toString());

		// The account is added to the shadow AccountManager, and the page is reopened through a
		// restart so that it sees the account.
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann.g@gmail.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
		openAccountPage(false);
		page.findViewById(R.id.googlebutton).performClick();
		ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		// The token is fetched in the background; the page then names the account, and the button
		// turns into sign-out.
		Host.waitFor(() -> text(R.id.googleacctext).equals("ann.g@gmail.com is signed in"));
		assertEquals(main.getString(R.string.loguotfromaccount), text(R.id.googlebutton));
		assertTrue(MainActivity.mSettings.getString("Access Token", "").startsWith("ya29."));

		// A second tap disconnects: the hint text returns, mEmail is emptied and a toast names the
		// account.
		page.findViewById(R.id.googlebutton).performClick();
		assertEquals(main.getString(R.string.googleimporttext), text(R.id.googleacctext));
		assertEquals("", MainActivity.mSettings.getString("mEmail", "?"));
		assertEquals("Account ann.g@gmail.com disconnected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAccountWithoutATokenStaysUnconnectedAndTheRefreshOfAPageLeftIsSafe() throws Exception {
		Account google = new Account("ann.g@gmail.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app)).addAccount(google);
		openAccountPage(true);
		// The account is removed after the page listed it, so picking it yields no token; the page
		// shows autherror and stays unconnected.
		AccountManager.get(app).removeAccountExplicitly(google);
		page.findViewById(R.id.googlebutton).performClick();
		ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		Host.settle();
		assertEquals(main.getString(R.string.autherror), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.loginwithgoogle), text(R.id.googlebutton));
		openAccountPage(false);
		assertEquals(main.getString(R.string.googleimporttext), text(R.id.googleacctext));

		// accountchanged together with the page's onActivityResult starts a refresh while the
		// drawer tap replaces the page; the test passes if nothing fails by the time settle
		// returns.
		MainActivity.mSettings.edit().putString("accountchanged", "1").commit();
		synchronized (host.api) {
			main.getFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(100, 0, null);
			SendScreens.tapDrawerRow(main, 1);
		}
		Host.settle();
	}

	@Test
	public void signingOutFromTheMenuLeadsToSignInNowAndAtTheNextStart() throws Exception {
		openAccountPage(true);
		chooseFromMenu(4);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirmexittext), shadowOf(ask).getMessage().toString());
		// Confirming sign-out starts AuthActivity, finishes the main screen and sets users.active
		// to 0.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AuthActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(main.isFinishing());
		Cursor c = new db(app, "Sendpulsedb.sqlite").openDataBase().rawQuery("SELECT active FROM users", null);
		c.moveToFirst();
		assertEquals("0", c.getString(0));

		// At the next launch the inactive user leads straight to AuthActivity.
		host.launch();
		assertEquals(AuthActivity.class.getName(), host.nextStarted().getComponent().getClassName());
	}
}
