/*
 * Covers the contact screen opened from the account page. Setup signs in, taps the balance zone to
 * show the account page, and keeps that page's view. tapContactRow opens the contact screen as
 * Host reports it was started. Edits go to the test server, whose Account record the tests read
 * back, and the account page reloads when the screen returns. The other tests check that empty or
 * discarded names send nothing, that a refused edit is not reported as saved, and that the screen
 * closes without an account.
 */
package com.brivotix.brivotix;

import static com.brivotix.brivotix.Campaigns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import Fragments.AccountPageTest;
import replacement.ApiServer;
import replacement.Host;

/** Contact details opened from the account page: name, country and currency. */
@RunWith(RobolectricTestRunner.class)
public class AccountContactTest {

	Host host;
	/**
	 * The server's record of the account; its fields show what actually reached the server.
	 */
	ApiServer.Account ann;
	MainActivity main;
	View page;

	@Before
	public void start() throws Exception {
		host = new Host();
		ann = host.api.addAccount("ann@example.com", "secret", "Ann");
		main = host.signIn("ann@example.com", "secret");
		// The balance zone opens the account page in the content frame; idling lets the
		// transaction commit before its view is taken.
		main.findViewById(R.id.balance_tarif_zone).performClick();
		idle();
		page = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	@After
	public void stop() {
		host.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the account page's contact row and opens the screen it starts. */
	Intent tapContactRow() throws Exception {
		page.findViewById(R.id.accountdataview).performClick();
		// A second of looper time lets the tap's screen start be recorded before nextStarted reads
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return host.nextStarted();
	}

	/** Picks the entry with that label in the single-choice dialog the row opens. */
	static void choose(Activity screen, int row, String label) {
		screen.findViewById(row).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Clicks every entry whose text equals the label; a label that is absent clicks nothing,
		// and the test then fails on the server value.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(label)) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		idle();
	}

	@Test
	public void editedNameCountryAndCurrencyReachTheServerAndTheAccountPage() throws Exception {
		Intent opened = tapContactRow();
		AccountContact contact = host.open(opened);
		assertEquals("Ukraine", text(contact, R.id.countrylbl));
		assertEquals("USD", text(contact, R.id.currencylbl));

		EditText name = (EditText) contact.findViewById(R.id.username);
		name.performClick();
		idle();
		name.setText("Anna");
		// Closing the action mode is what sends the typed name, and the server record is polled
		// because the request runs in the background.
		contact.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
		Host.waitFor(() -> "Anna".equals(ann.firstName));

		choose(contact, R.id.countryview, "Germany");
		// The list shows country names, but the server stores the country code.
		Host.waitFor(() -> "DE".equals(ann.country));
		choose(contact, R.id.currencyview, "EUR");
		Host.waitFor(() -> "EUR".equals(ann.currency));

		contact.finish();
		// The result is delivered by hand so that the account page reloads as it would on return.
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		Host.waitFor(() -> text(page, R.id.username).equals("Anna"));
		ListView rows = (ListView) page.findViewById(R.id.userdatalist);
		// Row 3 of the account list shows the currency with the balance, so the new currency
		// appears there.
		Host.waitFor(() -> text(rows.getChildAt(3), R.id.account_row_subtitle).equals("EUR 10"));

		// Reopening checks that the screen reads back the saved values.
		AccountContact again = host.open(tapContactRow());
		assertEquals("Anna", text(again, R.id.username));
		assertEquals("Germany", text(again, R.id.countrylbl));
		assertEquals("EUR", text(again, R.id.currencylbl));
	}

	@Test
	public void anEmptyOrDiscardedNameIsNotSent() throws Exception {
		AccountContact contact = host.open(tapContactRow());
		EditText name = (EditText) contact.findViewById(R.id.username);
		name.performClick();
		idle();
		name.setText("");
		contact.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
		// An empty name is not kept: the field goes back to the stored name.
		assertEquals("Ann", name.getText().toString());

		typeAndDiscard(contact, "Bob");
		assertEquals("Ann", name.getText().toString());
		// A name request marks the contact as changed as it starts.
		assertEquals("", MainActivity.mSettings.getString("contactchanged", ""));
	}

	/** Types the name, then picks Discard in the name's menu. */
	static void typeAndDiscard(AccountContact contact, String typed) {
		EditText name = (EditText) contact.findViewById(R.id.username);
		name.performClick();
		idle();
		name.setText(typed);
		// Opens the popup menu whose first entry is Discard; its list is found inside the popup's
		// content view.
		contact.findViewById(R.id.action_settings).performClick();
		idle();
		ListView menu = AccountPageTest.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		idle();
	}

	@Test
	public void aNameTypedWhereNoneIsStoredAndDiscardedIsNotSent() throws Exception {
		// A copy of the signed-in account with an empty name, passed in the extra the screen
		// reads, so there is no stored name to fall back on.
		HashMap<String, String> nameless = new HashMap<>(MainActivity.getAccount());
		nameless.put("name", "");
		AccountContact contact = host.open(new Intent(main, AccountContact.class).putExtra("HashMapaccount", nameless));
		typeAndDiscard(contact, "Bob");
		Host.settle();
		// After Discard, the field shows the stored empty name and the server keeps the name set
		// up in start.
		assertEquals("", text(contact, R.id.username));
		assertEquals("Ann", ann.firstName);
	}

	@Test
	public void anEditTheServerRefusesIsNotShownAsSaved() throws Exception {
		AccountContact contact = host.open(tapContactRow());
		// The account's keys were renewed on the website, so the server refuses the app's calls.
		ann.kpriv = "renewed";
		choose(contact, R.id.currencyview, "EUR");
		Host.settle();
		// The server still holds USD and the last toast is not the saved text, so a refused call
		// reads as failed.
		assertEquals("USD", ann.currency);
		assertNotEquals(contact.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openedWithoutTheAccountTheScreenCloses() {
		// The intent carries only a type extra and no account map, so the screen finishes during
		// create.
		Intent bare = new Intent(main, AccountContact.class).putExtra("type", "");
		assertTrue(Robolectric.buildActivity(AccountContact.class, bare).create().get().isFinishing());
	}
}
