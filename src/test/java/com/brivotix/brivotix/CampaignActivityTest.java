/*
 * Robolectric tests of CampaignActivity against the replacement ApiServer held by Host: each test
 * sends campaigns through Campaigns, edits deliveries on the server, opens a campaign from the
 * list and checks its views. start gives every test an account and a three-address book, and stop
 * shuts the host down. The helper tab finds a fragment by type, shown reads back what a WebView
 * was loaded with, and recipients and chooseStatus drive the recipients tab. Two tests act on the
 * UI while holding the host.api lock, then let everything finish with Host.settle.
 */
package com.brivotix.brivotix;

import static com.brivotix.brivotix.Campaigns.idle;
import static com.brivotix.brivotix.Campaigns.row;
import static com.brivotix.brivotix.Campaigns.tap;
import static com.brivotix.brivotix.Campaigns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.github.mikephil.charting.charts.PieChart;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import Fragments.CampaignRecipiantsListFragment;
import Fragments.CampaignReviewListFragment;
import Fragments.CampaignStatFragment;
import replacement.ApiServer;
import replacement.Host;

/** The campaign screen: header, tabs, preview, share, review and cancel, statistics, recipients. */
@RunWith(RobolectricTestRunner.class)
public class CampaignActivityTest {

	/**
	 * Recreated in start for every test and stopped in stop.
	 */
	Host host;
	Campaigns campaigns;
	/**
	 * Whatever campaigns.book returns for the Friends book of three addresses; passed back to
	 * campaigns.send.
	 */
	String book;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.api.addAccount("ann@example.com", "secret", "Ann");
		campaigns = new Campaigns(host, "ann@example.com");
		book = campaigns.book("Friends", "a@x.com", "b@x.com", "c@x.com");
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Scans the support fragment manager, so a pager tab is found only once its fragment is added;
	 * fails the test with AssertionError when none matches.
	 */
	static <T> T tab(CampaignActivity ca, Class<T> type) {
		for (android.support.v4.app.Fragment f : ca.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	/** The page a web view shows for the data it was given, read as a data: URL is. */
	static String shown(WebView view) throws Exception {
		ShadowWebView.LoadData d = shadowOf(view).getLastLoadData();
		// Base64 data is decoded as UTF-8; otherwise it is cut at the first '#' and
		// percent-decoded, as a browser reads a data: URL. So a '#' or '%' in the body that was
		// not encoded would change what this returns.
		return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), "UTF-8") : Uri.decode(d.data.split("#")[0]);
	}

