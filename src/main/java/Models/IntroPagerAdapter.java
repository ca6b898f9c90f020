/*
 * Serves a fixed list of page views, built elsewhere, to a ViewPager. instantiateItem attaches the
 * view of a position to the pager and destroyItem detaches it. The view itself is the key that
 * isViewFromObject matches, so pages are only re-attached, never re-created.
 */
package Models;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the intro pager. The activity inflates every page view itself; the adapter only puts
 * the view of a position into the pager and takes it out again.
 */
public class IntroPagerAdapter extends PagerAdapter {

    List<View> pages = null;

    public IntroPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View v = pages.get(position);
        collection.addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
