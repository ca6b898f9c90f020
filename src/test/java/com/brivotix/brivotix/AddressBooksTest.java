/*
 * Covers address books against a local test server. The tests cover the list section with its
 * cache, search, refresh and multiple delete. They also cover creating a book with typed or picked
 * recipients, and a book's screen with its counts, rename, delete and choice for sending. Finally
 * they cover the subscribers list, a subscriber's profile and the variables editor. Data is seeded
 * through host.api.call with the account's email, while BookScreens drives and reads the screens.
 * Several tests point the request base URL at a local address the server does not serve, to make
 * calls fail, then set it back. PhoneContacts feeds fixed rows to the contact picker.
 */
package com.brivotix.brivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import Fragments.AddressBookListFragment;
import replacement.Host;

/** Address books: the list, a new book, a book's screen, the recipient picker, the book's subscribers. */
@RunWith(RobolectricTestRunner.class)
public class AddressBooksTest {

	/**
	 * The one account every test signs in with; addBook and books seed and read its data.
	 */
	static final String ANN = "ann@example.com";
	Host host;
	BookScreens s;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.api.addAccount(ANN, "secret", "Ann");
		s = new BookScreens(host);
	}

	@After
	public void stop() {
		host.stop();
	}

	String addBook(String name, String... emails) throws Exception {
		// The addAddressbook reply is cut down to its digits to get the new id, so it must carry
		// no other digits. Each address is then added in its own call.
		String id = host.api.call(ANN, "addAddressbook", "name", name).replaceAll("\\D", "");
		for (int i = 0; i < emails.length; i++) {
			host.api.call(ANN, "addAddresses", "id_list[0]", id, "email[0]", emails[i]);
		}
		return id;
	}

	String books() throws Exception {
		// The raw reply, which the tests only search for names and fields.
		return host.api.call(ANN, "getAddressbook");
	}

	@Test
	public void theListShowsTheCacheThenTheServerSearchesRefreshesAndDeletesSeveral() throws Exception {
		addBook("Friends", "a@example.com", "b@example.com");
		addBook("Work");
		s.openList(ANN, "secret", 2);
		// The newest book comes first: Work, then Friends with its 2 addresses.
		assertEquals("Work", s.row(0, R.id.title));
		assertEquals("2", s.row(1, R.id.all_email_qty));

		s.main.findViewById(R.id.action_search).performClick();
		((EditText) s.main.findViewById(R.id.search_src_text)).setText("FRI");
		// Running the looper applies the filter the search box posted, and FRI matches Friends
		// whatever the case.
		BookScreens.idleFor(0);
		assertEquals(1, s.rows().getCount());
		assertEquals("Friends", s.row(0, R.id.title));
		((Toolbar) s.main.findViewById(R.id.tool_bar)).collapseActionView();
		// Collapsing the toolbar's action view clears the search, so both books show again.
		BookScreens.idleFor(0);
		assertEquals(2, s.rows().getCount());

		addBook("Clients");
		((AddressBookListFragment) MainScreenTest.section(s.main)).onRefresh();
		// A second of main-looper time lets the directly called refresh send its request and get
		// the answer.
		BookScreens.idleFor(1000);
		s.waitForRows(3);
		assertEquals("Clients", s.row(0, R.id.title));

		// Offline, the list comes from the cache of the last answer.
		ConnectivityManager cm = (ConnectivityManager) s.main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app reads the cache, so Dept, added meanwhile, can only
		// appear after the server is asked again.
		shadowOf(cm).setActiveNetworkInfo(null);
		addBook("Dept");
		// Drawer row 1 then row 2 leaves the section and reopens it, so a new load runs each time.
		MainScreenTest.tapDrawerRow(s.main, 1);
		MainScreenTest.tapDrawerRow(s.main, 2);
		Host.waitFor(() -> s.rows().getCount() == 3);
		assertEquals("Clients", s.row(0, R.id.title));
		shadowOf(cm).setActiveNetworkInfo(network);
		MainScreenTest.tapDrawerRow(s.main, 1);
		MainScreenTest.tapDrawerRow(s.main, 2);
		s.waitForRows(4);

		ListView rows = s.rows();
		// In newest-first order row 2 is Work and row 3 is Friends. The long click and the two
		// clicks that follow leave both selected, as the server check below shows.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 2);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		s.main.findViewById(R.id.trash).performClick();
		// One confirmation deletes every selected book.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		s.waitForRows(2);
		assertEquals("Clients", s.row(1, R.id.title));
		assertFalse(books().contains("Work") || books().contains("Friends"));
	}

	@Test
	public void booksOfOneSecondBothShowAFailedReloadKeepsTheListAndClearedSearchTextShowsAll() throws Exception {
		String friends = addBook("Friends");
		// The second book is given the first book's creation time, so both share the same second,
		// and the list must still show two rows.
		host.api.book(ANN, addBook("Work")).created = host.api.book(ANN, friends).created;
		s.openList(ANN, "secret", 2);

		String api = Classes.Request.requesturlapiv3sendpulse;
		// The old URL is saved and restored once the failure has settled.
		Classes.Request.requesturlapiv3sendpulse = "http://127.0.0.1:1/";
		((AddressBookListFragment) MainScreenTest.section(s.main)).onRefresh();
		BookScreens.idleFor(1000);
		Host.settle();
		Classes.Request.requesturlapiv3sendpulse = api;
		// A failed reload keeps the rows on screen and shows the no-connection toast.
		assertTrue(s.rows().isShown());
		assertEquals(s.main.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());

		s.main.findViewById(R.id.action_search).performClick();
		EditText query = (EditText) s.main.findViewById(R.id.search_src_text);
		query.setText("wor");
		BookScreens.idleFor(0);
		// Clearing the query after a filter must bring back both books.
		query.setText("");
		BookScreens.idleFor(0);
		assertEquals(2, s.rows().getCount());
		// Row 1 opens Friends, so taps follow the full list once the search is cleared.
		assertEquals("Friends", ((java.util.Map<?, ?>) s.tapBook(1).getSerializableExtra("HashMapadressbook")).get("name"));
	}

	@Test
	public void afterAReloadDuringASearchATapOpensTheBookShown() throws Exception {
		addBook("Friends");
		addBook("Work");
		s.openList(ANN, "secret", 2);
		s.main.findViewById(R.id.action_search).performClick();
		((EditText) s.main.findViewById(R.id.search_src_text)).setText("fri");
		BookScreens.idleFor(0);
		// With fri typed, the only row is Friends, so row 0 opens it.
		Intent toBook = s.tapBook(0);
		AddressBook book = host.open(toBook);
		book.findViewById(R.id.action_settings).performClick();
		// The menu's first entry is rename, and the dialog's first child is the name field.
		BookScreens.choose(0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("Pals");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast is polled for because the rename request runs in the background.
		Host.waitFor(() -> book.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(books().contains("Pals"));
		BookScreens.closed(s.main, toBook, book);
		// Once the book screen closes, the list reloads with every book and the search no longer
		// applies.
		Host.waitFor(() -> s.rows().getCount() == 2 && s.row(1, R.id.title).equals("Pals"));

		// Row 0 of the reloaded list is Work, so the tap must open Work and not the book that row
		// 0 showed during the search.
		toBook = s.tapBook(0);
		assertEquals("Work", ((java.util.Map<?, ?>) toBook.getSerializableExtra("HashMapadressbook")).get("name"));
	}

	@Test
	public void aRenameTheServerRefusesIsNotSaidToBeSaved() throws Exception {
		String id = addBook("Friends");
		s.openList(ANN, "secret", 1);
		AddressBook book = host.open(s.tapBook(0));
		Host.settle();
		// Deleting the book on the server behind the open screen makes its rename fail.
		host.api.call(ANN, "delAddressbook", "id", id);
		book.findViewById(R.id.action_settings).performClick();
		BookScreens.choose(0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("Pals");
		// Clearing the toasts first lets the wait see only the one the rename raises.
		ShadowToast.reset();
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refused rename shows the no-connection message, not the saved one.
		assertEquals(book.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewBookWithTypedRecipientsAppearsInTheList() throws Exception {
		// Granted up front so the picker opens without asking for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		s.openList(ANN, "secret", 0);
		// With no books, the create button is part of the empty list.
		s.list().findViewById(R.id.createbook).performClick();
		Intent toCreate = host.nextStarted();
		AddressBookCreate create = host.open(toCreate);
		((EditText) create.findViewById(R.id.ab_name_field)).setText("Neighbours");
		create.findViewById(R.id.add_fab).performClick();
		Intent toPicker = host.nextStarted();
		ChoseSubscribersDialog picker = host.open(toPicker);
		((android.widget.TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Tab 1 holds the typed recipients, and idling lets its input row appear.
		BookScreens.idleFor(0);
		for (String email : new String[] { "nick@example.com", "nora@example.com" }) {
			ListView typed = (ListView) picker.findViewById(R.id.inputlistview);
			// The input is always at child 0, so each address goes into the same field and Done
			// adds it.
			EditText entry = (EditText) typed.getChildAt(0).findViewById(R.id.recipiantinput);
			// Only the class bits of the input type are compared, and they must be plain text.
			assertEquals(android.text.InputType.TYPE_CLASS_TEXT, entry.getInputType() & android.text.InputType.TYPE_MASK_CLASS);
			entry.setText(email);
			entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
			BookScreens.idleFor(0);
		}
		// The title counts the chosen recipients: two typed give Add (2).
		assertEquals(picker.getString(R.string.add) + " (2)", Campaigns.text(picker.getWindow().getDecorView(), R.id.dialogtitle));
		// donebuttonclic ends the picker with its choice, which the create screen then counts.
		picker.donebuttonclic(null);
		BookScreens.closed(create, toPicker, picker);
		assertEquals("2", ((TextView) create.findViewById(R.id.recipiantscount)).getText().toString());

		// Save starts the new book's screen and finishes the create screen.
		create.findViewById(R.id.savebtn).performClick();
		Intent toBook = host.nextStarted();
		assertTrue(create.isFinishing());
		AddressBook book = host.open(toBook);
		Host.waitFor(() -> Campaigns.text(book.getWindow().getDecorView(), R.id.ab_name).equals("Neighbours"));
		assertEquals("2", ((TextView) book.findViewById(R.id.ab_recipinatscount)).getText().toString());
		book.finish();
		// The main activity gets the create screen's result and reloads its list, which now has
		// one book.
		BookScreens.closed(s.main, toCreate, create);
		s.waitForRows(1);
		assertEquals("Neighbours", s.row(0, R.id.title));
	}

	@Test
	public void theBookScreenShowsItsCountsIsRenamedDeletedAndChosenForSending() throws Exception {
		String id = addBook("Friends", "a@example.com", "b@example.com", "c@example.com");
		host.api.call(ANN, "editVariableValue", "abook_id", id, "email", "a@example.com", "var_name", "city", "var_value", "Kyiv");
		host.api.call(ANN, "addBlackList", "email", "c@example.com");
		addBook("Old");
		s.openList(ANN, "secret", 2);
		// Old is the newest book, so row 0 opens it; menu entry 1 is delete, confirmed with the
		// positive button.
		Intent toBook = s.tapBook(0);
		AddressBook old = host.open(toBook);
		old.findViewById(R.id.action_settings).performClick();
		BookScreens.choose(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(old::isFinishing);
		BookScreens.closed(s.main, toBook, old);
		s.waitForRows(1);
		assertFalse(books().contains("Old"));

		toBook = s.tapBook(0);
		AddressBook book = host.open(toBook);
		View screen = book.getWindow().getDecorView();
		Host.waitFor(() -> Campaigns.text(screen, R.id.variableslabl).equals("city"));
		// Three addresses are in the book, and two are counted in brackets because the third is
		// blacklisted.
		assertEquals("3 (2 " + book.getString(R.string.allrecact) + ")", Campaigns.text(screen, R.id.subscriberscount));

		book.findViewById(R.id.action_settings).performClick();
		BookScreens.choose(0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText title = (EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0);
		title.setText("Close friends");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> books().contains("Close friends"));
		assertEquals("Close friends", Campaigns.text(screen, R.id.ab_name));

		// The sending button finishes the book screen and switches the main screen to the
		// templates. It stores the book's id, name, recipient count and a JSON array of its
		// variable names in the shared settings.
		book.findViewById(R.id.sending_fab).performClick();
		assertTrue(book.isFinishing());
		BookScreens.closed(s.main, toBook, book);
		assertTrue(MainScreenTest.section(s.main) instanceof Fragments.TemplatesFragmet);
		assertEquals(id, MainActivity.mSettings.getString("choosedabid", ""));
		assertEquals("Close friends", MainActivity.mSettings.getString("choosedabname", ""));
		assertEquals("3", MainActivity.mSettings.getString("choosedabrecipiants", ""));
		assertEquals("[\"city\"]", MainActivity.mSettings.getString("choosedabvariables", ""));
	}

	/** The phone's contacts, as the contacts provider gives them. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Ignores the query and returns three rows in the caller's column order, which must be
			// name then email; the last row has an empty name.
			MatrixCursor rows = new MatrixCursor(columns);
			rows.addRow(new Object[] { "Zoe", "zoe@example.com" });
			rows.addRow(new Object[] { "adam", "adam@example.com" });
			rows.addRow(new Object[] { "", "bare@example.com" });
			return rows;
		}

		/**
		 * Only query is used by the picker; the other operations do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void thePhonesContactsArePickedOnceReadContactsIsGranted() throws Exception {
		// Registers the fake provider under the contacts authority, so the picker reads these
		// rows.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		String id = addBook("Friends", "a@example.com");
		s.openList(ANN, "secret", 1);
		Intent toBook = s.tapBook(0);
		AddressBook book = host.open(toBook);
		book.findViewById(R.id.add_fab).performClick();
		Intent toPicker = host.nextStarted();
		ChoseSubscribersDialog picker = host.open(toPicker);
		// Without the permission, the picker asks for READ_CONTACTS as it opens.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Robolectric does not answer the request, so the grant is made and its result delivered
		// by hand with request code 100.
		picker.onRequestPermissionsResult(100, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		BookScreens.idleFor(0);

		ListView contacts = (ListView) picker.findViewById(R.id.contactslistview);
		assertEquals(3, contacts.getCount());
		assertEquals("adam", Campaigns.text(contacts.getChildAt(0), R.id.rname));
		assertEquals("bare@example.com", Campaigns.text(contacts.getChildAt(1), R.id.rname));
		assertEquals("zoe@example.com", Campaigns.text(contacts.getChildAt(2), R.id.remail));
		// Rows 0 and 2 pick adam and zoe and leave out the nameless contact.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		contacts.performItemClick(contacts.getChildAt(2), 2, 2);
		assertEquals(picker.getString(R.string.add) + " (2)", Campaigns.text(picker.getWindow().getDecorView(), R.id.dialogtitle));
		picker.donebuttonclic(null);
		BookScreens.closed(book, toPicker, picker);
		// The book reloads 8 s after the upload.
		Host.waitFor(() -> {
			// Each poll advances the main looper a second, so the 8 s reload is reached within the
			// wait.
			BookScreens.idleFor(1000);
			return Campaigns.text(book.getWindow().getDecorView(), R.id.ab_recipinatscount).equals("3");
		});
		String added = host.api.call(ANN, "getAddresses", "id", id);
		// 1 existing address plus 2 picked makes 3, and the address that was not picked never
		// reaches the server.
		assertTrue(added, added.contains("adam@example.com") && added.contains("zoe@example.com") && !added.contains("bare@"));
	}

	@Test
	public void untickingEveryPickedContactLeavesTheNewBookWithoutRecipients() throws Exception {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		s.openList(ANN, "secret", 0);
		s.list().findViewById(R.id.createbook).performClick();
		Intent toCreate = host.nextStarted();
		AddressBookCreate create = host.open(toCreate);
		((EditText) create.findViewById(R.id.ab_name_field)).setText("Nobody");
		// Each pass clicks the same two contacts. The first pass ticks them, giving 2; the second
		// finds them ticked and unticks them, giving 0.
		for (String count : new String[] { "2", "0" }) {
			create.findViewById(R.id.add_fab).performClick();
			Intent toPicker = host.nextStarted();
			ChoseSubscribersDialog picker = host.open(toPicker);
			ListView contacts = (ListView) picker.findViewById(R.id.contactslistview);
			contacts.performItemClick(contacts.getChildAt(0), 0, 0);
			contacts.performItemClick(contacts.getChildAt(2), 2, 2);
			picker.donebuttonclic(null);
			BookScreens.closed(create, toPicker, picker);
			assertEquals(count, ((TextView) create.findViewById(R.id.recipiantscount)).getText().toString());
		}
		create.findViewById(R.id.savebtn).performClick();
		host.nextStarted();
		// The saved book has no addresses on the server.
		assertTrue(books(), books().contains("\"all_email_qty\":\"0\""));
	}

	@Test
	public void aScrolledEditorSavesTheRowEditedAndAFailedSaveSaysSo() throws Exception {
		String id = addBook("Big", "a@example.com");
		java.util.HashMap<String, String> vars = new java.util.HashMap<>(), types = new java.util.HashMap<>(), recipient = new java.util.HashMap<>();
		// Twenty variables, v10 to v29. The editor shows v29 at row 19, as the saved reply proves.
		for (int i = 10; i < 30; i++) {
			host.api.call(ANN, "editVariableValue", "abook_id", id, "email", "a@example.com", "var_name", "v" + i, "var_value", "old");
			vars.put("v" + i, "old");
			types.put("v" + i, "string");
		}
		recipient.put("email", "a@example.com");
		recipient.put("aid", id);
		host.signIn(ANN, "secret");
		Host.settle();
		// The editor is opened directly with the recipient map and the variable and type maps as
		// extras.
		VariablesEditor editor = host.open(new Intent(RuntimeEnvironment.getApplication(), VariablesEditor.class)
				.putExtra("recipiant", recipient).putExtra("variables", vars).putExtra("variablestype", types));
		ListView fields = (ListView) editor.findViewById(R.id.listView);
		fields.setSelection(19);
		BookScreens.idleFor(0);
		((EditText) fields.getChildAt(19 - fields.getFirstVisiblePosition()).findViewById(R.id.editText)).setText("new");
		// The first save goes to an unreachable address and must report no connection; base() then
		// points calls back at the test server.
		Classes.Request.requesturlapiv3sendpulse = "http://127.0.0.1:1/";
		shadowOf(editor).clickMenuItem(R.id.donebtn);
		// isrunning clears when the save request ends, whether it failed or not.
		Host.waitFor(() -> !editor.isrunning);
		assertEquals(editor.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());
		Classes.Request.requesturlapiv3sendpulse = host.api.base();
		shadowOf(editor).clickMenuItem(R.id.donebtn);
		Host.waitFor(() -> !editor.isrunning);
		String saved = host.api.call(ANN, "getEmailInfoFromABook", "abook_id", id, "email", "a@example.com");
		// Splitting on new gives 2 parts only if new appears once, so only the edited v29 changed,
		// even though its row had been scrolled to.
		assertTrue(saved, saved.contains("\"v29\":\"new\"") && saved.split("new").length == 2);
	}

	/** The subscribers' second page loaded on a scroll to the end, and the row at the position shown. */
	static View secondPageRow(ListView rows, int position) throws Exception {
		// A header row plus a first page of 20 make 21; scrolling to row 20 loads the last 5
		// subscribers, for 26.
		rows.setSelection(20);
		Host.waitFor(() -> rows.getCount() == 26);
		rows.setSelection(position);
		BookScreens.idleFor(0);
		// Child views count from the first visible position, so the offset maps a list position to
		// its view.
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	@Test
	public void subscribersArePagedAndOnesVariablesEditedAndItIsDeletedFromTheBook() throws Exception {
		String[] emails = new String[25];
		for (int i = 0; i < emails.length; i++) {
			emails[i] = String.format("s%02d@example.com", i);
		}
		// Position 0 is the header, so s22 sits at position 23.
		String id = addBook("Big", emails);
		host.api.call(ANN, "editVariableValue", "abook_id", id, "email", "s22@example.com", "var_name", "city", "var_value", "Kyiv");
		s.openList(ANN, "secret", 1);
		Intent toBook = s.tapBook(0);
		AddressBook book = host.open(toBook);
		Host.waitFor(() -> Campaigns.text(book.getWindow().getDecorView(), R.id.variableslabl).equals("city"));
		book.findViewById(R.id.subscribersrow).performClick();
		Intent toList = host.nextStarted();
		ABSubscribers subscribers = host.open(toList);
		ListView rows = (ListView) subscribers.findViewById(R.id.listView);
		Host.waitFor(() -> rows.getCount() == 21);
		// Row 0 is the header with the book's total.
		assertEquals(subscribers.getString(R.string.records) + ": 25", Campaigns.text(rows.getChildAt(0), R.id.lefttext));
		// The row of an address with variables shows them, also in a row view that an address without had.
		View late = secondPageRow(rows, 23);
		assertEquals("s22@example.com", Campaigns.text(late, R.id.email));
		assertEquals(View.VISIBLE, late.findViewById(R.id.variableslabl).getVisibility());
		assertEquals("city: Kyiv", Campaigns.text(late, R.id.variableslabl));
		rows.performItemClick(late, 23, 23);
		Intent toProfile = host.nextStarted();
		RecipiantProfile profile = host.open(toProfile);
		ListView vars = (ListView) profile.findViewById(R.id.varslistView);
		Host.waitFor(() -> vars.getCount() == 1);
		assertEquals("Kyiv", Campaigns.text(vars.getChildAt(0), R.id.value));
		profile.findViewById(R.id.editvars).performClick();
		Intent toEditor = host.nextStarted();
		VariablesEditor editor = host.open(toEditor);
		ListView fields = (ListView) editor.findViewById(R.id.listView);
		// A variable without a value shows an empty field, also in a row view that showed another's value.
		java.util.Map<String, String> types = new java.util.TreeMap<>();
		types.put("city", "string");
		types.put("zip", "number");
		// A separate adapter where city has a value and zip has none. Building row 1 from row 0's
		// view checks that the reused field is cleared.
		Models.EditVariablesAdapter two = new Models.EditVariablesAdapter(editor, new java.util.TreeMap<>(java.util.Collections.singletonMap("city", "Kyiv")), types);
		assertEquals("", Campaigns.text(two.getView(1, two.getView(0, null, fields), fields), R.id.editText));
		((EditText) fields.getChildAt(0).findViewById(R.id.editText)).setText("Lviv");
		shadowOf(editor).clickMenuItem(R.id.donebtn);
		// The wait polls the server until Lviv has arrived and the editor has stopped.
		Host.waitFor(() -> !editor.isrunning && host.api.call(ANN, "getEmailInfoFromABook", "abook_id", id, "email", "s22@example.com").contains("Lviv"));
		BookScreens.closed(profile, toEditor, editor);
		// The profile reloads on return and shows the new value.
		Host.waitFor(() -> Campaigns.text(vars.getChildAt(0), R.id.value).equals("Lviv"));
		// Back on the list, it is loaded again and the row shows the new value.
		BookScreens.closed(subscribers, toProfile, profile);
		// Returning reloads the list from its first page, so it has 21 rows again.
		Host.waitFor(() -> rows.getCount() == 21);
		View changed = secondPageRow(rows, 23);
		assertEquals("city: Lviv", Campaigns.text(changed, R.id.variableslabl));
		rows.performItemClick(changed, 23, 23);
		toProfile = host.nextStarted();
		profile = host.open(toProfile);

		profile.findViewById(R.id.action_settings).performClick();
		// The profile menu's first entry deletes the subscriber from the book after confirmation.
		BookScreens.choose(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(profile::isFinishing);
		BookScreens.closed(subscribers, toProfile, profile);
		// The header's total drops to 24, and the book's own count follows once the subscriber
		// list closes.
		Host.waitFor(() -> Campaigns.text(subscribers.getWindow().getDecorView(), R.id.lefttext).endsWith(": 24"));
		subscribers.finish();
		BookScreens.closed(book, toList, subscribers);
		Host.waitFor(() -> Campaigns.text(book.getWindow().getDecorView(), R.id.ab_recipinatscount).equals("24"));
	}
}
