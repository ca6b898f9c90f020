/*
 * Synthetic touch gestures for tests. Both public helpers go through drag, which sends down,
 * evenly spaced move and up events straight to the view. It then runs the paused main looper on
 * for a second, so animations and posted work finish before the caller asserts.
 */
package com.brivotix.brivotix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Gestures the templates and sending tests share. */
public class SendScreens {

	/** A tap on the drawer's row at the adapter position, then the drawer's animations run out. */
	public static void tapDrawerRow(MainActivity main, int position) {
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
		View row = drawer.getLayoutManager().findViewByPosition(position);
		drag(drawer, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
	}

	/** A finger pulled down from the top of the view, as for pull to refresh. */
	public static void pullDown(View v) {
		drag(v, v.getWidth() / 2f, 10, v.getHeight() / 2f);
	}

	static void drag(View v, float x, float y, float down) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; down > 0 && i <= 10; i++) {
			// For down 200, ten moves 10 ms apart reach y+20, y+40 … y+200. A distance of 0 sends
			// no moves, which makes the gesture a tap.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + down * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + down, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
