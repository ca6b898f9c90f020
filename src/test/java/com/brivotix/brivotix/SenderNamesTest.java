/*
 * Robolectric tests of the sender-name screen against the fake API server that Host runs. Each
 * test signs in an account that already has one active sender. It opens the screen either through
 * the account page or by an intent carrying the account map, then drives the list rows and
 * dialogs. The helpers find rows by the address they show and fill in and press dialogs. They can
 * also hold the app's AsyncTask requests, to test what happens while a request is still pending.
 */
package com.brivotix.brivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import replacement.ApiServer;
import replacement.Host;

/** Sender names from the account page: the list, adding, activating by code, deleting. */
@RunWith(RobolectricTestRunner.class)
public class SenderNamesTest {

	Host host;
	MainActivity main;
	View page;
	SenderNames senders;
	/**
	 * Set by openSenders or by the first test. The row helpers read it, so a screen must be opened
	 * before they are used.
	 */
	ListView rows;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.api.addAccount("ann@example.com", "secret", "Ann");
		// The true flag gives an active sender, which the first test expects to show without the
		// lock icon.
		host.api.addSender("ann@example.com", "Ann", "old@example.com", true);
		main = host.signIn("ann@example.com", "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the list showing that address, or null. */
	View row(String email) {
		// Only the children the ListView has laid out are searched, so a row not yet shown gives
		// null. Callers wait with Host.waitFor until the row appears.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			TextView shown = (TextView) row.findViewById(R.id.senderemail);
			if (shown != null && shown.getText().toString().equals(email)) {
				return row;
			}
		}
		return null;
	}

	boolean locked(String email) {
		// Throws when the row is not shown, since row gives null then. Call it only after waiting
		// for the row.
		return row(email).findViewById(R.id.lockicon).getVisibility() == View.VISIBLE;
	}

	void tap(String email) {
		View row = row(email);
		// performItemClick needs the adapter position, and the same number is passed as the row's
		// id.
		int at = rows.getPositionForView(row);
		rows.performItemClick(row, at, at);
		idle();
	}

