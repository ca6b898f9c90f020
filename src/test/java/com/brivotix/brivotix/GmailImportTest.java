/*
 * Robolectric tests of importing contacts into an address book from a Google account's groups. A
 * ContactsServer stands in for the contacts service and Host's ApiServer for the app's backend;
 * each test gets fresh instances of both and stops them afterwards. The first test walks the whole
 * chain: the book screen's menu, a dialog, the account list, the group list, the contact list with
 * search and checkboxes, then back to the book, polling the server for what was added. The others
 * cover a recycled contact row and a contacts screen started without a group.
 */
package com.brivotix.brivotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import replacement.ContactsServer;
import replacement.Host;

/** Import from Gmail by group: the device's Google account, its groups, a group's contacts, into the book. */
@RunWith(RobolectricTestRunner.class)
public class GmailImportTest {

	Host host;
	ContactsServer google;
	BookScreens screens;

	@Before
	public void start() throws Exception {
		host = new Host();
		google = new ContactsServer();
		host.api.addAccount("ann@example.com", "secret", "Ann");
		screens = new BookScreens(host);
	}

	@After
	public void stop() {
		host.stop();
		google.stop();
	}

	@Test
	public void theChosenContactsOfAGroupAreAddedToTheBook() throws Exception {
		// Stripping every non-digit from the reply leaves the new book's id; this holds only while
		// the reply carries no other digits.
		String id = host.api.call("ann@example.com", "addAddressbook", "name", "Friends").replaceAll("\\D", "");
		// The device account exists only in the shadow AccountManager, and the ContactsServer keys
		// its groups and contacts by the same account name.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann.g@gmail.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
		String family = google.addGroup("ann.g@gmail.com", "Family");
		String club = google.addGroup("ann.g@gmail.com", "Club");
		google.addContact("ann.g@gmail.com", "Bob Brown", "bob@example.com", family);
		// This contact belongs to both groups, so it appears in either group's list.
		google.addContact("ann.g@gmail.com", "Bea Black", "bea@example.com", family, club);
		google.addContact("ann.g@gmail.com", "Carl", "carl@example.com", family);
		google.addContact("ann.g@gmail.com", "Dan", "dan@example.com", club);

		screens.openList("ann@example.com", "secret", 1);
		Intent toBook = screens.tapBook(0);
		AddressBook book = host.open(toBook);
		book.findViewById(R.id.action_settings).performClick();
		BookScreens.choose(2);
		// The first dialog carries the nogoogleacfound title. Pressing its positive button brings
		// a dialog whose list holds the accounts, and tapping row 0 starts the groups screen.
		AlertDialog noAccount = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(book.getString(R.string.nogoogleacfound), shadowOf(noAccount).getTitle().toString());
		noAccount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BookScreens.idleFor(0);
		ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);

		Intent toGroups = host.nextStarted();
		ImportGmailContactsActivity groups = host.open(toGroups);
		ListView groupRows = (ListView) groups.findViewById(R.id.list);
		// Two groups give three rows, so row 0 is not a group: Club sits at 2, and position 1,
		// Family, is tapped.
		Host.waitFor(() -> groupRows.getCount() == 3);
		assertEquals("Club", Campaigns.text(groupRows.getChildAt(2), R.id.grouptitle));
		groupRows.performItemClick(groupRows.getChildAt(1), 1, 1);

		Intent toContacts = host.nextStarted();
		GoogleContacts contacts = host.open(toContacts);
		ListView contactRows = (ListView) contacts.findViewById(R.id.list);
		// Family's three contacts give four rows. The label counts 3, so every contact starts out
		// counted for import.
		Host.waitFor(() -> contactRows.getCount() == 4);
		assertEquals(contacts.getString(R.string.importcontacts) + " (3)", Campaigns.text(contacts.getWindow().getDecorView(), R.id.importcontactslbl));

