/*
 * Tests a campaign recipient's profile screens against data seeded in start. Two books share one
 * address, which has a city variable. Campaign Spring goes to Friends with an open and a click
 * recorded; Summer goes to Clients with its delivery status set to 9. fullProfile walks from the
 * campaign list into the recipient's profile, then the full profile; choose opens the toolbar's
 * popup menu and clicks an item by id. The tests check the sent, open and link counts, the
 * blacklist toggle, opening a book, deletion, and the activity list with its dates.
 */
package com.brivotix.brivotix;

import static com.brivotix.brivotix.Campaigns.idle;
import static com.brivotix.brivotix.Campaigns.row;
import static com.brivotix.brivotix.Campaigns.tap;
import static com.brivotix.brivotix.Campaigns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

import replacement.ApiServer;
import replacement.Host;

/** A campaign's recipient: profile, full profile, blacklist, delete from all books, books, activity. */
@RunWith(RobolectricTestRunner.class)
public class RecipiantProfileTest {

	Host host;
	ApiServer.Account ann;
	Campaigns campaigns;
	String friends, clients;

	@Before
	public void start() throws Exception {
		host = new Host();
		ann = host.api.addAccount("ann@example.com", "secret", "Ann");
		campaigns = new Campaigns(host, "ann@example.com");
		friends = campaigns.book("Friends", "a@x.com");
		// The shared address sits in both books, so its full profile lists two books.
		clients = campaigns.book("Clients", "a@x.com", "b@x.com");
		host.api.call("ann@example.com", "editVariableValue", "abook_id", friends, "email", "a@x.com", "var_name", "city", "var_value", "Kyiv");
		String spring = campaigns.send(friends, "Spring", "");
		ApiServer.Delivery a = host.api.delivery("ann@example.com", spring, "a@x.com");
		// Giving the delivery an open date equal to its send date counts it as opened, and the one
		// click counts as a link.
		a.openDate = a.date;
		a.clicks.add("http://shop.example/a");
		host.api.delivery("ann@example.com", campaigns.send(clients, "Summer", ""), "a@x.com").status = 9;
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Picks the item of the popup menu the screen's toolbar button opens. */
	static void choose(Activity screen, int item) {
		// The menu follows the profile as the app's last reply left it.
		Host.settle();
		idle(100);
		screen.findViewById(R.id.action_settings).performClick();
		idle(100);
		// The popup is a window added to the shadow WindowManager. The last view added is taken as
		// the newest popup, and its ListView is searched out.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
		ListView list = find(windows.get(windows.size() - 1));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
				// Clicks by adapter position with no view, and keeps scanning every item, so each
				// item with that id gets clicked.
				list.performItemClick(null, i, i);
			}
		}
		idle(100);
	}

	/**
	 * Depth-first search returning the first ListView in child order, or null when there is none;
	 * a view that is not a ViewGroup ends the loop at once.
	 */
	static ListView find(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = find(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** The campaign Spring's recipient a@x.com: its profile, then the full profile from there. */
	FullProfile fullProfile() throws Exception {
		// Index 1 is the campaign Spring, the one created first.
		CampaignActivity ca = host.open(campaigns.openFromList(1));
		ListView recipients = CampaignActivityTest.recipients(ca, 1);
		tap(recipients, 1);
		RecipiantProfile profile = host.openNext();
		assertEquals("a@x.com", text(profile, R.id.recipiant_name));
		assertEquals(profile.getString(R.string.senders2), text(profile, R.id.statuslbl));
		ListView vars = (ListView) profile.findViewById(R.id.varslistView);
		// Row 0 of the variable list holds the city variable set in start.
		assertEquals("city", row(vars, 0, R.id.title));
		assertEquals("Kyiv", row(vars, 0, R.id.value));

		profile.findViewById(R.id.full_profile_fab).performClick();
		idle(1000);
		return host.openNext();
	}

	@Test
	public void theFullProfileShowsSentInfoBlacklistsOpensABookAndDeletes() throws Exception {
		FullProfile full = fullProfile();
		// Two campaigns reached the address, so sent is 2; only Spring's delivery has an open and
		// a click.
		Host.waitFor(() -> text(full, R.id.sentvalue).equals("2"));
		assertEquals("1", text(full, R.id.openvalue));
		assertEquals("1", text(full, R.id.linkvalue));
		ListView books = (ListView) full.findViewById(R.id.listView);
		// Two books plus one extra row make 3; position 2 is Clients.
		assertEquals(3, books.getAdapter().getCount());

		// The same menu item turns the blacklist on and then off again, and each change is polled
		// on the server.
		choose(full, R.id.onoffsubsr);
		Host.waitFor(() -> host.api.call("ann@example.com", "getEmailSentInfo", "email", "a@x.com").contains("\"blacklist\":\"1\""));
		choose(full, R.id.onoffsubsr);
		Host.waitFor(() -> host.api.call("ann@example.com", "getEmailSentInfo", "email", "a@x.com").contains("\"blacklist\":\"0\""));

		tap(books, 2);
		Intent book = host.nextStarted();
		assertEquals(AddressBook.class.getName(), book.getComponent().getClassName());
		assertEquals("Clients", ((Map) book.getSerializableExtra("HashMapadressbook")).get("name"));
		AddressBook opened = host.open(book);
		// Clients holds two addresses.
		Host.waitFor(() -> text(opened, R.id.ab_recipinatscount).equals("2"));

		choose(full, R.id.delsubsr);
		// Deleting asks for confirmation; the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> text(full, R.id.profiledata).equals(full.getString(R.string.recipiantremoved)));
		assertTrue(host.api.call("ann@example.com", "getEmailSentInfo", "email", "a@x.com").contains("514"));
	}

	@Test
	public void theRecipientsActivityListsEachCampaignWithItsStatus() throws Exception {
		FullProfile full = fullProfile();
		full.findViewById(R.id.dataactivityrow).performClick();
		idle(1000);
		RecipiantActivityData activity = host.openNext();
		ListView tasks = (ListView) activity.findViewById(R.id.listview);
		// The adapter stays null until the data arrives, hence the null check. Spring and Summer
		// plus one extra row make 3.
		Host.waitFor(() -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 3);
		assertEquals("Spring", row(tasks, 1, R.id.taskname));
		assertEquals(activity.getString(R.string.senders2), row(tasks, 1, R.id.status));
		assertEquals("Summer", row(tasks, 2, R.id.taskname));
		assertEquals(activity.getString(R.string.senders9), row(tasks, 2, R.id.status));
		// An entry without a date shows none, also in a row view that showed another's date.
		java.util.ArrayList<Map> data = new java.util.ArrayList<>();
		for (String date : new String[] { "2024-05-01", "" }) {
			Map<String, String> task = new java.util.HashMap<>();
			task.put("task_name", "Spring");
			task.put("sent_status", "2");
			task.put("date", date);
			data.add(task);
		}
		Models.RecipiantsActivityDataAdapter dated = new Models.RecipiantsActivityDataAdapter(activity, data);
		// A year-month-day value shows as day.month.year in parentheses.
		assertEquals("(01.05.2024)", text(dated.getView(0, null, tasks), R.id.datelbl));
		// The dated row's view is passed as convertView, so the entry with an empty date must
		// clear the label it inherits.
		assertEquals("", text(dated.getView(1, dated.getView(0, null, tasks), tasks), R.id.datelbl));
	}
}
