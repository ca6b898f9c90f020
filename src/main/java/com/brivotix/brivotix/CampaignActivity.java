/*
 * Shows one campaign passed in as a serialized map under "historyitem": its HTML body in a
 * WebView, a header above a tabbed pager of review, statistics and recipients fragments, and a
 * share action. onCreate has to run first. It opens the local database into the static field that
 * getCountryNamebyCode reads, loads preferences, and closes the screen when the map is absent or
 * empty, so later methods can rely on historyitem being filled. Scroll events from the first tab's
 * list slide the header up and fade in the action bar, and switching tabs pins or animates the
 * header. A confirmed delete dialog runs an AsyncTask that cancels the campaign on the server,
 * marks "historychanged" in preferences and closes the screen.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import Fragments.CampaignRecipiantsListFragment;
import Fragments.CampaignReviewListFragment;
import Fragments.CampaignStatFragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.astuetz.PagerSlidingTabStrip;
import com.flavienlaurent.notboringactionbar.AlphaForegroundColorSpan;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ScrollTabHolder handed to every fragment through the pager adapter, so list scrolls
 * in the tabs arrive at onScroll. It is also the tab strip's page listener, so tab switches arrive
 * at onPageSelected.
 */
public class CampaignActivity extends ActionBarActivity implements
		ScrollTabHolder, ViewPager.OnPageChangeListener {

	private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
	private SpannableString mSpannableString;

	private PagerSlidingTabStrip mPagerSlidingTabStrip;

	private View mHeader;

	/**
	 * Most negative header translation, in pixels. Example: a 300 px minimum header and a 168 px
	 * action bar give -300 + 168 + 12 = -120.
	 */
	private int mMinHeaderTranslation;
	private int mMinHeaderHeight;
	private int mHeaderHeight;
	WebView myWebView;
	/**
	 * Last scroll offset computed in onScroll from the first tab's list.
	 */
	public int scrollY;

	public static final String APP_PREFERENCES = "Sendpulsesettings";
	/**
	 * Static so that code without an instance can use it; each onCreate assigns it again.
	 */
	public static SharedPreferences mSettings;
	public static ConnectionDetector ConnectionDetector;
	/**
	 * Static because getCountryNamebyCode is static; it is null until some instance has run
	 * onCreate.
	 */
	public static SQLiteDatabase database;
	public static String DB_PATH;
	public GAutils GAutils;

	ShareActionProvider actionProvider;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen instead of navigating to a parent activity.
		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			return true;

		default:

			return super.onOptionsItemSelected(item);

		}

	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first tab is selected at start, and onScroll moves the header only while pagepos is
		// 0.
		pagepos=0;
		mMinHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.min_header_height);
		mHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.header_height);
		// Needs getActionBarHeight, which resolves from the theme and so works before
		// setContentView.
		mMinHeaderTranslation = -mMinHeaderHeight + getActionBarHeight() + 12;
		setContentView(R.layout.campaign);


		// setStatusBarColor exists only from Lollipop on, so older devices keep the theme colour.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(
					getResources().getColor(R.color.primarystatusbar));
		// The database is opened before the UI is built so that getCountryNamebyCode has a
		// connection by the time fragments ask for names.
		db myDbHelper = new db(this, DB_NAME);
		database = myDbHelper.openDataBase();
		// The spinner becomes the action bar's custom view, and the overridden
		// setSupportProgressBarIndeterminateVisibility below toggles it; the call after it makes
		// it visible.
		ProgressBar p = new ProgressBar(this);
		p.setVisibility(View.GONE);

		p.setIndeterminate(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(p);

		setSupportProgressBarIndeterminateVisibility(true);
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		ConnectionDetector = new ConnectionDetector(getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Unchecked cast: whatever was stored under "historyitem" is treated as a Map<String,
			// String>.
			historyitem = (Map<String, String>) extras
					.getSerializable("historyitem");
			if (historyitem != null && historyitem.size() != 0) {
				String cname = historyitem.get("name");
				getSupportActionBar().setTitle(cname);
			} else {
				finish();
				return;
			}
		}
		else{finish();return;}
		// Has to follow the extras check, because PagerAdapter reads send_date from historyitem
		// when it is constructed.
		prepereInterface();
		GAutils = new GAutils(this);
		GAutils.setscreen("Экран просмотр кампании");
		try {
			// A decoding failure is only printed, which leaves the WebView empty.
			showWeb();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides the custom view set in onCreate, so it must not be called before
	 * setCustomView.
	 */
	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		getSupportActionBar().getCustomView().setVisibility(
				visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu resources..

		getMenuInflater().inflate(R.menu.sharemenu, menu);
		// The share intent is set once, when the menu is created, from the campaign map that
		// onCreate has already checked.
		MenuItem item = menu.findItem(R.id.action_share);
		actionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(item);

		// Sets the intent
		Intent shareIntent = getDefaultShareIntent();
		// If we have a valid intent, set it on the item
		if (shareIntent != null) {
			actionProvider.setShareIntent(shareIntent);
		}

		return true;
	}
	/**
	 * Builds a plain-text share with the campaign name as subject and the archive base address
	 * followed by public_id as text. A missing public_id is concatenated as the text "null".
	 */
	private Intent getDefaultShareIntent() {
        String public_id=historyitem.get("public_id");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, historyitem.get("name")); 
		intent.putExtra(Intent.EXTRA_TEXT, "http://archive.brivotix.com/"+public_id);

		return intent;
	}

	/**
	 * Opening the row under the WebView starts CampaignWebReview with the same map. The pager is
	 * built next: the adapter first, then the tab strip is bound to the pager and given this
	 * activity as page listener.
	 */
	public void prepereInterface() {
		LinearLayout underwebViewrow = (LinearLayout) findViewById(R.id.underwebViewrow);
		underwebViewrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CampaignActivity.this,
						CampaignWebReview.class);
				Bundle extras = new Bundle();
				extras.putSerializable("historyitem",
						(Serializable) historyitem);
				intent.putExtras(extras);
				startActivity(intent);

			}
		});
		mHeader = findViewById(R.id.header);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			mPagerSlidingTabStrip.setTextSize(16);
		// A limit of 3 is at least the number of other pages (at most 2), so no tab's fragment is
		// destroyed while the screen is open and its scroll holder stays registered.
		mViewPager.setOffscreenPageLimit(3);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		// Every fragment made by getItem gets this activity as its scroll listener.
		mPagerAdapter.setTabHolderScrollingContent(this);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerSlidingTabStrip.setViewPager(mViewPager);
		mPagerSlidingTabStrip.setOnPageChangeListener(this);

		mSpannableString = new SpannableString("");
		mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(0xffffffff);

		mPagerSlidingTabStrip.setTextColor(getResources().getColor(
				R.color.primary));
		mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(
				R.color.primary));
		mPagerSlidingTabStrip.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.drop__bottom_shadow_white));
		mPagerSlidingTabStrip.setDividerColor(Color.TRANSPARENT);
		// Applies the alpha span to the empty title string made just above.
		setTitleAlpha(255);
		prepereSwipeDown();

	}

	public void showWeb() throws UnsupportedEncodingException {
		myWebView = (WebView) findViewById(R.id.webView);
		String body = historyitem.get("body");
		// The stored body is Base64 of UTF-8 HTML. It goes to loadData Base64-encoded, so a '%' or
		// '#' in it stays text, and the charset is also given in the MIME type so that non-ASCII
		// text renders correctly.
		byte[] data = Base64.decode(body, Base64.DEFAULT);
		String decodedbody = new String(data, "UTF-8");

		// Overview mode with a wide viewport scales the page so its full width fits the screen.
		myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.loadData(Base64.encodeToString(decodedbody.getBytes("UTF-8"), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
	}

	/**
	 * Three tabs (review, statistics, recipients) for a sent campaign and two (review, recipients)
	 * for a planned one. getItem maps each page to a fragment type and registers that fragment in
	 * mScrollTabHolders under a key of 0, 1 or 2 chosen by type, not by page index.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * Built with the outer activity's getString when the adapter is constructed, so the
		 * resources of the running activity are used.
		 */
		private final String[] TITLES = { getString(R.string.review),
				getString(R.string.statistic), getString(R.string.recipients) };
		private final String[] TITLES2 = { getString(R.string.review),
				getString(R.string.recipients) };
		private ScrollTabHolder mListener;
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
		// Read once, so the tabs stay the same while the screen is open, even when the send time passes.
		private final boolean planned = issendingplanned();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();

		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// The title set follows planned, so the titles and the count always agree.
			return (!planned) ? TITLES[position] : TITLES2[position];
		}

		@Override
		public int getCount() {
			// 3 pages for a sent campaign, 2 for a planned one.
			return (!planned) ? TITLES.length : TITLES2.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null only for a position outside 0 to 2, which getCount does not allow.
			ScrollTabHolderFragment fragment = null;

			// A planned sending has no statistics tab, so its second page is the recipients list
			if (position > 0 && planned) position=2;
			Bundle extras = new Bundle();
			extras.putSerializable("historyitem",
					(Serializable) historyitem);
			if (position == 0) {
				CampaignReviewListFragment f = (CampaignReviewListFragment) CampaignReviewListFragment
						.newInstance(position);
				fragment = f;
				fragment.setArguments(extras);
				// Key 0 is what onPageSelected reaches through valueAt(0), since 0 is the smallest
				// key in the sparse array.
				mScrollTabHolders.put(0, fragment);
				if (mListener != null) {
					f.setScrollTabHolder(mListener);
				}

			} else if (position == 2) {
				CampaignRecipiantsListFragment f = (CampaignRecipiantsListFragment) CampaignRecipiantsListFragment
						.newInstance(position);
				fragment = f;
				fragment.setArguments(extras);
				mScrollTabHolders.put(2, fragment);
				if (mListener != null) {
					f.setScrollTabHolder(mListener);
				}

			} else if (position == 1) {
				CampaignStatFragment f = (CampaignStatFragment) CampaignStatFragment.newInstance(position);
				fragment = f;
				fragment.setArguments(extras);
				mScrollTabHolders.put(1, fragment);
				if (mListener != null) {
					f.setScrollTabHolder(mListener);
				}

			}
			return fragment;
		}

		/**
		 * Returns the live array, so callers see fragments registered later.
		 */
		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}

	}

	private TypedValue mTypedValue = new TypedValue();
	private int mActionBarHeight;
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;

	/**
	 * Starts empty and is replaced in onCreate by the map from the intent extras.
	 */
	public Map<String, String> historyitem = new HashMap<String, String>();

	private static AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();

	public String DB_NAME = "Sendpulsedb.sqlite";
	/**
	 * Last selected page. onPageSelected reads the old value to choose snap or animation before
	 * storing the new one.
	 */
	public int pagepos = 0;

	/**
	 * Called by the fragments' lists. Acts only when the pager, the list's tag and pagepos all
	 * point to page 0; the tag has to be non-null and numeric, since it goes through toString and
	 * parseInt. Example: scrollY 60 with mMinHeaderTranslation -120 translates the header to -60,
	 * gives a ratio of 0.5 and an alpha of 127.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		Log.d("LOG", "mViewPager.getCurrentItem: " + mViewPager.getCurrentItem()
				+ " pagePosition: " + pagePosition);

		String viewtag = view.getTag().toString();

		if (mViewPager.getCurrentItem() == pagepos
				&& Integer.parseInt(viewtag) == pagepos && pagepos<1) {
			scrollY = getScrollY(view);
			ViewHelper.setTranslationY(mHeader,
					Math.max(-scrollY, mMinHeaderTranslation));
			float ratio = clamp(ViewHelper.getTranslationY(mHeader)
					/ mMinHeaderTranslation, 0.0f, 1.0f);
			int newalpha = (int) ((255) * ratio);
			setABAlpha(newalpha);
		}

	}

	/**
	 * Rebuilds the primary colour with the given alpha as the action bar background. Only exactly
	 * 255 switches the tab strip to white text on the primary shadow; any lower value keeps
	 * primary text on white.
	 */
	public void setABAlpha(int alpha) {

		int primaryColor = getResources().getColor(R.color.primary);
		int primaryalpha = Color.argb(alpha, Color.red(primaryColor),
				Color.green(primaryColor), Color.blue(primaryColor));
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(primaryalpha));
		if (alpha == 255) {
			mPagerSlidingTabStrip.setTextColor(getResources().getColor(
					R.color.white));
			mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(
					R.color.white));
			mPagerSlidingTabStrip.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.drop__bottom_shadow_primary));
		} else {
			mPagerSlidingTabStrip.setTextColor(getResources().getColor(
					R.color.primary));
			mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(
					R.color.primary));
			mPagerSlidingTabStrip.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.drop__bottom_shadow_white));
		}
	}

	private int progressStatus = 0;

	private Handler handler = new Handler();
	/**
	 * Static, so it is shared across instances; onPageSelected resets it to 0 before each
	 * animation.
	 */
	private static int progress;

	/**
	 * Nothing to adjust here: the activity receives scrolls and does not own a list.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
	}

	/**
	 * Estimates the list offset on the assumption that every row is as tall as the first visible
	 * child, adding mHeaderHeight once the first row has scrolled away. Example: first visible
	 * position 2, child height 100, top -30 and header 400 give 30 + 200 + 400 = 630.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}
		Log.d("LOG",
				"c.getHeight() " + c.getHeight() + " viewtag: "
						+ view.getTag().toString());
		return -top + c.getHeight() * firstVisiblePosition + headerHeight;
	}

	/**
	 * Example: clamp(1.4f, 0, 1) returns 1 and clamp(-0.2f, 0, 1) returns 0.
	 */
	public static float clamp(float value, float min, float max) {
		return Math.max(Math.min(value, max), min);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Page 0 has the review fragment realign to the visible header height (its height plus its
	 * negative translation). For another page, coming from page 1 or 2 snaps the header to its
	 * minimum and the bar to full alpha, while coming from page 0 animates the header up on a
	 * background thread.
	 */
	@Override
	public void onPageSelected(int position) {
		if (position < 1) {
			SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter
					.getScrollTabHolders();
			// valueAt takes an index, not a key; for position 0 it gives the entry with the
			// smallest key, the review fragment.
			ScrollTabHolder currentHolder = scrollTabHolders
					.valueAt(position);
			if (mHeader != null) {
				currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper
						.getTranslationY(mHeader)));
			}
			pagepos=position;
		} else {
			if (pagepos == 2 || pagepos == 1) {
			setABAlpha(255);
			ViewHelper.setTranslationY(mHeader, mMinHeaderTranslation);
			}  else{
				// Slide the header up step by step while fading in the action bar
				progressStatus = 0;
				progress = 0;
				new Thread(new Runnable() {
					public void run() {
						while (progressStatus < -mMinHeaderTranslation) {
							progressStatus = doSomeWork();
							// Each posted runnable reads progressStatus when it runs on the main
							// thread, not when it is posted, so several may apply the same step.
							handler.post(new Runnable() {
								public void run() {
									if ((progressStatus + 155) < 256) setABAlpha(progressStatus + 155);
									ViewHelper.setTranslationY(mHeader,
											0 - progressStatus);
								}
							});
						}
						// Posted after the loop so the bar ends fully opaque whichever step values
						// the earlier posts used.
						handler.post(new Runnable() {
							public void run() {
								setABAlpha(255);	
							}
						});

					}

					private int doSomeWork() {
						try {
							if (getResources().getBoolean(
									R.bool.portrait_only)) {
								// The pause per step depends on the portrait_only resource: 500
								// nanoseconds when it is true, 1 millisecond otherwise.
								Thread.sleep(0, 500);
							} else {
								Thread.sleep(1);
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return ++progress;
					}
				}).start();
			}
			// Stored after the branch, which used the previous page to decide.
			pagepos=position;
		}

	}

	/**
	 * Caches the first non-zero result. Above Honeycomb the platform's actionBarSize attribute is
	 * used, otherwise the app's own, and the value is converted to pixels for this display.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int getActionBarHeight() {
		if (mActionBarHeight != 0) {
			return mActionBarHeight;
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getTheme().resolveAttribute(android.R.attr.actionBarSize,
					mTypedValue, true);
		} else {
			getTheme().resolveAttribute(R.attr.actionBarSize, mTypedValue, true);
		}
		mActionBarHeight = TypedValue.complexToDimensionPixelSize(
				mTypedValue.data, getResources().getDisplayMetrics());
		return mActionBarHeight;
	}

	/**
	 * Updates the span's alpha and reapplies it over the whole title string.
	 */
	private void setTitleAlpha(float alpha) {
		mAlphaForegroundColorSpan.setAlpha(alpha);
		mSpannableString.setSpan(mAlphaForegroundColorSpan, 0,
				mSpannableString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ImageView getActionBarIconView() {
		// The home icon view has the platform id from Honeycomb on and the app's own id before
		// that.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? (ImageView) findViewById(android.R.id.home)
				: (ImageView) findViewById(R.id.home);
	}

	/**
	 * Turns the swipe spinner on, sends the cancel request off the main thread, then handles the
	 * JSON reply back on the main thread.
	 */
	public class delCampaignthread extends AsyncTask<Void, Integer, Void> {
		JSONObject delresult;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipeLayout.setRefreshing(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Each exception is only printed and leaves delresult null, which onPostExecute
				// reports as no connection.
				delresult = Request.cancelCampaign(historyitem.get("id"));

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				swipeLayout.setRefreshing(false);
				// A null or empty reply shows the no-connection toast instead of being parsed.
				if (delresult != null && delresult.length() > 0) {
					renderresultdata(delresult, "cancelCampaign");

				} else {
					Utils.showToast(
							getResources().getString(
									R.string.nointernetconnection),
							CampaignActivity.this);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Handles only the "cancelCampaign" method. A reply without an "error" key leaves error
		 * empty, which counts as success. Code "750" shows one alert, "751" shows another, and any
		 * other code is only logged.
		 */
		public void renderresultdata(JSONObject jsonObject, String method)
				throws JSONException
 {

			if (method.equals("cancelCampaign")) {
				String error = "";
				try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {

					e.printStackTrace();
				}

				if (error.length() > 0) {
					Log.d("LOG", "error: " + error);
					if (error.equals("750"))
						Utils.showAlert(
								CampaignActivity.this,
								"", getString(R.string.thissendingcannotbycanceled));
					else if (error.equals("751")){
						
						Utils.showAlert(
								CampaignActivity.this,
								"", getString(R.string.errorwhencanceledsending));
					}
				} else {
					
					// The flag is committed before finish so that code reading the same
					// preferences can see the change.
					SharedPreferences.Editor editor = mSettings.edit();		
					editor.putString("historychanged","1");
					editor.commit();
					finish();
				}
			}
		}
	}

	/**
	 * A non-cancelable confirmation dialog. "Yes" starts the cancel task only when a connection is
	 * detected and shows a toast otherwise; both buttons dismiss the dialog.
	 */
	public void removemailing() {
		AlertDialog ad;
		ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setTitle(getString(R.string.remuvemailing));
		ad.setMessage(getString(R.string.realyremuvemailing));
		ad.setButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() { // do something when
					// the button is clicked
					public void onClick(DialogInterface dialog, int which) {

						if (ConnectionDetector.isConnectingToInternet()) {

							delCampaignthread del = new delCampaignthread();
							del.execute();
						} else {
							Utils.showToast(
									getResources().getString(
											R.string.nointernetconnection),
									CampaignActivity.this);

						}
						dialog.dismiss();

					}
				});

		ad.setButton2(getString(R.string.cancel),
				new AlertDialog.OnClickListener() { // do something when the
														// button is clicked
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});
		ad.show();
	}

	SwipeRefreshLayout swipeLayout;

	public void prepereSwipeDown() {
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// The pull gesture is disabled, so the layout serves only as the spinner that
		// delCampaignthread switches on and off; it appears 64 dp down.
		swipeLayout.setEnabled(false);
		swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources()
						.getDisplayMetrics()));

	}

	/**
	 * Depends on the static database opened in onCreate. The code is bound as a query parameter,
	 * and every matching row is visited with the last one kept. A default language of "ru" reads
	 * ctrRuName, any other reads ctrName, and no match returns "".
	 */
	public static String getCountryNamebyCode(String code) {
		String cname = "";

		Cursor c2 = database.rawQuery(
				"SELECT * FROM countryes WHERE ctrShortName=? ",
				new String[] { code });

		if (c2 != null) {
			if (c2.moveToFirst()) {
				do {

					if (!Locale.getDefault().getLanguage().equals("ru")) {
						cname = c2.getString(c2.getColumnIndex("ctrName"));
					} else {
						cname = c2.getString(c2.getColumnIndex("ctrRuName"));
					}
				} while (c2.moveToNext());

			}
			c2.close();
		}

		return cname;

	}
	/**
	 * A sending counts as planned when now is not after send_date. The date is parsed as
	 * "yyyy-MM-dd HH:mm:ss" in the default time zone. If send_date is "2030-01-01 10:00:00" and it
	 * is earlier than that now, only two tabs are shown. A missing or unreadable send_date counts as
	 * not planned.
	 */
	public boolean issendingplanned(){
		String senddate=historyitem.get("send_date");
		Date currdate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date senddateformated = null;
		try {
			if (senddate != null) senddateformated = sdf.parse(senddate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		boolean issendingplanned = false;
		if (senddateformated != null && !currdate.after(senddateformated)) issendingplanned=true;
		return issendingplanned;
		
	}
}
