/*
 * Pairs a list of campaign details with a placeholder row that reserves space for the header drawn
 * by the activity above it. Every scroll is passed to mScrollTabHolder together with this page's
 * index, and adjustScroll receives an offset in pixels and moves the first real row to it.
 */
package Fragments;

import Models.CampaignReviewAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brivotix.brivotix.R;
import com.brivotix.brivotix.ScrollTabHolderFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * First tab of the campaign screen: subject, sender and send date of the campaign, with the cancel
 * button for a campaign that can still be cancelled. Its list starts with an empty row as tall as
 * the campaign header, and its scrolls move that header.
 */
public class CampaignReviewListFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener {

	private static final String ARG_POSITION = "position";

	/**
	 * Starts as an empty map, but onCreate replaces it with whatever the arguments hold under
	 * "historyitem".
	 */
	public Map<String,String> historyitem = new HashMap<String, String>();
	private ListView mListView;
	private int mPosition;
	CampaignReviewAdapter reviewadapter;

	/**
	 * Only the page index is stored here; the "historyitem" map must be put into the same
	 * arguments before onCreate runs.
	 */
	public static Fragment newInstance(int position) {
		CampaignReviewListFragment f = new CampaignReviewListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Also passed with every scroll, so the activity can tell this page from the others.
		mPosition = getArguments().getInt(ARG_POSITION);
		// The campaign map comes under "historyitem"; the adapter reads its subject, sender,
		// send date and status.
		historyitem = (Map<String, String>) getArguments().getSerializable("historyitem");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.campaign_review_list_fragment, null);
		v.setBackgroundColor(Color.TRANSPARENT);

		mListView = (ListView) v.findViewById(R.id.listView);
		// The activity parses the tag as the page index; only page 0 moves the header.
		mListView.setTag(0);

		// Empty first row under the campaign header, so the rows start below it.
		View placeHolderView = new View(getActivity());
		placeHolderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.header_height)));
		// Added as an unselectable header, so it is list position 0 and the real rows start at 1.
		mListView.addHeaderView(placeHolderView, null, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView.setOnScrollListener(this);
		// The context must be the CampaignActivity: the adapter's cancel button calls its
		// removemailing().
		reviewadapter = new CampaignReviewAdapter(getActivity(), historyitem);
		mListView.setAdapter(reviewadapter);
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// With an offset of 0 and the placeholder already scrolled away, the list keeps its
		// position; any other call jumps to row 1.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		// Puts the first row right under the visible part of the header.
		mListView.setSelectionFromTop(1, scrollHeight);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The holder may be unset, and then scrolls are not reported.
		if (mScrollTabHolder != null) {
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

}
