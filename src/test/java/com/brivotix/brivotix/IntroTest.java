/*
 * Robolectric tests of the intro pager shown on a fresh install. start launches through Host and
 * opens the started IntroActivity. swipe fakes a finger drag with MotionEvents, and settle runs
 * the looper and the pager's scroller so getCurrentItem shows where the motion ended. The tests
 * check that pages advance on their own until touched, that downview hides on the last page, and
 * that the buttons start AuthActivity or a browser view intent.
 */
package com.brivotix.brivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import replacement.Host;

/** The intro on a fresh install: its pages, and the ways on to sign-in and registration. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	Host host;
	IntroActivity intro;
	ViewPager pager;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.launch();
		intro = host.openNext();
		pager = (ViewPager) intro.findViewById(R.id.pager);
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * A finger dragged across the pager, from right to left for the next page (or back), then the
	 * pager's scroll run to its end as the frames of a device would (Robolectric draws none).
	 */
	void swipe(boolean next) {
		// The drag starts at 0.9 of the width (or 0.1 going back), on a line halfway down the
		// pager, and each of 8 moves shifts by 0.1 of the width. That is 0.8 of the width in 80
		// ms, enough for the pager to change page.
		float w = pager.getWidth(), y = pager.getHeight() / 2, from = next ? 0.9f : 0.1f, step = next ? -0.1f : 0.1f;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (from + i * step), y, 0));
		}
		// The finger lifts where the last move ended, 90 ms after touching down, so the lift adds
		// no distance.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * (from + 8 * step), y, 0));
		settle();
	}

	void settle() {
		// Idling one second of clock time lets the scroller's animation time pass and runs posted
		// tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No frames are drawn, so computeScroll is called by hand. The first call takes the
		// scroller's end offset and marks it finished; the second sees it finished and completes
		// the scroll, which settles the current item.
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesMoveOnTheirOwnAndBySwipeAndTheLastOneLeadsToSignIn() throws Exception {
		assertEquals(0, pager.getCurrentItem());
		// Without a touch, ten seconds move the pager from page 0 to page 1 on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, pager.getCurrentItem());
		settle();

		swipe(true);
		// The swipe starts from page 1, where the pages advanced on their own, so it lands on 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.downview).getVisibility());
		swipe(true);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(View.GONE, intro.findViewById(R.id.downview).getVisibility());
		// A touch stops the pages moving on their own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(3, pager.getCurrentItem());

		pager.findViewById(R.id.enterbtn).performClick();
		assertEquals(AuthActivity.class.getName(), host.nextStarted().getComponent().getClassName());
		// Unlike registration below, going on to sign-in finishes the intro.
		assertTrue(intro.isFinishing());
	}

	@Test
	public void eachOfTheFirstThreePagesHasItsOwnText() {
		swipe(true);
		// On the second page the pager holds the first three.
		Set<String> texts = new HashSet<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			texts.add(((TextView) pager.getChildAt(i).findViewById(R.id.introtextmessage)).getText().toString());
		}
		assertEquals(new HashSet<>(Arrays.asList(intro.getString(R.string.intro_1), intro.getString(R.string.intro_2),
				intro.getString(R.string.intro_3))), texts);
	}

	@Test
	public void registerOpensTheRegistrationPageAndTheBottomButtonGoesToSignIn() throws Exception {
		// Three swipes from page 0 reach page 3, the last, which holds regbtn.
		swipe(true);
		swipe(true);
		swipe(true);
		pager.findViewById(R.id.regbtn).performClick();
		Intent web = host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://brivotix.com/register/?utm_source=mobileapp&utm_medium=android&utm_content=reg_link",
				web.getDataString());
		// Opening the registration page in a browser leaves the intro open.
		assertFalse(intro.isFinishing());

		// Back on page 2, downview shows again, and its enterbutton is the other way to sign-in.
		swipe(false);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.downview).getVisibility());
		intro.findViewById(R.id.enterbutton).performClick();
		assertEquals(AuthActivity.class.getName(), host.nextStarted().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
