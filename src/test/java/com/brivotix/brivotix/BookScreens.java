/*
 * Helpers for Robolectric tests of the address books section: sign in through a Host, open the
 * books section from the drawer, wait for its list to fill and stop refreshing, then tap rows and
 * hand back the Intent each tap started. The main field is set only by openList, so list, rows,
 * row and tapBook need openList called first. The static steps drive the main looper directly:
 * idleFor moves its clock forward, closed delivers a cancelled result to a parent, and choose taps
 * an item in the popup shown last.
 */
package com.brivotix.brivotix;

import static com.brivotix.brivotix.Campaigns.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import Fragments.AccountPageTest;
import replacement.Host;

/** Steps the address book tests share: the books section, a book's screen, a screen's result, a popup's item. */
class BookScreens {

	final Host host;
	MainActivity main;

	BookScreens(Host host) {
		this.host = host;
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Signs in and opens the books section from the drawer; waits until the server's books show. */
	void openList(String login, String password, int books) throws Exception {
		main = host.signIn(login, password);
		MainScreenTest.tapDrawerRow(main, 2);
		waitForRows(books);
	}

	View list() {
		return MainScreenTest.section(main).getView();
	}

	ListView rows() {
		return (ListView) list().findViewById(R.id.listView1);
	}

	void waitForRows(int n) throws Exception {
		// Both must hold together: the count can already equal n while the swipe spinner still
		// runs. idleFor(0) then runs the main-looper tasks already due without moving the clock.
		Host.waitFor(() -> rows().getCount() == n && !((SwipeRefreshLayout) list().findViewById(R.id.swipe_container)).isRefreshing());
		idleFor(0);
	}

	/** The text of a view of the list row at the position. */
	String row(int position, int id) {
		return text(rows().getChildAt(position), id);
	}

	/** Taps a book in the list (its ripple runs out) and opens the book's screen it starts. */
	Intent tapBook(int position) throws Exception {
		rows().performItemClick(rows().getChildAt(position), position, position);
		// Advances the looper clock by one second so the posted work after the click runs before
		// the started activity is read.
		idleFor(1000);
		return host.nextStarted();
	}

	/**
	 * The child screen closes and its parent gets the result, as Android delivers it. The parent's
	 * exit scene transition (a book opened from the list) ends, so its views lay out again.
	 */
	static void closed(Activity parent, Intent started, Activity child) {
		child.finish();
		shadowOf(parent).receiveResult(started, Activity.RESULT_CANCELED, null);
		((ViewGroup) parent.getWindow().getDecorView()).suppressLayout(false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item at the position of the popup menu shown last. */
	static void choose(int position) {
		ListView items = AccountPageTest.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		items.performItemClick(items.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
