/*
 * Exercises Utils against the settings file and private files the activities use. It covers email
 * checks, MD5 text, float rounding, list cleanup, the object cache, clearing temporary settings,
 * per-email notification status and the rating rule.
 */
package Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	Context context;
	SharedPreferences settings;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Same file name the activities use, so values written here are the ones Utils reads.
		settings = context.getSharedPreferences("Sendpulsesettings", Context.MODE_PRIVATE);
	}

	@Test
	public void isValidEmail() {
		assertTrue(Utils.isValidEmail("user@example.com"));
		assertFalse(Utils.isValidEmail("user@"));
		assertFalse(Utils.isValidEmail("user example.com"));
		assertFalse(Utils.isValidEmail(""));
		// Null is accepted and reported as invalid instead of throwing.
		assertFalse(Utils.isValidEmail(null));
	}

	@Test
	public void md5IsLowerCaseHexOfUtf8Bytes() throws Exception {
		// Both results are compared as 32-character lowercase hex strings.
		assertEquals("5f933566e6a228758725650790720349", Utils.MD5("password"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.MD5(""));
	}

	@Test
	public void roundsHalfUpAndLeavesNanAndInfinity() {
		// Example: 100/3 = 33.333… rounds to 33.33, and 2.345 rounds half up to 2.35. 0*100/0 is
		// NaN and 5*100/0 is positive infinity, and both come back unchanged.
		assertEquals(33.33f, Utils.roundFloattodecimap(100f / 3f, 2), 0f);
		assertEquals(2.35f, Utils.roundFloattodecimap(2.345f, 2), 0f);
		assertEquals(40.0f, Utils.roundFloattodecimap(40f, 2), 0f);
		assertTrue(Float.isNaN(Utils.roundFloattodecimap(0f * 100 / 0f, 2)));
		assertEquals(Float.POSITIVE_INFINITY, Utils.roundFloattodecimap(5f * 100 / 0f, 2), 0f);
	}

	@Test
	public void removesEmptyItems() {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("", "a@b.c", " ", "d@e.f"));
		// A string of only spaces counts as empty too, and the remaining items keep their order.
		assertEquals(Arrays.asList("a@b.c", "d@e.f"), Utils.removeemptyimtes(list));
	}

	@Test
	public void cacheRoundTripAndMissingKey() throws Exception {
		ArrayList<Map> list = new ArrayList<Map>();
		Map<String, String> item = new HashMap<String, String>();
		item.put("name", "Book");
		list.add(item);
		Utils.writeObject(context, "addressbooksList", list);
		// The list read back equals the one written, compared by its maps' contents.
		assertEquals(list, Utils.readObject(context, "addressbooksList"));

		try {
			// A name never written throws IOException instead of returning null.
			Utils.readObject(context, "neverWritten");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void clearCachesDeletesTheCachedLists() throws Exception {
		Utils.writeObject(context, "templatesList", new ArrayList<Map>());
		Utils.writeObject(context, "historydata", new ArrayList<Map>());
		// Both named caches are deleted from the app's private files.
		Utils.clearCaches(context);
		assertFalse(context.getFileStreamPath("templatesList").exists());
		assertFalse(context.getFileStreamPath("historydata").exists());
	}

	@Test
	public void clearTmpDataDropsTheFlagsAndKeepsTheRest() {
		settings.edit().putString("curr_page", "3").putString("abchanged", "1")
				.putString("mEmail", "me@gmail.com").commit();
		Utils.clearTmpData(context);
		// curr_page and abchanged read as empty afterwards, while the saved email stays.
		assertEquals("", settings.getString("curr_page", ""));
		assertEquals("", settings.getString("abchanged", ""));
		assertEquals("me@gmail.com", settings.getString("mEmail", ""));
	}

	@Test
	public void clearSendingTmpDataForgetsTheDraftAndDate() {
		settings.edit().putString("choosedabid", "12").putString("smstext", "Hi")
				.putLong("sendeddate", 4102444800000L).commit();
		Utils.clearSendingTmpData(context);
		assertEquals("", settings.getString("choosedabid", ""));
		assertEquals("", settings.getString("smstext", ""));
		// The default of -1 shows that 0 was actually stored, not merely absent.
		assertEquals(0L, settings.getLong("sendeddate", -1));
	}

	@Test
	public void notificationStatusIsEmptyUntilSetAndKeptPerEmail() {
		// An unset status reads as an empty string, and each email keeps its own value.
		assertEquals("", Utils.getuserNotifistatus(context, "a@example.com"));
		Utils.setUserNotifistatus(context, "1", "a@example.com");
		Utils.setUserNotifistatus(context, "0", "b@example.com");
		assertEquals("1", Utils.getuserNotifistatus(context, "a@example.com"));
		assertEquals("0", Utils.getuserNotifistatus(context, "b@example.com"));
	}

	@Test
	public void appIsRatedWhenRatedOrPostponedToday() {
		assertFalse(Utils.isAppRated(context));
		settings.edit().putString("rated", "1").commit();
		// rated "1" counts as rated on any day.
		assertTrue(Utils.isAppRated(context));

		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		settings.edit().putString("rated", "0").putString("rateday", today).commit();
		// rated "0" still counts as rated while rateday equals today's yyyy-MM-dd date, and stops
		// counting for any other day.
		assertTrue(Utils.isAppRated(context));
		settings.edit().putString("rateday", "2015-01-01").commit();
		assertFalse(Utils.isAppRated(context));
	}
}