	@Test
	public void theCampaignShowsItsBodyTabsPreviewAndArchiveLink() throws Exception {
		// The empty third argument sends at once; aPlannedCampaignIsReviewedAndCancelled passes a
		// UTC time there instead.
		campaigns.send(book, "Spring", "");
		CampaignActivity ca = host.open(campaigns.openFromList(0));
		assertEquals("Spring", ca.getSupportActionBar().getTitle());
		WebView header = (WebView) ca.findViewById(R.id.webView);
		assertTrue(shown(header).contains("Hello from Spring"));
		ViewPager pager = (ViewPager) ca.findViewById(R.id.pager);
		// A sent campaign has three tabs, statistics second; a planned one has two.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(ca.getString(R.string.statistic), pager.getAdapter().getPageTitle(1));

		// The share item's provider keeps its intent in the (hidden) model of its share history.
		Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
		Method intent = model.getDeclaredMethod("getIntent");
		get.setAccessible(true);
		intent.setAccessible(true);
		// get is static, hence the null receiver; it returns the model for the default history
		// file, and getIntent gives the intent it holds.
		Intent share = (Intent) intent.invoke(get.invoke(null, ca, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		assertEquals("Spring", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://archive.brivotix.com/"));

		// The row under the header opens CampaignWebReview; openNext picks up that started
		// activity.
		ca.findViewById(R.id.underwebViewrow).performClick();
		CampaignWebReview preview = host.openNext();
		assertEquals("Subject of Spring", preview.getSupportActionBar().getTitle());
		WebView full = (WebView) preview.findViewById(R.id.webView);
		assertTrue(shown(full).contains("Hello from Spring"));
	}

	@Test
	public void aBodyWithPercentAndHashShowsWhole() throws Exception {
		campaigns.send(book, "Sale 50% #1", "");
		CampaignActivity ca = host.open(campaigns.openFromList(0));
		// Exact equality: with "Sale 50% #1" an unencoded '#' would cut the page in shown and an
		// unencoded '%' would break the decoding.
		assertEquals("<p>Hello from Sale 50% #1</p>", shown((WebView) ca.findViewById(R.id.webView)));
		ca.findViewById(R.id.underwebViewrow).performClick();
		CampaignWebReview preview = host.openNext();
		assertEquals("<p>Hello from Sale 50% #1</p>", shown((WebView) preview.findViewById(R.id.webView)));
	}

	@Test
	public void theStatisticsShowTotalsCountriesLinksAndErrorsAndOpenTheirRecipients() throws Exception {
		String id = campaigns.send(book, "Spring", "");
		ApiServer.Delivery a = host.api.delivery("ann@example.com", id, "a@x.com");
		a.openDate = a.date;
		a.country = "UA";
		a.clicks.add("http://shop.example/a");
		host.api.delivery("ann@example.com", id, "b@x.com").status = 9;
		CampaignActivity ca = host.open(campaigns.openFromList(0));
		((ViewPager) ca.findViewById(R.id.pager)).setCurrentItem(1);
		CampaignStatFragment stats = tab(ca, CampaignStatFragment.class);
		View page = stats.getView();
		assertEquals("3", text(page, R.id.sendvalue));
		assertEquals("2", text(page, R.id.deliveredvalue));
		assertEquals("1", text(page, R.id.opensvalue));
		assertEquals("1", text(page, R.id.clicsvalue));
		assertEquals("1", text(page, R.id.errorsvalue));

		ListView list = (ListView) page.findViewById(R.id.listView);
		// Row 0 is a header, so a count of 2 means one country; the app shows code UA as
		// "Ukraine".
		Host.waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 1, R.id.title).equals("Ukraine"));
		assertEquals("1", row(list, 1, R.id.value));
		tap(list, 1);
		RecipiantsByFiltr byCountry = host.openNext();
		assertEquals("Ukraine", byCountry.getSupportActionBar().getTitle());
		ListView found = (ListView) byCountry.findViewById(R.id.listview);
		Host.waitFor(() -> found.getAdapter().getCount() == 2 && row(found, 1, R.id.email).equals("a@x.com"));

		// The tab buttons refill the same list, with links here and errors next, so each switch
		// waits again for the new rows.
		page.findViewById(R.id.stattab2).performClick();
		Host.waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 1, R.id.title).equals("http://shop.example/a"));