	/** Waits for the app's next dialog after the one given and gives it. */
	static AlertDialog next(AlertDialog shown) throws Exception {
		// Compares by identity. The wait ends as soon as any other dialog becomes the latest, so
		// the caller passes the dialog that was shown before its action.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills the dialog's text fields in order and presses its button. */
	static AlertDialog answer(AlertDialog form, int button, String... fields) {
		// The dialog's custom view must hold the EditTexts as its first children, in the order the
		// fields are given. More fields than children makes getChildAt give null and throws.
		ViewGroup inputs = (ViewGroup) shadowOf(form).getView();
		for (int i = 0; i < fields.length; i++) {
			((EditText) inputs.getChildAt(i)).setText(fields[i]);
		}
		// The click only queues the app's work, and idle runs it. The same dialog is returned so
		// that next can wait for the one that follows.
		form.getButton(button).performClick();
		idle();
		return form;
	}

	/** Opens the sender names as the account page does, or as the send screen does with its type. */
	void openSenders(String type) throws Exception {
		// A copy of the signed-in account's map travels as the extra the screen reads. Without it
		// the screen closes, as openedWithoutExtrasTheScreenCloses checks.
		Intent open = new Intent(main, SenderNames.class).putExtra("HashMapaccount", new HashMap<>(MainActivity.getAccount()));
		senders = host.open(type == null ? open : open.putExtra("type", type));
		rows = (ListView) senders.findViewById(R.id.listView);
	}

	/** A long press starts the selection with that row, which a tap then selects. */
	void select(String email) {
		View row = row(email);
		int at = rows.getPositionForView(row);
		// The long press starts the selection mode, and the click that follows adds the row to it.
		row.performLongClick();
		rows.performItemClick(row, at, at);
		idle();
	}

	/**
	 * Requests captured while hold is on, in order. release runs them but does not clear this
	 * list.
	 */
	final List<Runnable> held = new ArrayList<>();

	/** Holds the app's next requests until release() lets them run. */
	void hold() {
		// Every AsyncTask the app starts from now on is queued here instead of run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	void release() {
		// The executor is reset before the held tasks run, so any task they start runs at once
		// instead of being held again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
	}

	String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void aSenderIsAddedActivatedWithTheMailedCodeAndTheOldOneDeleted() throws Exception {
		// The balance zone opens the account page fragment. Its view is kept in page for the final
		// check.
		main.findViewById(R.id.balance_tarif_zone).performClick();
		idle();
		page = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
		page.findViewById(R.id.sendernamesview).performClick();
		// One second of looper time lets the click start the sender screen. Host.nextStarted gives
		// that intent, which is opened here and later used to deliver the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent opened = host.nextStarted();
		senders = host.open(opened);
		rows = (ListView) senders.findViewById(R.id.listView);
		Host.waitFor(() -> row("old@example.com") != null);
		assertTrue(!locked("old@example.com"));
		// A sender without a name shows none, also in a row view that showed another's name.
		java.util.ArrayList<java.util.Map> two = new java.util.ArrayList<>();
		for (String name : new String[] { "Ann", "" }) {
			java.util.Map<String, String> sender = new java.util.HashMap<>();
			sender.put("email", name + "x@example.com");
			sender.put("name", name);
			sender.put("active", "1");
			two.add(sender);
		}
		Models.SenderNamesAdapter named = new Models.SenderNamesAdapter(senders, two);
		// The view made for position 0 is passed as convertView for position 1. The adapter must
		// therefore overwrite the name it showed before with the empty one.
		View reused = named.getView(1, named.getView(0, null, rows), rows);
		assertEquals("", ((TextView) reused.findViewById(R.id.sendername)).getText().toString());

		senders.findViewById(R.id.add_fab).performClick();
		// The add dialog takes the address and then the name. next waits past that dialog for the
		// reply.
		AlertDialog sent = next(answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, "new@example.com", "Ann New"));
		assertEquals(senders.getString(R.string.activationcodesended), message(sent));
		Host.waitFor(() -> row("new@example.com") != null);
		assertTrue(locked("new@example.com"));
		// The fake server's current code. The resend below must replace it.
		String code = host.api.senderCode("ann@example.com", "new@example.com");

		tap("new@example.com");
		// A wrong code is refused. The neutral button of the same dialog then asks the server to
		// mail a new code.
		AlertDialog refused = next(answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, "wrong1"));
		assertEquals(senders.getString(R.string.activate_code_nocorrect), message(refused));
		tap("new@example.com");
		AlertDialog again = next(answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL));
		assertEquals(senders.getString(R.string.activationcodesended), message(again));
		assertTrue(!code.equals(host.api.senderCode("ann@example.com", "new@example.com")));
		code = host.api.senderCode("ann@example.com", "new@example.com");
		tap("new@example.com");
		// Only the code read after the resend is used, since the resend replaced the first one.
		AlertDialog activated = next(answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, code));
		assertEquals(senders.getString(R.string.sender_activated), message(activated));
		Host.waitFor(() -> !locked("new@example.com"));

		// The trash deletes what is selected.
		select("old@example.com");
		// Kept so that next waits for the confirmation the trash opens, and not for this older
		// dialog.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		senders.findViewById(R.id.trash).performClick();
		AlertDialog ask = next(shown);
		assertEquals(senders.getString(R.string.realyremsendename), message(ask));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> row("old@example.com") == null && row("new@example.com") != null);
		// The server's own list is checked too, so the delete reached the server and did not only
		// remove the row.
		assertTrue(!host.api.call("ann@example.com", "getSenderInfo").contains("old@example.com"));

		senders.finish();
		// Delivering a result to the account page, as the finished screen would, lets it refresh.
		// It must then show the remaining sender.
		shadowOf(main).receiveResult(opened, android.app.Activity.RESULT_CANCELED, null);
		Host.waitFor(() -> ((TextView) page.findViewById(R.id.senderemail)).getText().toString().equals("new@example.com"));
	}

	@Test
	public void openedWithoutExtrasTheScreenCloses() {
		Intent bare = new Intent(main, SenderNames.class);
		// create alone is enough, because the screen is already finishing after onCreate when the
		// account extra is missing.
		assertTrue(Robolectric.buildActivity(SenderNames.class, bare).create().get().isFinishing());
	}

	@Test
	public void theEmptyRowOfAnAccountWithoutSendersPicksNoCachedOne() throws Exception {
		// The first opening caches the one sender. The server then loses it, so the second opening
		// shows an empty list in place of that cached row.
		openSenders("campaign");
		Host.waitFor(() -> row("old@example.com") != null);
		senders.finish();
		host.api.call("ann@example.com", "delSender", "sender_email", "old@example.com");
		openSenders("campaign");
		// For the account without senders the list switches to an ArrayAdapter. Its first row is
		// the one tapped next.
		Host.waitFor(() -> rows.getAdapter() instanceof ArrayAdapter);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Tapping the empty row must leave the screen open.
		assertFalse(senders.isFinishing());
	}

	@Test
	public void aSelectionOfCachedRowsEndsWhenTheServersListArrives() throws Exception {
		host.api.addSender("ann@example.com", "Ann Two", "two@example.com", true);
		// The first opening caches two senders. A third one is then added only on the server.
		openSenders(null);
		Host.waitFor(() -> row("two@example.com") != null && row("old@example.com") != null);
		senders.finish();
		host.api.addSender("ann@example.com", "Ann Web", "web@example.com", true);
		// With requests held, the second opening shows just the cached rows, and one of them is
		// selected.
		hold();
		openSenders(null);
		select("old@example.com");
		// Releasing lets the server's list arrive. The selection mode and the list of rows marked
		// for removal must then both be empty.
		release();
		Host.waitFor(() -> row("web@example.com") != null);
		assertNull(senders.amode);
		assertTrue(senders.removelist.isEmpty());
	}

	@Test
	public void aRowTappedWhileTheDeleteRunsIsNotDeleted() throws Exception {
		host.api.addSender("ann@example.com", "Ann Two", "two@example.com", true);
		openSenders(null);
		Host.waitFor(() -> row("two@example.com") != null && row("old@example.com") != null);
		select("old@example.com");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		senders.findViewById(R.id.trash).performClick();
		// Requests are held only after the trash has opened its confirmation. The delete started
		// by confirming therefore stays pending while the other row is tapped.
		hold();
		next(shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		tap("two@example.com");
		release();
		Host.waitFor(() -> row("old@example.com") == null);
		// The tapped row must not have joined the pending delete, so it is still on the server.
		assertTrue(host.api.call("ann@example.com", "getSenderInfo").contains("two@example.com"));
	}
}