		contacts.findViewById(R.id.action_search).performClick();
		((EditText) contacts.findViewById(R.id.search_src_text)).setText("black");
		BookScreens.idleFor(0);
		// Searching "black" leaves Bea's row and the extra row. Her checkbox drops the count to 2;
		// clearing the search brings back 4 rows, and child 3's checkbox drops it to 1, leaving
		// only Bob.
		assertEquals(2, contactRows.getCount());
		assertEquals("bea@example.com", Campaigns.text(contactRows.getChildAt(1), R.id.name));
		contactRows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		((EditText) contacts.findViewById(R.id.search_src_text)).setText("");
		BookScreens.idleFor(0);
		assertEquals(4, contactRows.getCount());
		contactRows.getChildAt(3).findViewById(R.id.checkBox).performClick();
		assertEquals(contacts.getString(R.string.importcontacts) + " (1)", Campaigns.text(contacts.getWindow().getDecorView(), R.id.importcontactslbl));
		contacts.findViewById(R.id.importcontactslbl).performClick();

		// Each screen hands its result to the one below in order: contacts to groups, which must
		// then be finishing, then groups to the book.
		BookScreens.closed(groups, toContacts, contacts);
		assertEquals(true, groups.isFinishing());
		BookScreens.closed(book, toGroups, groups);
		// The import reaches the server later, so the test polls until Bob's address shows in the
		// book.
		Host.waitFor(() -> host.api.call("ann@example.com", "getAddresses", "id", id).contains("bob@example.com"));
		String added = host.api.call("ann@example.com", "getAddresses", "id", id);
		// The regex keeps only the digits of "total"; the full reply is the assertion message, so
		// a failure shows it.
		assertEquals(added, "1", added.replaceAll(".*\"total\":\"(\\d+)\".*", "$1"));
	}

	@Test
	public void aContactWithoutANameShowsNoneInARecycledRow() throws Exception {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann.g@gmail.com", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
		// The account name goes into the app's settings preferences under mEmail before the
		// contacts screen is opened directly with a group map, without the account list.
		RuntimeEnvironment.getApplication().getSharedPreferences("Sendpulsesettings", 0).edit().putString("mEmail", "ann.g@gmail.com").commit();
		String many = google.addGroup("ann.g@gmail.com", "Many");
		for (int i = 1; i <= 12; i++) {
			// Eleven contacts get names; the twelfth gets an empty one and is the row under test.
			google.addContact("ann.g@gmail.com", i < 12 ? "Person " + i : "", "p" + i + "@example.com", many);
		}
		java.util.HashMap<String, String> group = new java.util.HashMap<>();
		group.put("id", many);
		group.put("title", "Many");
		GoogleContacts contacts = host.open(new Intent(RuntimeEnvironment.getApplication(), GoogleContacts.class).putExtra("googlegroup", group));
		ListView rows = (ListView) contacts.findViewById(R.id.list);
		// Twelve contacts plus the list's extra row make 13.
		Host.waitFor(() -> rows.getCount() == 13);
		for (int p = 1; p <= 12; p++) {
			// Scrolling one position at a time makes the list reuse row views, so the last row is
			// bound into a view that showed a named contact before.
			rows.setSelection(p);
			BookScreens.idleFor(0);
		}
		View last = rows.getChildAt(12 - rows.getFirstVisiblePosition());
		assertEquals("p12@example.com", Campaigns.text(last, R.id.name));
		// With no name, the name view shows the email and the phone view must be cleared to ""
		// rather than keep the previous contact's text.
		assertEquals("", Campaigns.text(last, R.id.phone));
	}

	@Test
	public void theContactsScreenStartedWithoutAGroupCloses() throws Exception {
		// A null group extra must make the screen finish as soon as it opens.
		Intent noGroup = new Intent(RuntimeEnvironment.getApplication(), GoogleContacts.class).putExtra("googlegroup", (java.io.Serializable) null);
		assertEquals(true, host.open(noGroup).isFinishing());
	}
}