		page.findViewById(R.id.stattab3).performClick();
		Host.waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 1, R.id.title).equals(ca.getString(R.string.senders9)));
		// One slice of value 1 and one colour: the chart holds only the status present, the single
		// recipient with status 9.
		com.github.mikephil.charting.data.DataSet<?> slices = ((com.github.mikephil.charting.charts.PieChart) page.findViewById(R.id.chart)).getData().getDataSets().get(0);
		assertEquals(1f, slices.getYVals().get(0).getVal(), 0f);
		assertEquals(1, slices.getColors().size());
		tap(list, 1);
		RecipiantsByFiltr byError = host.openNext();
		assertEquals(ca.getString(R.string.senders9), byError.getSupportActionBar().getTitle());
		ListView failed = (ListView) byError.findViewById(R.id.listview);
		Host.waitFor(() -> failed.getAdapter().getCount() == 2 && row(failed, 1, R.id.email).equals("b@x.com"));
	}

	@Test
	public void countriesWithEqualCountsEachShowAndOpenTheirOwnRecipient() throws Exception {
		String id = campaigns.send(book, "Spring", "");
		// Maps each shown country name to the one address opened from it, to check that tapping a
		// country opens its own recipient.
		Map<String, String> opened = new HashMap<>();
		opened.put("Poland", "a@x.com");
		opened.put("France", "c@x.com");
		for (String[] o : new String[][] { { "a@x.com", "PL" }, { "c@x.com", "FR" } }) {
			ApiServer.Delivery d = host.api.delivery("ann@example.com", id, o[0]);
			d.openDate = d.date;
			d.country = o[1];
		}
		CampaignActivity ca = host.open(campaigns.openFromList(0));
		((ViewPager) ca.findViewById(R.id.pager)).setCurrentItem(1);
		ListView list = (ListView) tab(ca, CampaignStatFragment.class).getView().findViewById(R.id.listView);
		// Waits for row 2's title as well, so both countries are filled before comparing; the set
		// comparison does not depend on their order.
		Host.waitFor(() -> list.getAdapter().getCount() == 3 && !row(list, 2, R.id.title).isEmpty());
		assertEquals(opened.keySet(), new HashSet<>(Arrays.asList(row(list, 1, R.id.title), row(list, 2, R.id.title))));
		for (int i = 1; i <= 2; i++) {
			String country = row(list, i, R.id.title);
			// Both countries have one open each, the equal counts the test is about.
			assertEquals("1", row(list, i, R.id.value));
			tap(list, i);
			RecipiantsByFiltr byCountry = host.openNext();
			assertEquals(country, byCountry.getSupportActionBar().getTitle());
			ListView found = (ListView) byCountry.findViewById(R.id.listview);
			Host.waitFor(() -> found.getAdapter().getCount() == 2 && row(found, 1, R.id.email).equals(opened.get(country)));
			byCountry.finish();
		}
	}

	@Test
	public void theErrorRecipientsKeepTheirRowsWhenAPageFailsAndLoadEachPageOnce() throws Exception {
		String[] emails = new String[25];
		for (int i = 0; i < emails.length; i++) emails[i] = "r" + i + "@x.com";
		String id = campaigns.send(campaigns.book("Many", emails), "Spring", "");
		for (String e : emails) host.api.delivery("ann@example.com", id, e).status = 9;
		host.signIn("ann@example.com", "secret");
		Host.settle();
		HashMap<String, String> item = new HashMap<>();
		item.put("id", id);
		RecipiantsByFiltr byError = host.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RecipiantsByFiltr.class).putExtra("historyitem", item)
				.putExtra("recipiants_type", "errors").putExtra("recipiants_status", "9"));
		ListView rows = (ListView) byError.findViewById(R.id.listview);
		// 21 rows = a header plus a first page of 20 of the 25 failed recipients.
		Host.waitFor(() -> rows.getCount() == 21);
		// Points requests at a local port with no server, so the next page request fails and the
		// no-connection toast shows.
		Classes.Request.requesturlapiv3sendpulse = "http://127.0.0.1:1/";
		rows.setSelection(20);
		Host.waitFor(() -> byError.getString(R.string.nointernetconnection).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, rows.getCount());
		// Points requests back at the fake server before scrolling again.
		Classes.Request.requesturlapiv3sendpulse = host.api.base();
		// The list reports its scroll at the end several times before the next page is in.
		for (int i = 0; i < 2; i++) {
			// The same end-of-list position is reported twice, so a second report must not start
			// another request for the page already asked for.
			shadowOf(rows).getOnScrollListener().onScroll(rows, rows.getFirstVisiblePosition(), rows.getChildCount(), rows.getCount());
		}
		// 26 = header plus all 25; settling afterwards checks that no second copy of the last 5
		// arrives to make 31.
		Host.waitFor(() -> rows.getCount() == 26);
		Host.settle();
		assertEquals(26, rows.getCount());
	}

	@Test
	public void twoOpenCampaignsEachDrawTheirOwnStatisticsAndOneLeftMidRequestCloses() throws Exception {
		String id = campaigns.send(book, "Spring", "");
		host.api.delivery("ann@example.com", id, "b@x.com").status = 9;
		campaigns.send(book, "Summer", "");
		// Summer, sent later, is at list position 0, so Spring is at 1.
		CampaignActivity spring = host.open(campaigns.openFromList(1));
		((ViewPager) spring.findViewById(R.id.pager)).setCurrentItem(1);
		CampaignActivity summer = host.open(campaigns.openFromList(0));
		((ViewPager) summer.findViewById(R.id.pager)).setCurrentItem(1);
		View page = tab(spring, CampaignStatFragment.class).getView();
		page.findViewById(R.id.stattab3).performClick();
		PieChart chart = (PieChart) page.findViewById(R.id.chart);
		// Spring's error chart shows its one failed recipient even though Summer's screen was
		// opened after it.
		Host.waitFor(() -> chart.getData().getDataSets().get(0).getYVals().get(0).getVal() == 1f);

		// Left while its links and errors are still being asked for.
		ActivityController<CampaignActivity> left = Robolectric.buildActivity(CampaignActivity.class, campaigns.openFromList(0)).setup();
		((ViewPager) left.get().findViewById(R.id.pager)).setCurrentItem(1);
		// Lets the left screen's first requests finish before the lock is taken.
		Host.settle();
		View stats = tab(left.get(), CampaignStatFragment.class).getView();
		// Both tab clicks are made and the activity is destroyed while the test thread holds the
		// host.api lock; settle then lets the rest finish with the screen gone, and the test
		// passes if nothing throws.
		synchronized (host.api) {
			stats.findViewById(R.id.stattab2).performClick();
			stats.findViewById(R.id.stattab3).performClick();
			left.pause().stop().destroy();
		}
		Host.settle();
	}

	/** The recipients tab's list once its first page is in. */
	static ListView recipients(CampaignActivity ca, int rows) throws Exception {
		((ViewPager) ca.findViewById(R.id.pager)).setCurrentItem(2);
		// Waits for an adapter, rows + 1 entries (row 0 holds the record count and the status
		// choice) and a filled first email.
		ListView list = (ListView) tab(ca, CampaignRecipiantsListFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1 && !row(list, 1, R.id.email).isEmpty());
		return list;
	}

	static void chooseStatus(ListView list, int item) {
		// Each step starts and ends with the app's replies handled.
		Host.settle();
		// Row 0 opens the status dialog; item is a position in the dialog's list, and the test
		// below pairs position 4 with status 3.
		list.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		// Lets the dialog's click be handled on the main looper before the replies are settled.
		idle(100);
		Host.settle();
	}

	@Test
	public void theRecipientsGoByStatusAndASecondCampaignShowsItsOwn() throws Exception {
		String spring = campaigns.send(book, "Spring", "");
		host.api.delivery("ann@example.com", spring, "b@x.com").status = 9;
		campaigns.send(campaigns.book("Others", "d@x.com", "e@x.com"), "Summer", "");
		CampaignActivity first = host.open(campaigns.openFromList(1));
		// Friends has three recipients, so the header reads records: 3.
		ListView list = recipients(first, 3);
		assertEquals(first.getString(R.string.records) + ": 3", text(list.getChildAt(0), R.id.lefttext));
		// A row view that a delivered recipient (no status text) had shows the next one's status.
		View failedRow = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		// The row reused from a recipient with no status text must make the label visible again
		// and fill it with status 9's text.
		assertEquals(View.VISIBLE, failedRow.findViewById(R.id.statuslabl).getVisibility());
		assertEquals(first.getString(R.string.senders9), text(failedRow, R.id.statuslabl));

		chooseStatus(list, 9);
		Host.waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 1, R.id.email).equals("b@x.com"));
		// No recipient has status 3: the list says so and stops asking.
		chooseStatus(list, 4);
		// The empty state is a single row whose text1 holds emptydata, after the header.
		Host.waitFor(() -> row(list, 1, android.R.id.text1).equals(first.getString(R.string.emptydata)));
		first.finish();

		// Opened after the first screen finished: the list must hold only the two recipients of
		// Others, d then e, and nothing of Friends.
		CampaignActivity second = host.open(campaigns.openFromList(0));
		ListView other = recipients(second, 2);
		assertEquals("d@x.com", row(other, 1, R.id.email));
		assertEquals("e@x.com", row(other, 2, R.id.email));
	}

	@Test
	public void aStatusChosenWhileAPageLoadsShowsItsOwnRows() throws Exception {
		String spring = campaigns.send(book, "Spring", "");
		host.api.delivery("ann@example.com", spring, "b@x.com").status = 9;
		Intent opened = campaigns.openFromList(0);
		ListView list;
		synchronized (host.api) {
			CampaignActivity ca = host.open(opened);
			((ViewPager) ca.findViewById(R.id.pager)).setCurrentItem(2);
			idle(100);
			list = (ListView) tab(ca, CampaignRecipiantsListFragment.class).getView().findViewById(R.id.listView);
			list.getChildAt(0).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 9, 9);
		}
		Host.settle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b@x.com", row(list, 1, R.id.email));
	}

	@Test
	public void aChangedProfileReloadsTheRecipientsFromTheFirstPage() throws Exception {
		String[] emails = new String[21];
		for (int i = 0; i < emails.length; i++) emails[i] = "r" + i + "@x.com";
		campaigns.send(campaigns.book("Many", emails), "Spring", "");
		CampaignActivity ca = host.open(campaigns.openFromList(0));
		ListView list = recipients(ca, 20);
		// Scrolling to the end loads the 21st recipient: 1 header + 21 = 22 entries.
		list.setSelection(20);
		Host.waitFor(() -> list.getAdapter().getCount() == 22);
		// The settings flag and the onActivityResult call act as if a recipient's profile came
		// back changed.
		CampaignActivity.mSettings.edit().putString("recipiantchanged", "1").commit();
		tab(ca, CampaignRecipiantsListFragment.class).onActivityResult(100, Activity.RESULT_OK, null);
		Host.settle();
		HashSet<String> shown = new HashSet<>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) shown.add(row(list, i, R.id.email));
		assertEquals(list.getAdapter().getCount() - 1, shown.size());
		assertEquals("r0@x.com", row(list, 1, R.id.email));
	}

	@Test
	public void aPlannedCampaignIsReviewedAndCancelled() throws Exception {
		// Three days ahead, so the campaign is planned and not yet sent.
		Date when = new Date(System.currentTimeMillis() + 3 * 86400000L);
		// The server gets the time in UTC, while the review row shows it in the device's zone as
		// "yyyy-MM-dd, HH:mm".
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		campaigns.send(book, "Autumn", utc.format(when));
		Intent opened = campaigns.openFromList(0);
		CampaignActivity ca = host.open(opened);
		ViewPager pager = (ViewPager) ca.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(ca.getString(R.string.recipients), pager.getAdapter().getPageTitle(1));

		ListView review = (ListView) tab(ca, CampaignReviewListFragment.class).getView().findViewById(R.id.listView);
		View[] rows = new View[4];
		// Rows 1 to 3 are built straight from the adapter; index 0 is not used here.
		for (int i = 1; i < 4; i++) rows[i] = review.getAdapter().getView(i, null, review);
		assertEquals("Subject of Autumn", text(rows[1], R.id.contenttitle));
		assertEquals("Ann", text(rows[2], R.id.contenttitle));
		assertEquals("ann@example.com", text(rows[2], R.id.contentsubtitle));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd, HH:mm").format(when), text(rows[3], R.id.contenttitle));

		rows[3].findViewById(R.id.cancelbtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ca.getString(R.string.realyremuvemailing), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming finishes the campaign screen; the list screen then gets the cancelled result
		// as Android would deliver it.
		Host.waitFor(ca::isFinishing);
		shadowOf(campaigns.main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		Fragment hf = campaigns.main.getFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) hf.getView().findViewById(R.id.listView1);
		// Keeps idling 20 ms until the card at grid position numColumns (child index numColumns
		// minus the first visible position) shows status s5.
		Host.waitFor(() -> {
			idle(20);
			View card = grid.getChildAt(grid.getNumColumns() - grid.getFirstVisiblePosition());
			return card != null && text(card, R.id.statustext).equals(campaigns.main.getString(R.string.s5));
		});
	}
}
