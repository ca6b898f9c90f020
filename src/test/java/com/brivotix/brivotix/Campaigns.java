/*
 * Builds a campaigns scenario for one login on the replacement server and drives the app through
 * it. The constructor registers a sender for the login. book() and send() then create address
 * books and campaigns through api.call. openFromList signs in on its first use and keeps the
 * MainActivity in main, so later calls reuse the same screen. The static helpers advance the main
 * Looper or read views, and other tests share them.
 */
package com.brivotix.brivotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.time.Duration;

import replacement.ApiServer;
import replacement.Host;

/**
 * The campaigns area's setup on the replacement (a sender, books of addresses, campaigns sent to
 * them) and its steps through the app: sign in, open a campaign from the list, tap list rows.
 */
public class Campaigns {

	final Host host;
	final ApiServer api;
	final String login;
	/**
	 * Null until the first openFromList; after that every call works on this same signed-in
	 * screen.
	 */
	MainActivity main;

	public Campaigns(Host host, String login) {
		this.host = host;
		this.api = host.api;
		this.login = login;
		// send() names this same sender address and name, so the two must stay in step.
		api.addSender(login, "Ann", "ann@example.com", true);
	}

	/** Signs in (once, with the password "secret") and opens the campaign the list shows at the index. */
	public Intent openFromList(int index) throws Exception {
		if (main == null) {
			main = host.signIn(login, "secret");
		}
		Fragment hf = main.getFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) hf.getView().findViewById(R.id.listView1);
		// Campaign rows start after the grid's first row of getNumColumns() cells. For example,
		// with one column and index 1, this waits for more than 2 items and taps position 2.
		Host.waitFor(() -> grid.getAdapter().getCount() > grid.getNumColumns() + index);
		tap(grid, grid.getNumColumns() + index);
		return host.nextStarted();
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(android.app.Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Taps the list row at the adapter position, as a finger does, and lets its animation end. */
	public static void tap(AbsListView list, int position) {
		// Scrolling first makes the position a laid-out child; getChildAt then counts from the
		// first visible position, so position 5 with position 3 first on screen is child 2.
		list.setSelection(position);
		idle(100);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle(1000);
	}

	/** The text of a view in the list's row, or "" while the row is a placeholder. */
	public static String row(ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so this reads what it binds even
		// for rows that are off screen.
		View v = list.getAdapter().getView(position, null, list).findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/** A new book holding the addresses; gives its id. */
	public String book(String name, String... emails) throws Exception {
		String id = new JSONObject(api.call(login, "addAddressbook", "name", name)).getJSONObject("result").getString("addressbook_id");
		// Name and value pairs follow the book id. With two emails the array holds 6 entries:
		// id_list[0], the id, email[0], the first email, email[1], the second email.
		String[] fields = new String[2 + 2 * emails.length];
		fields[0] = "id_list[0]";
		fields[1] = id;
		for (int i = 0; i < emails.length; i++) {
			fields[2 + 2 * i] = "email[" + i + "]";
			fields[3 + 2 * i] = emails[i];
		}
		api.call(login, "addAddresses", fields);
		return id;
	}

	/** A campaign to the book, sent now (sendDate "") or planned ("yyyy-MM-dd HH:mm"); gives its id. */
	public String send(String book, String name, String sendDate) throws Exception {
		// Unlike addAddressbook's reply, the campaign id is read from the top level of the reply.
		return new JSONObject(api.call(login, "createCampaign", "list_id", book, "sender_email", "ann@example.com",
				"sender_name", "Ann", "subject", "Subject of " + name, "body", "<p>Hello from " + name + "</p>",
				"name", name, "send_date", sendDate)).getString("id");
	}
}
