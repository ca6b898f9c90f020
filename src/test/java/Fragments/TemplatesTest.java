/*
 * Exercises the templates section under Robolectric against a local test server. Setup adds twelve
 * templates and signs in. openTemplates reaches the section through the drawer and keeps its grid
 * in a field that name reads from. The main test is one chain in which each step starts from the
 * grid the previous step left. The other two tests check paging at the end of a search and a
 * template whose name begins with Null.
 */
package Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.SendScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import replacement.Host;

/** The templates section: pages of twelve with their previews, search, refresh, and the cache. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	Host host;
	MainActivity main;
	GridView grid;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.api.addAccount("ann@example.com", "secret", "Ann");
		// Letters 4 to 15 make twelve templates. Index 14 being Letter 15 shows that three
		// templates the server already holds come ahead of them, for 15 in all.
		for (int i = 4; i <= 15; i++) {
			host.api.addTemplate("Letter " + i, "<p>Letter " + i + "</p>", "808080");
		}
		main = host.signIn("ann@example.com", "secret");
	}

	@After
	public void stop() {
		host.stop();
	}

	TemplatesFragmet openTemplates() throws Exception {
		// Drawer row 3 opens the templates, and the fragment is read straight after the tap.
		SendScreens.tapDrawerRow(main, 3);
		TemplatesFragmet page = (TemplatesFragmet) main.getFragmentManager().findFragmentById(R.id.content_frame);
		// Kept in a field so that name and the test body read the same view, even after the
		// section is reopened.
		grid = (GridView) page.getView().findViewById(R.id.listView);
		return page;
	}

	String name(int position) {
		return ((java.util.Map<?, ?>) grid.getAdapter().getItem(position)).get("template_name").toString();
	}

	@Test
	public void twelveAPageWithPreviewsMoreOnScrollSearchRefreshAndTheCacheOffline() throws Exception {
		TemplatesFragmet page = openTemplates();
		Host.waitFor(() -> grid.getAdapter().getCount() == 12);
		// Child 0 is the first card on screen, which requires the grid to be laid out.
		View card = grid.getChildAt(0);
		assertEquals("Welcome", ((TextView) card.findViewById(R.id.templatename)).getText().toString());
		ImageView preview = (ImageView) card.findViewById(R.id.timage);
		// The preview bitmap arrives after the list, so it is waited for before its pixel is
		// compared with the expected colour.
		Host.waitFor(() -> preview.getDrawable() != null);
		assertEquals(0xFF4CAF50, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(5, 5));

		grid.setSelection(11);
		// Selecting the last loaded item requests the next page: 12 + 3 = 15.
		Host.waitFor(() -> grid.getAdapter().getCount() == 15);
		assertEquals("Letter 15", name(14));

		grid.setSelection(0);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_container);
		// The pull is only made once the grid really shows its top.
		Host.waitFor(() -> grid.getFirstVisiblePosition() == 0);
		SendScreens.pullDown(swipe);
		assertTrue(swipe.isRefreshing());
		// The layout calls its listener once the spinner's animation, which Robolectric does not run, ends.
		page.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// A refresh reloads only the first page, so the count drops from 15 back to 12.
		Host.waitFor(() -> grid.getAdapter().getCount() == 12);

		MenuItem search = ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search);
		MenuItemCompat.expandActionView(search);
		SearchView box = (SearchView) MenuItemCompat.getActionView(search);
		// The query is in upper case with a trailing space yet matches only Sale, so the search
		// ignores case and the space.
		box.setQuery("SALE ", true);
		Host.waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Sale", name(0));
		box.setQuery("nothing like it", true);
		TextView empty = (TextView) page.getView().findViewById(R.id.notemplatesslbl);
		// isShown requires the label and every parent to be visible, not just the label.
		Host.waitFor(() -> empty.isShown());
		assertEquals(main.getString(R.string.searchresultno), empty.getText().toString());
		MenuItemCompat.collapseActionView(search);
		Host.waitFor(() -> grid.getAdapter().getCount() == 12);

		ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setActiveNetworkInfo(null);
		// Both the network and the server are taken away, so the reopened grid can only come from
		// the cache.
		host.stop();
		// Drawer row 1 leaves the section, so openTemplates gets a new fragment.
		SendScreens.tapDrawerRow(main, 1);
		openTemplates();
		Host.waitFor(() -> grid.getAdapter().getCount() == 12);
		// The cache holds the first page, whose twelfth item is Letter 12, and the toast reports
		// that there is no connection.
		assertEquals("Letter 12", name(11));
		assertEquals(main.getString(R.string.nointernetconnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingOnAtTheEndOfASearchAddsItsNextPageOnce() throws Exception {
		// With a sixteenth template, "letter" matches Newsletter and Letters 4 to 16, 14 in all,
		// so a first page of 12 leaves 2.
		host.api.addTemplate("Letter 16", "<p>Letter 16</p>", "808080");
		openTemplates();
		Host.waitFor(() -> grid.getAdapter().getCount() == 12);
		MenuItem search = ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search);
		MenuItemCompat.expandActionView(search);
		((SearchView) MenuItemCompat.getActionView(search)).setQuery("letter", true);
		Host.waitFor(() -> grid.getAdapter().getCount() == 12 && name(0).equals("Newsletter"));
		// Both scrolls to the end are made while the test holds the monitor of host.api. A count
		// of 14 afterwards means the next page was added once, not twice for 16.
		synchronized (host.api) {
			grid.setSelection(11);
			shadowOf(Looper.getMainLooper()).idle();
			grid.setSelection(11);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Host.settle();
		assertEquals(14, grid.getAdapter().getCount());
	}

	@Test
	public void aTemplateWithNullInItsTextIsShownLikeAnyOther() throws Exception {
		host.api.addTemplate("Nulla facilisi", "<p>Nulla facilisi</p>", "808080");
		openTemplates();
		Host.waitFor(() -> grid.getAdapter().getCount() == 12);
		MenuItem search = ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search);
		MenuItemCompat.expandActionView(search);
		((SearchView) MenuItemCompat.getActionView(search)).setQuery("nulla", true);
		// The item must still be a map with the full name, so a name starting with Null is kept
		// like any other.
		Host.waitFor(() -> grid.getAdapter().getCount() == 1 && grid.getAdapter().getItem(0) instanceof java.util.Map && name(0).equals("Nulla facilisi"));
	}
}
