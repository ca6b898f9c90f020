/*
 * Declares two callbacks: one receives a scroll height, the other a list's scroll state with a
 * page position.
 */
package com.brivotix.brivotix;

import android.widget.AbsListView;

public interface ScrollTabHolder {
	
	public void adjustScroll(int scrollHeight);
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
    
}
