/*
 * Drives the campaign history screen under Robolectric against a local test server. Each test
 * seeds data through Campaigns, signs in with Host, waits for the HistoryFragment to fill the
 * content frame, then reads the fragment's fields directly. The first test is one chain in which
 * each step starts from the list, search and chart state the previous step left. The second covers
 * an account with no campaigns.
 */
package Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.brivotix.brivotix.Campaigns;
import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.SendScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import replacement.Host;

/** The campaign list: cache and server, pages of 18, search, refresh, the period chart, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	/**
	 * Created fresh before each test and stopped after it, so no server state carries over between
	 * tests.
	 */
	Host host;
	Campaigns campaigns;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.api.addAccount("ann@example.com", "secret", "Ann");
		// Seeds books and campaigns for the account just added, so it must be created after
		// addAccount.
		campaigns = new Campaigns(host, "ann@example.com");
	}

	@After
	public void stop() {
		host.stop();
	}

	static HistoryFragment history(MainActivity main) throws Exception {
		// Signing in swaps the content frame asynchronously, so the fragment is polled for rather
		// than read at once.
		Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HistoryFragment);
		return (HistoryFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	static List<Entry> sent(HistoryFragment hf) {
		LineChart chart = (LineChart) hf.header.findViewById(R.id.chart1);
		// Returns null until the chart's load has finished. Data set 1 is the series the tests
		// read as sent counts.
		return chart.getData() == null ? null : chart.getData().getDataSets().get(1).getYVals();
	}

	static String name(HistoryFragment hf, int i) {
		return (String) ((Map) hf.historydata.get(i)).get("name");
	}

	@Test
	public void theListPagesSearchesRefreshesAndChartsTheSending() throws Exception {
		String book = campaigns.book("Friends", "a@x.com", "b@x.com");
		for (int i = 1; i <= 20; i++) {
			campaigns.send(book, "Campaign " + i, "");
		}
		MainActivity main = host.signIn("ann@example.com", "secret");
		HistoryFragment hf = history(main);
		// There are 20 campaigns but the first page holds 18, so both the list and the chart must
		// be filled before either is read. Newest first puts Campaign 20 at index 0.
		Host.waitFor(() -> hf.historydata.size() == 18 && sent(hf) != null && sent(hf).size() > 0);
		assertEquals("Campaign 20", name(hf, 0));
		// The chart's last point is today's: 20 campaigns to 2 addresses.
		assertEquals(40f, sent(hf).get(sent(hf).size() - 1).getVal(), 0f);
		assertEquals(View.VISIBLE, hf.header.getVisibility());

		// More on scroll to the bottom.
		hf.lv.setSelection(hf.lv.getAdapter().getCount() - 1);
		// The second page holds the remaining 2, which makes 20 with Campaign 1 last.
		Host.waitFor(() -> hf.historydata.size() == 20);
		assertEquals("Campaign 1", name(hf, 19));
		// Past the last page the app asks no more while the list rests.
		Host.settle();
		int asked = host.api.asked("getCampaigns");
		// Lets time pass with a condition that never holds, so any further getCampaigns call would
		// raise the count taken just before.
		Host.waitFor(() -> false, 300);
		assertEquals(asked, host.api.asked("getCampaigns"));

		MenuItemCompat.expandActionView(hf.searchItem);
		hf.searchView.setQuery("campaign 1", true);
		// The match ignores case: Campaign 1 and Campaigns 10 to 19 make 11.
		Host.waitFor(() -> hf.historydata.size() == 11);
		hf.searchView.setQuery("zzz", true);
		// With no match, the empty block shows the search text, not the no-campaigns text checked
		// in the other test.
		Host.waitFor(() -> hf.emptyblock.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.searchresultno), hf.nocampaignslbl.getText().toString());
		MenuItemCompat.collapseActionView(hf.searchItem);
		// Collapsing the search brings back the unfiltered first page of 18.
		Host.waitFor(() -> hf.historydata.size() == 18);

		campaigns.send(book, "Campaign 21", "");
		// A pull while the chart still loads is dropped, as the app does.
		Host.waitFor(() -> !hf.running);
		hf.lv.setSelection(0);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) hf.getView().findViewById(R.id.swipe_container);
		SendScreens.pullDown(swipe);
		assertTrue(swipe.isRefreshing());
		// The layout calls its listener once the spinner's animation, which Robolectric does not run, ends.
		hf.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// The refresh asks the server again, so the campaign sent after the list loaded moves to
		// index 0.
		Host.waitFor(() -> name(hf, 0).equals("Campaign 21"));

		// Opened offline, the list comes from the cache; online again, Check brings the server's.
		campaigns.send(book, "Campaign 22", "");
		// Campaign 22 is sent before going offline, so only a server load can show it; the cache
		// still starts at Campaign 21.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		main.showFragment(0, true);
		HistoryFragment again = history(main);
		Host.waitFor(() -> again.historydata != null && again.historydata.size() == 18);
		assertEquals("Campaign 21", name(again, 0));
		// Opening offline raises the no-network dialog while the cached list is shown.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.noaccesstonetwork), shadowOf(ask).getMessage().toString());
		// The network is restored before the positive button is clicked, so the check it starts
		// reaches the server.
		shadowOf(cm).setActiveNetworkInfo(online);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> name(again, 0).equals("Campaign 22"));
	}

	@Test
	public void withNoCampaignsTheEmptyStateLeadsToTheTemplates() throws Exception {
		MainActivity main = host.signIn("ann@example.com", "secret");
		HistoryFragment hf = history(main);
		// With nothing on the server, the create button appearing signals that loading has ended
		// and the empty state is up.
		Host.waitFor(() -> hf.createsending.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, hf.emptyblock.getVisibility());
		assertEquals(main.getString(R.string.nocreatedmailings), hf.nocampaignslbl.getText().toString());
		hf.createsending.performClick();
		// The tap switches sections through a fragment transaction, so the main looper is idled
		// before the frame is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TemplatesFragmet);
	}
}
