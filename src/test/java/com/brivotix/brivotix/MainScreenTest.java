/*
 * Tests the main screen after sign-in: the drawer's header, balance and tariff, each drawer row's
 * section and title, Back with its exit dialog, the account refreshed from the ApiServer at each
 * start, what the log holds, cursor closing, and sign-out on refused refreshes. Each test signs a
 * fresh account in through Host. The helpers tap drawer rows with touch events, press Back, and
 * read the users table of the app's database directly.
 */
package com.brivotix.brivotix;

import static com.brivotix.brivotix.Campaigns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import Classes.db;
import Fragments.AccountFragment;
import Fragments.AddressBookListFragment;
import Fragments.HistoryFragment;
import Fragments.TemplatesFragmet;
import replacement.ApiServer;
import replacement.Host;

/** The main screen: its drawer, its sections, Back, and the account kept up to date. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	Host host;
	ApiServer.Account ann;
	MainActivity main;

	@Before
	public void start() throws Exception {
		host = new Host();
		ann = host.api.addAccount("ann@example.com", "secret", "Ann");
		main = host.signIn("ann@example.com", "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	/** A tap on the drawer's row at the adapter position, then the drawer's animations run out. */
	static void tapDrawerRow(MainActivity main, int position) {
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
		View row = drawer.getLayoutManager().findViewByPosition(position);
		// The touch lands on the centre of the row's bounds, within the RecyclerView's
		// coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second of idling lets the drawer finish closing and the section change take effect
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static Fragment section(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	void back() {
		// Activity acts on Back at the key's up event after a matching down, so both are sent.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The active account's row of the app's database, column by name. */
	static String stored(String column) {
		// A new db helper is opened on each call, and the first row matching the email is read.
		Cursor c = new db(RuntimeEnvironment.getApplication(), "Sendpulsedb.sqlite").openDataBase()
				.rawQuery("SELECT * FROM users WHERE email=?", new String[] { "ann@example.com" });
		c.moveToFirst();
		return c.getString(c.getColumnIndex(column));
	}

	@Test
	public void theDrawerShowsTheUserAndLeadsToEachSection() throws Exception {
		// Polls until the server has recorded that value, which happens after the main screen has
		// talked to it.
		Host.waitFor(() -> ann.stats.contains("android_1.0"));
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
		View header = drawer.getLayoutManager().findViewByPosition(0);
		assertEquals("Ann", text(header, R.id.name));
		assertEquals("ann@example.com", text(header, R.id.email));
		assertEquals("Balance, USD", text(main.findViewById(R.id.DrawerLayout), R.id.balancetitle));
		assertEquals("10", text(main.findViewById(R.id.DrawerLayout), R.id.balanceval));
		assertEquals("Standard 2500", text(main.findViewById(R.id.DrawerLayout), R.id.tariftitle));
		// trim drops surrounding whitespace from the tariff value.
		assertEquals("2500", text(main.findViewById(R.id.DrawerLayout), R.id.tarifval).trim());

		String[] titles = main.getResources().getStringArray(R.array.main_menu_items);
		Class<?>[] sections = { HistoryFragment.class, AddressBookListFragment.class, TemplatesFragmet.class };
		// Drawer row n shows sections[n-1] and titles[n-1]; for example, row 2 gives
		// AddressBookListFragment with titles[1]. Row 0 is the header and opens the account.
		for (int row : new int[] { 2, 3, 1 }) {
			tapDrawerRow(main, row);
			assertEquals(sections[row - 1], section(main).getClass());
			assertEquals(titles[row - 1], main.getSupportActionBar().getTitle());
		}
		tapDrawerRow(main, 0);
		assertTrue(section(main) instanceof AccountFragment);
		assertEquals(main.getString(R.string.account), main.getSupportActionBar().getTitle());
		tapDrawerRow(main, 1);
		// From the campaigns section, the balance and tariff zone also leads to the account.
		main.findViewById(R.id.balance_tarif_zone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(section(main) instanceof AccountFragment);
	}

	@Test
	public void backReturnsToTheCampaignsThenAsksBeforeClosing() throws Exception {
		tapDrawerRow(main, 3);
		// Back from another section returns to the campaigns and does not finish.
		back();
		assertTrue(section(main) instanceof HistoryFragment);
		assertFalse(main.isFinishing());

		// Back on the campaigns asks first. The negative button keeps the screen open; the
		// positive one finishes it.
		back();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirmexitapptext), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theAccountIsRefreshedFromTheServerAtEachStart() throws Exception {
		// The server's values change after sign-in, so only a fresh start can show them.
		ann.balance = 25.5f;
		ann.tariffName = "Premium - 10,000";
		host.launch();
		MainActivity again = host.openNext();
		Host.waitFor(() -> text(again.findViewById(R.id.DrawerLayout), R.id.balanceval).equals("25.5"));
		// The tariff name is split: "Premium - 10,000" shows as title "Premium" and value "10
		// 000". The balance 25.5 shows as "25.5" but is stored as "25.50".
		assertEquals("Premium", text(again.findViewById(R.id.DrawerLayout), R.id.tariftitle));
		assertEquals("10 000", text(again.findViewById(R.id.DrawerLayout), R.id.tarifval).trim());
		assertEquals("25.50", stored("balance"));
	}

	@Test
	public void theLogShowsNeitherThePasswordNorThePrivateKey() throws Exception {
		// Opening the templates makes the main screen refresh the account and its drawer.
		tapDrawerRow(main, 3);
		Host.settle();
		for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
			// Each log line is the failure message, so a failing run names the line that leaked.
			assertFalse(line.msg, line.msg.contains(ann.password) || line.msg.contains(ann.kpriv));
		}
	}

	@Test
	public void readingTheAccountClosesItsCursor() {
		List<Cursor> opened = new ArrayList<>();
		// The database is reopened from the same file with a cursor factory that records every
		// cursor it makes, and replaces the static MainActivity.database. The first cursor that
		// getAccount opens must end up closed.
		MainActivity.database = SQLiteDatabase.openDatabase(MainActivity.database.getPath(), (db, driver, table, query) -> {
			Cursor c = new SQLiteCursor(driver, table, query);
			opened.add(c);
			return c;
		}, SQLiteDatabase.OPEN_READWRITE);
		assertEquals("ann@example.com", MainActivity.getAccount().get("email"));
		assertTrue(opened.get(0).isClosed());
	}

	@Test
	public void aRefusedRefreshSignsTheUserOut() throws Exception {
		// Each code is paired with the account change made below: a changed password for 105, an
		// unconfirmed account for 106, an invited account for 111. Each must send the user to
		// sign-in and set active to "0".
		for (String refusal : new String[] { "105", "106", "111" }) {
			ann.password = refusal.equals("105") ? "changed" : "secret";
			ann.confirmed = !refusal.equals("106");
			ann.invited = refusal.equals("111");
			// Opening the templates makes the main screen refresh the account.
			tapDrawerRow(main, 3);
			assertEquals(refusal, AuthActivity.class.getName(), host.nextStarted().getComponent().getClassName());
			assertTrue(refusal, main.isFinishing());
			assertEquals(refusal, "0", stored("active"));

			// The account is put back so the next round's sign-in works.
			ann.password = "secret";
			ann.confirmed = true;
			ann.invited = false;
			// Any other refresh under way ends before the user signs in again.
			Host.waitFor(() -> false, 500);
			// Clearing the started activities keeps this round's AuthActivity intent from being
			// read as the next round's.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			main = host.signIn("ann@example.com", "secret");
		}
	}
}
