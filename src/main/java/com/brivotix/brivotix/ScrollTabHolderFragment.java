/*
 * Base fragment for tabs that pass list scrolls on to a ScrollTabHolder. The holder given to
 * setScrollTabHolder is kept in mScrollTabHolder, and scroll calls made on the fragment itself are
 * ignored.
 */
package com.brivotix.brivotix;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * Base of the campaign screen's tabs. The activity registers itself with setScrollTabHolder, and a
 * tab hands its list scrolls on through mScrollTabHolder. adjustScroll is left to each tab.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

	protected ScrollTabHolder mScrollTabHolder;

	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		mScrollTabHolder = scrollTabHolder;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		// nothing
	}

}
