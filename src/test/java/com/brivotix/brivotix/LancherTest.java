/*
 * Checks which screen the launcher starts for each state of the app's local data: nothing at all,
 * a database with no signed-in account, or a signed-in user. Each test uses its own Host and reads
 * the first started activity's intent.
 */
package com.brivotix.brivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Classes.db;
import Fragments.HistoryFragment;
import replacement.Host;

/** The start from Lancher: intro on a fresh install, else sign-in or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LancherTest {

	Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void aFreshInstallOpensTheIntro() throws Exception {
		host.launch();
		assertEquals(IntroActivity.class.getName(), host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void withNoActiveAccountTheLauncherOpensSignIn() throws Exception {
		// Only the app's database is opened, with no account signed in; that state must lead to
		// sign-in rather than the intro.
		new db(org.robolectric.RuntimeEnvironment.getApplication(), "Sendpulsedb.sqlite").openDataBase();
		host.launch();
		assertEquals(AuthActivity.class.getName(), host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aSignedInUserLandsOnTheCampaignList() throws Exception {
		host.signIn("demo@example.com", "demo1234");
		host.launch();
		MainActivity main = host.openNext();
		// The section fragment is not in place as soon as the activity opens, so the test polls
		// for it.
		Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) != null);
		Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof HistoryFragment);
	}
}
