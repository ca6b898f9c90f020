/*
 * Tests the flow from a template preview to a sent campaign on the replacement server. start seeds
 * a book of two addresses and two senders, one active and one not, then signs in. openNext records
 * the starting intent in started, so that closed can hand a result back to the parent as Android
 * delivers a finished child's result; dialogAfter polls until a different AlertDialog is the
 * latest. The tests cover the preview, picking book, sender, time and subject, the cost and
 * confirmation dialogs, refusals for missing data or credit, double taps, and a send time
 * remembered between openings.
 */
package com.brivotix.brivotix;

import static com.brivotix.brivotix.Campaigns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

import Fragments.HistoryFragment;
import replacement.ApiServer;
import replacement.Host;

/** A template's preview, and sending a campaign from it: book, sender, time, subject, cost, send. */
@RunWith(RobolectricTestRunner.class)
public class SendCampaignTest {

	Host host;
	ApiServer.Account ann;
	MainActivity main;
	String book;

	@Before
	public void start() throws Exception {
		host = new Host();
		ann = host.api.addAccount("ann@example.com", "secret", "Ann");
		book = new org.json.JSONObject(host.api.call("ann@example.com", "addAddressbook", "name", "Friends"))
				.getJSONObject("result").getString("addressbook_id");
		host.api.call("ann@example.com", "addAddresses", "id_list[0]", book, "email[0]", "bob@example.com", "email[1]", "eve@example.com");
		// The last argument marks the sender active or not; the tests expect only the active one
		// to be choosable.
		host.api.addSender("ann@example.com", "Ann Shop", "shop@example.com", true);
		host.api.addSender("ann@example.com", "Ann New", "new@example.com", false);
		main = host.signIn("ann@example.com", "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the app started, opened, with the intent that started it. */
	Intent started;

	<T extends Activity> T openNext() throws Exception {
		started = host.nextStarted();
		return host.open(started);
	}

	/** The child screen closed itself; its parent gets the result as Android would deliver it. */
	void closed(Activity child, Activity parent, Intent opened) {
		assertTrue(child.isFinishing());
		// The parent always gets RESULT_CANCELED with null data, whatever the child chose; idle
		// then runs what the parent does in response.
		shadowOf(parent).receiveResult(opened, Activity.RESULT_CANCELED, null);
		idle();
	}

	/** The dialog the app shows next after the one given. */
	static AlertDialog dialogAfter(AlertDialog shown) throws Exception {
		// Compares by identity, so the wait ends only once a dialog other than the one given is
		// the latest. If none was shown yet, shown is null and any dialog ends it.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A tap on Send, and the dialog it brings. */
	static AlertDialog tapSend(SendCampaign send) throws Exception {
		// Captured before the tap, so a dialog left over from earlier steps is not taken as
		// Send's.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		send.findViewById(R.id.sendbuttonrow).performClick();
		return dialogAfter(shown);
	}

	/** Templates, a tap on the third card, its preview. */
	Template openTemplate() throws Exception {
		SendScreens.tapDrawerRow(main, 3);
		View page = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
		GridView grid = (GridView) page.findViewById(R.id.listView);
		// Waits for the cards, scrolls position 2 into view, and waits until it is laid out. Its
		// child index then counts from the first visible position.
		Host.waitFor(() -> grid.getChildCount() > 1);
		grid.setSelection(2);
		Host.waitFor(() -> grid.getLastVisiblePosition() == 2);
		grid.getChildAt(2 - grid.getFirstVisiblePosition()).findViewById(R.id.fr).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return openNext();
	}

	@Test
	public void aTemplateShowsItsPreviewAndStartsACampaign() throws Exception {
		Template preview = openTemplate();
		assertEquals("Sale", preview.getSupportActionBar().getTitle());
		ImageView image = (ImageView) preview.findViewById(R.id.timage);
		Host.waitFor(() -> image.getDrawable() != null);
		// Compares the ARGB value of one pixel of the loaded image.
		assertEquals(0xFFFF9800, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
		assertTrue(!((android.support.v4.widget.SwipeRefreshLayout) preview.findViewById(R.id.swipe_container)).isRefreshing());

		preview.findViewById(R.id.allow_fab).performClick();
		SendCampaign send = openNext();
		assertEquals("Sale", text(send, R.id.templatenamelbl));
		Host.waitFor(() -> text(send, R.id.sendernamelbl).equals("Ann Shop"));
		assertEquals("shop@example.com", text(send, R.id.senderemaillbl));
	}

	@Test
	public void aCampaignGoesToTheBooksActiveAddressesAtTheChosenTimeAndShowsInTheList() throws Exception {
		Template preview = openTemplate();
		Intent toPreview = started;
		preview.findViewById(R.id.allow_fab).performClick();
		SendCampaign send = openNext();
		Intent toSend = started;
		Host.waitFor(() -> text(send, R.id.sendernamelbl).equals("Ann Shop"));

		send.findViewById(R.id.choseabrow).performClick();
		ChooseAB books = openNext();
		ListView list = (ListView) books.findViewById(R.id.listView1);
		// The only book is Friends, so the list has one row.
		Host.waitFor(() -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		closed(books, send, started);
		assertEquals("Friends", text(send, R.id.abnamelbl));
		assertEquals("2", text(send, R.id.abcountlbl));

		send.findViewById(R.id.senderrow).performClick();
		SenderNames senders = openNext();
		ListView rows = (ListView) senders.findViewById(R.id.listView);
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		assertEquals(View.GONE, senders.findViewById(R.id.add_fab).getVisibility());
		// The senders' order is not fixed, so the inactive one is found by its email. Tapping it
		// must leave the screen open; tapping the active one closes it.
		int inactive = ((TextView) rows.getChildAt(0).findViewById(R.id.senderemail)).getText().toString().equals("new@example.com") ? 0 : 1;
		rows.performItemClick(rows.getChildAt(inactive), inactive, inactive);
		assertTrue(!senders.isFinishing());
		rows.performItemClick(rows.getChildAt(1 - inactive), 1 - inactive, 1 - inactive);
		closed(senders, send, started);
		assertEquals("shop@example.com", text(send, R.id.senderemaillbl));

		Calendar at = pickTomorrowAt(send, 10, 30);
		String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(at.getTime());
		// The English month name matches the label the app builds, such as "Send on <day month
		// year>, 10:30".
		String day = new java.text.SimpleDateFormat("dd MMMM yyyy", java.util.Locale.ENGLISH).format(at.getTime());
		assertEquals("Send on " + day + ", 10:30", text(send, R.id.senddatestr));

		send.findViewById(R.id.subjectrow).performClick();
		TextEditorActivity subject = openNext();
		((EditText) subject.findViewById(R.id.texteditor)).setText("  Our sale  ");
		subject.findViewById(R.id.donebtn).performClick();
		closed(subject, send, started);
		assertEquals("Our sale", text(send, R.id.subjectlbl));

		AlertDialog cost = tapSend(send);
		// Two addresses on a tariff with letters left cost 2 letters, both from the tariff.
		assertEquals("2 letters: 2 from the tariff", shadowOf(cost).getMessage().toString());
		cost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog done = dialogAfter(cost);
		assertEquals(send.getString(R.string.delivercreated2), shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Asked once whether to be told when it has gone out.
		AlertDialog notify = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(send.getString(R.string.askgettingnotifimessage), shadowOf(notify).getMessage().toString());
		notify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		closed(send, preview, toSend);
		closed(preview, main, toPreview);

		ApiServer.Delivery bob = host.api.delivery("ann@example.com", "105", "bob@example.com");
		// The delivery carries tomorrow's date with the picked time and seconds set to 00, and
		// status 0.
		assertEquals(tomorrow + " 10:30:00", bob.date);
		assertEquals(0, bob.status);
		HistoryFragment history = (HistoryFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
		GridView campaigns = (GridView) history.getView().findViewById(R.id.listView1);
		// The list's first row is its chart.
		Host.waitFor(() -> campaigns.getAdapter().getCount() == 2);
		int last = 1;
		// A null convertView gives a freshly bound row for position 1, the campaign.
		View row = campaigns.getAdapter().getView(last, null, campaigns);
		assertEquals("Based on template Sale", ((TextView) row.findViewById(R.id.taskname)).getText().toString());
		assertEquals("Friends", ((TextView) row.findViewById(R.id.bookname)).getText().toString());
	}

	/** Picks the book at that row on ChooseAB; gives the ChooseAB screen. */
	ChooseAB pickBook(SendCampaign send, int position) throws Exception {
		send.findViewById(R.id.choseabrow).performClick();
		ChooseAB books = openNext();
		ListView list = (ListView) books.findViewById(R.id.listView1);
		Host.waitFor(() -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, position);
		return books;
	}

	@Test
	public void aMissingFieldAnEmptyBookOrTooLittleCreditStopTheSending() throws Exception {
		// Books come newest first: "Nobody" (empty), "Blocked" (its only address blacklisted), "Friends".
		String blocked = new org.json.JSONObject(host.api.call("ann@example.com", "addAddressbook", "name", "Blocked"))
				.getJSONObject("result").getString("addressbook_id");
		// The Blocked book's only address is then blacklisted, so the book has no address a letter
		// can go to; Nobody has none at all.
		host.api.call("ann@example.com", "addAddresses", "id_list[0]", blocked, "email[0]", "spam@example.com");
		host.api.call("ann@example.com", "addBlackList", "email", "spam@example.com");
		host.api.call("ann@example.com", "addAddressbook", "name", "Nobody");
		Template preview = openTemplate();
		preview.findViewById(R.id.allow_fab).performClick();
		SendCampaign send = openNext();
		Host.waitFor(() -> text(send, R.id.sendernamelbl).equals("Ann Shop"));
		send.findViewById(R.id.subjectrow).performClick();
		TextEditorActivity subject = openNext();
		((EditText) subject.findViewById(R.id.texteditor)).setText("Hello");
		subject.findViewById(R.id.donebtn).performClick();
		closed(subject, send, started);

		// No book yet: Send does nothing.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		send.findViewById(R.id.sendbuttonrow).performClick();
		Host.waitFor(() -> false, 300);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);

		ChooseAB books = pickBook(send, 0);
		// The empty book is refused in the chooser with a toast, and the chooser stays open, so
		// the test finishes it itself.
		assertEquals(send.getString(R.string.norealrecipiants), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(!books.isFinishing());
		books.finish();
		// The chooser accepts the blacklisted book, but Send then refuses it with the same message
		// in a dialog.
		books = pickBook(send, 1);
		closed(books, send, started);
		assertEquals(send.getString(R.string.norealrecipiants), shadowOf(tapSend(send)).getMessage().toString());

		// With Friends' two addresses, 1 letter left and a zero balance, Send must show
		// not_enough_money. getCampaigns is then expected to return exactly the error object
		// asserted.
		ann.lettersLeft = 1;
		ann.balance = 0;
		closed(pickBook(send, 2), send, started);
		AlertDialog poor = tapSend(send);
		assertEquals(send.getString(R.string.not_enough_money), shadowOf(poor).getTitle().toString());
		assertEquals("{\"error\":\"602\"}", host.api.call("ann@example.com", "getCampaigns"));
	}

	@Test
	public void twoQuickTapsOnSendMakeOneCampaign() throws Exception {
		// The tariff is changed, then the user signs in again so the app reads it.
		ann.tariffName = "Free";
		main = host.signIn("ann@example.com", "secret");
		Template preview = openTemplate();
		preview.findViewById(R.id.allow_fab).performClick();
		SendCampaign send = openNext();
		Host.waitFor(() -> text(send, R.id.sendernamelbl).equals("Ann Shop"));
		closed(pickBook(send, 0), send, started);
		send.findViewById(R.id.subjectrow).performClick();
		TextEditorActivity subject = openNext();
		((EditText) subject.findViewById(R.id.texteditor)).setText("Hello");
		subject.findViewById(R.id.donebtn).performClick();
		closed(subject, send, started);

		// This tap and the one inside tapSend come before any dialog, making two quick taps.
		send.findViewById(R.id.sendbuttonrow).performClick();
		AlertDialog cost = tapSend(send);
		// Lets pending work finish, so a second cost request would be counted before the check.
		Host.settle();
		assertEquals(1, host.api.asked("getCampaignCost"));
		cost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogAfter(cost);
		// Confirming must create exactly one campaign despite the double tap.
		assertEquals(1, host.api.asked("createCampaign"));
	}

	DataPickerActivity pickTime(SendCampaign send) throws Exception {
		send.findViewById(R.id.timesendrow).performClick();
		return openNext();
	}

	/** Picks tomorrow at the hour and minute in the send screen's time picker; gives that day. */
	Calendar pickTomorrowAt(SendCampaign send, int hour, int minute) throws Exception {
		DataPickerActivity when = pickTime(send);
		Calendar at = Calendar.getInstance();
		// Adding a day rolls over month and year ends; Calendar.MONTH is zero-based, as
		// DatePicker.updateDate expects, so it passes unchanged.
		at.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) when.findViewById(R.id.datePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		((TimePicker) when.findViewById(R.id.timePicker)).setHour(hour);
		((TimePicker) when.findViewById(R.id.timePicker)).setMinute(minute);
		when.findViewById(R.id.savebtn).performClick();
		closed(when, send, started);
		return at;
	}

	@Test
	public void aTimePickedEarlierShowsWhenTheSendScreenOpensAgainUntilNowIsChosen() throws Exception {
		Template preview = openTemplate();
		preview.findViewById(R.id.allow_fab).performClick();
		SendCampaign send = openNext();
		pickTomorrowAt(send, 23, 59);
		String later = text(send, R.id.senddatestr);
		// The label must end with the picked time, here ", 23:59".
		assertTrue(later, later.endsWith(", 23:59"));
		// Closed with its X before anything else was filled in: nothing to ask.
		shadowOf(send).clickMenuItem(android.R.id.home);
		assertTrue(send.isFinishing());

		preview.findViewById(R.id.allow_fab).performClick();
		SendCampaign again = openNext();
		// The new send screen shows the time picked on the screen that was closed.
		assertEquals(later, text(again, R.id.senddatestr));
		DataPickerActivity when = pickTime(again);
		// Choosing now replaces the remembered time, and the label switches to the instantly text.
		when.findViewById(R.id.nowbtn).performClick();
		closed(when, again, started);
		assertEquals(again.getString(R.string.instantly), text(again, R.id.senddatestr));
	}
}
