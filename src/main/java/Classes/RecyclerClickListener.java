/*
 * Feeds every intercepted touch to a gesture detector whose listener accepts only single tap-ups,
 * and on such a tap looks up the child under the finger and passes its adapter position to
 * onItemClick.
 */
package Classes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports single taps on a RecyclerView's items with the item's raw adapter position. The touch
 * events still reach the items themselves.
 */
public abstract class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

	private GestureDetector gestureDetector;

	public RecyclerClickListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	public abstract void onItemClick(RecyclerView recyclerView, View view, int position);

	public abstract void onViewRecycled(RecyclerView.ViewHolder holder);

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
		View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
		// The detector is called first for every event, even over empty space, so its tap tracking
		// sees the whole gesture.
		if (gestureDetector.onTouchEvent(e) && child != null) {
			int position = recyclerView.getChildAdapterPosition(child);
			// NO_POSITION is returned for a child whose position is not known to the adapter at
			// the moment; such taps are dropped.
			if (position != RecyclerView.NO_POSITION) {
				onItemClick(recyclerView, child, position);
			}
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
