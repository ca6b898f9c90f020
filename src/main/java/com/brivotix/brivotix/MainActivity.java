/*
 * Runs the main screen: it opens the local SQLite database, loads the one active user row into a
 * shared static map, and builds a toolbar and navigation drawer whose items swap four fragments in
 * one content frame. The page last shown is kept as a decimal string under "curr_page" in shared
 * preferences. onCreate, the drawer, the back key and onActivityResult all go through
 * showFragment, which reloads the account and records the page. Background tasks post app
 * statistics and refresh the account from the server. A refresh writes the users table and redraws
 * the drawer header and the balance/tariff panel, while some error codes log the user out to
 * AuthActivity.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.JsonHelper;
import Classes.Notifications;
import Classes.RecyclerClickListener;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import Fragments.AccountFragment;
import Fragments.AddressBookListFragment;
import Fragments.HistoryFragment;
import Fragments.TemplatesFragmet;

import Models.MyAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	/**
	 * Request code checked in onActivityResult; when a result with this code returns and no page
	 * is stored, the history page is shown.
	 */
	protected static final int ACCOUNT_WINDOW = 1000;
	private Toolbar toolbar;
	private List<HashMap<String, String>> mList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static and created in onCreate; startRequest and sendStat ask it for connectivity before
	 * starting a background task.
	 */
	public static ConnectionDetector ConnectionDetector;
	/**
	 * Holds "curr_page" and "mEmail"; an empty "curr_page" means no page has been shown yet, and
	 * prepereDrawer then opens page 0.
	 */
	public static SharedPreferences mSettings;
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	RecyclerView mRecyclerView;
	RecyclerView.Adapter mAdapter;
	RecyclerView.LayoutManager mLayoutManager;
	DrawerLayout Drawer;
	String[] MainManuItems;
	TextView useremail, username;
	
	/**
	 * Passed to MyAdapter together with main_menu_items. A tap on drawer row 0 opens page 3, and a
	 * tap on row n opens page n-1.
	 */
	int[] menuIcons = { R.drawable.i_outbox, R.drawable.i_addr_book,
		    R.drawable.i_send };
	
	public static final String APP_PREFERENCES2 = "SendpulsesettingsAB";
	/**
	 * Static handle opened once in onCreate; every static helper below reads it, so they all need
	 * onCreate to have run first.
	 */
	public static SQLiteDatabase database;
	public static String DB_PATH;
	public String DB_NAME = "Sendpulsedb.sqlite";
	/**
	 * Set true only by the OK button of the exit dialog; onResume finishes the activity while it
	 * is set, and onCreate resets it.
	 */
	boolean isclosing = false;
	/**
	 * Static map of the active user row, empty when no row has active=1; callers test size() > 0
	 * before using it. Most reloads assign a fresh map rather than filling the old one.
	 */
	static Map<String, String> account = new HashMap<String, String>();
	static JsonHelper jsonhelper = new JsonHelper();
	public Request request;
	/**
	 * showFragment sets this to page + 1, so pages 0..2 line up with drawer rows 1..3.
	 */
	public int currdraweritem;
	int mPosition = -1;
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Content transitions must be requested before any content is added to the window, which
		// is why this comes before super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().setExitTransition(new Explode());
		}
		super.onCreate(savedInstanceState);
		// Preferences, the connection detector and the database are all set up before getAccount
		// and prepereDrawer, which read them.
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		mSettingsab = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
		ConnectionDetector = new ConnectionDetector(getApplicationContext());
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 getWindow().setStatusBarColor(this.getResources().getColor(R.color.primarystatusbar));
		 }
		
		//create database
		db dbfactory = new db(this, DB_NAME);
		database = dbfactory.openDataBase();
		setContentView(R.layout.activity_main2);
		
		// The account has to be loaded before the Request is built and before the drawer adapter
		// receives it.
		account = getAccount();
		request = new Request(account);
		// Statistics are sent only when a user is signed in.
		if (account.size() > 0) {
			sendStat();
		}
		
		prepereDrawer(savedInstanceState);
		
		isclosing = false;
		// Assigned here because prepereNotify reads it on the next line.
		context = getApplicationContext();
		prepereNotify();
	}
	
	/**
	 * Does nothing unless Play services are available. With no account, nstatus stays empty and
	 * neither branch runs. A registration runs only when no id is stored and the user's status is
	 * "1".
	 */
	public void prepereNotify() {
		notifications = new Notifications(context);
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = notifications.getRegistrationId();
			Log.d(LOG, "Notifications regid " + regid);
			String nstatus = "";
			if (account.size() > 0) {
				nstatus = Utils.getuserNotifistatus(context, account.get("email"));
			}
			
			if (regid.isEmpty() && nstatus.equals("1")) {
				notifications.registerInBackground();
			} else {
				if (nstatus.equals("0")) {
					notifications.storeRegistrationId(context, "1");
				}
			}
		}
	}
	
	/**
	 * Returns true only on SUCCESS. A recoverable error shows the system dialog with
	 * PLAY_SERVICES_RESOLUTION_REQUEST, and any other error finishes the activity; both cases
	 * return false.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(LOG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}

	

	@Override
	protected void onStart() {
	    super.onStart();
	    // The static flag is true only between onStart and onStop, so it tells whether this screen
	    // is currently visible.
	    MainActivity.isActive = true;
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    MainActivity.isActive = false;
	}
	
	
	/**
	 * Must run after setContentView and after the account is loaded. It sets up the toolbar, then
	 * the adapter, then the toggle, then restores the stored page, wires the click handlers and
	 * fills the balance panel.
	 */
	public void prepereDrawer(Bundle savedInstanceState) {
		//prepre menu
		currdraweritem = 1;
		
		
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setElevation(4);
		getSupportActionBar().setTitle(getString(R.string.my_sending));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		
		MainManuItems = getResources().getStringArray(R.array.main_menu_items);
		
		mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
		mRecyclerView.setHasFixedSize(true);
		// The adapter has to exist before showFragment runs below, because showFragment always
		// calls mAdapter.notifyDataSetChanged.
		mAdapter = new MyAdapter(MainManuItems, menuIcons, account,MainActivity.this, currdraweritem);
		mRecyclerView.setAdapter(mAdapter);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);
		mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				Log.d(LOG, "menu open ");
				// When the drawer opens while the account page "3" is current, the account is
				// reloaded and the adapter rebuilt, so the header shows edits made on that page.
				String mPage = mSettings.getString("curr_page", "");
				if (mPage.equals("3")) {
						account = new HashMap<String, String>();
						account = getAccount();
						
						if (account.size() > 0) {
							mAdapter = new MyAdapter(MainManuItems, menuIcons, account, MainActivity.this, currdraweritem);
							mRecyclerView.setAdapter(mAdapter);
							prepreBalanceTarif();
						}
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				
				
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
				// Hides the soft keyboard on every drawer state change so it does not cover the
				// drawer; a null token is passed when no view has focus.
				InputMethodManager inputManager = (InputMethodManager) MainActivity.this
					        .getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
					        getCurrentFocus().getWindowToken(), 0);
			}

		};
		
		Drawer.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		
		String curr_page = mSettings.getString("curr_page", "");
		Log.d(LOG + ":", "curr " + curr_page);
		// First run opens history. Otherwise the stored value is parsed as an int; showFragment
		// only ever writes numbers.
		if (curr_page.length() == 0) {
			showFragment(0, true);
		} else {
			showFragment(Integer.parseInt(curr_page), true);
		}
		
		
		mRecyclerView.addOnItemTouchListener(new RecyclerClickListener(this) {
			@SuppressLint({ "ResourceAsColor", "NewApi" })
			@Override
			public void onItemClick(RecyclerView recyclerView, final View view,int position) {

				
				currdraweritem = position;
				MyAdapter.selectitem(currdraweritem);
				mAdapter.notifyDataSetChanged();
				
			    	 // Maps the drawer row to a page, for example row 0 to page 3 (account) and
			    	 // row 2 to page 1 (address book).
			    	 int outposition = position;
 			    	    if (position == 0) {
							outposition = 3;
						}else {
							outposition--;
						}
	    				   showFragment(outposition, false);
	    				   
	    				   // On Lollipop and later, except for the account page, the tapped row
	    				   // gets a circular reveal and the drawer closes when it ends. The radius
	    				   // is half the row's diagonal in integer math: for a 300x100 row, 22500
	    				   // + 2500 = 25000, about 158.
	    				   if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !(outposition == 3)) {
	    					   
	    					   	int cx = view.getWidth();
	    		    			int cy = view.getHeight();
	    		    			float finalRadius = (float) Math.sqrt(cx * cx / 4 + cy * cy / 4);
	    		    			Animator anim = ViewAnimationUtils.createCircularReveal(view, cx / 2, cy / 2, 0, finalRadius);
	    		    			anim.addListener(new AnimatorListenerAdapter() {
	    		    			    @Override
	    		    			    public void onAnimationEnd(Animator animation) {
	    		    			        super.onAnimationEnd(animation);
	    		    			        Drawer.closeDrawers();
	    		    			    }
	    		    			});
	    		    			// start the animation
	    		    			anim.start();
	    		    		} else {
	    		    			Drawer.closeDrawers();
	    		    		}
			}
					@Override
			public void onViewRecycled(RecyclerView.ViewHolder arg0) {
			}

		});
		
		// Tapping the balance/tariff zone opens the account page and closes the drawer if it is
		// open.
		LinearLayout balance_tarif_zone = (LinearLayout) findViewById(R.id.balance_tarif_zone);
		balance_tarif_zone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFragment(3, false);
				
				if (Drawer.isDrawerOpen(Gravity.START)) {
					Drawer.closeDrawers();
	    		}
			}
		});
				
		RelativeLayout relative_layout = (RelativeLayout) findViewById(R.id.relative_layout);
		relative_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (Drawer.isDrawerOpen(Gravity.START)) {
							Drawer.closeDrawers();
			    		}
					}
		});
		
		
		prepreBalanceTarif();
	}
	
	
	//show menu
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			String curr_page = mSettings.getString("curr_page", "").toString();
			
			// Activate the navigation drawer toggle
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
			// Pages 0, 1 and 4 always use the default handling, and the search item is only
			// logged.
			if (curr_page.equals("0") || curr_page.equals("1") || curr_page.equals("4")){
				return super.onOptionsItemSelected(item);
			}

			switch (item.getItemId()) {
			case R.id.action_search:
				Log.d("MENU", "Cliced MenuItem is " + item.getItemId());
				return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);

			}
		}
	
	
	/**
	 * Leaves the panel untouched unless balance, tarif and valuta are all present. The balance
	 * must parse as a float, or Float.parseFloat throws NumberFormatException.
	 */
	public void prepreBalanceTarif() {
		Log.d(LOG, "account " + account.get("email"));
		String currency = account.get("valuta");
		String bal = account.get("balance");
		String tariff = account.get("tarif");
		
		if (bal !=null && tariff != null && currency != null) {
			// Keeps at most 2 fraction digits and groups by 3 with default-locale symbols; for
			// example "12345.678" becomes "12,345.68" in an English locale.
			DecimalFormat df = new DecimalFormat();
		    df.setMaximumFractionDigits(2);
		    df.setMinimumFractionDigits(0);
		    df.setMinimumIntegerDigits(1);
		    df.setMaximumIntegerDigits(9);
		    df.setGroupingSize(3);
		    bal = df.format(Float.parseFloat(bal));
			TextView balancetitle = (TextView) findViewById(R.id.balancetitle);
			TextView balanceval = (TextView) findViewById(R.id.balanceval);
			// The currency value is used as a string resource name, so each stored currency needs
			// a matching string resource; getIdentifier returns 0 when there is none.
			int currencyid = getResources().getIdentifier(currency, "string", getPackageName());
			balancetitle.setText(getString(R.string.balance) + ", " + getString(currencyid));
			balanceval.setText(bal);
			
			// Keeps the last run of digits, commas and whitespace in the tariff text. For
			// "Standard - 10,000 emails" the last match is " 10,000 ", and after commas become
			// spaces the value shown is " 10 000 ".
			String pattern = "[0-9,\\s]+";
			Pattern p = Pattern.compile(pattern);
		    Matcher m = p.matcher(tariff);
		    String tarifvalue = "";
		    while (m.find()) {
		      String n = m.group();
		      if (n != "") {
		    	  tarifvalue = n + "";
		      }
		     
		    }
		    
		    // The title is the text before the first " - "; with no separator the whole tariff
		    // string is used.
		    String[] split = tariff.split(" - ");
			TextView tariftitle = (TextView) findViewById(R.id.tariftitle);
			TextView tarifval = (TextView) findViewById(R.id.tarifval);
			tarifvalue = tarifvalue.replace(",", " ");
			tariftitle.setText(split[0]);
			tarifval.setText(tarifvalue);
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		// Routed to the support action bar, since the toolbar was installed as the action bar.
		getSupportActionBar().setTitle(title);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Re-synced after the instance state is restored, so the indicator matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Reads rows with active = '1' into a fresh map keyed by column name. If several rows are
	 * active, later rows overwrite earlier ones; if none are, the map is empty. Requires database
	 * to be open.
	 */
	public static Map<String, String> getAccount() {
		Map<String, String> user = new HashMap<String, String>();
		Cursor c2  =  database.rawQuery("SELECT * FROM users WHERE active=? ", new String[] { "1" } );
		
		if (c2 != null ) {
			  if  (c2.moveToFirst()) {
				 do {
					 user.put("id", c2.getString(c2.getColumnIndex("id")));
					 user.put("email", c2.getString(c2.getColumnIndex("email")));
					 user.put("password", c2.getString(c2.getColumnIndex("password")));
					 user.put("active", c2.getString(c2.getColumnIndex("active")));
					 user.put("kpublic", c2.getString(c2.getColumnIndex("kpublic")));
					 user.put("kprivate", c2.getString(c2.getColumnIndex("kprivate")));
					 user.put("name", c2.getString(c2.getColumnIndex("name")));
					 user.put("phone", c2.getString(c2.getColumnIndex("phone")));
					 user.put("valuta", c2.getString(c2.getColumnIndex("valuta")));
					 user.put("country", c2.getString(c2.getColumnIndex("country")));
					 user.put("uid", c2.getString(c2.getColumnIndex("uid")));
					 user.put("balance", c2.getString(c2.getColumnIndex("balance")));
					 user.put("tarif", c2.getString(c2.getColumnIndex("tarif")));
					 user.put("tariff_end_date", c2.getString(c2.getColumnIndex("tariff_end_date")));
					 user.put("emails_quantity_left", c2.getString(c2.getColumnIndex("emails_quantity_left")));
					 user.put("emails_quantityproc_left", c2.getString(c2.getColumnIndex("emails_quantityproc_left")));
					 } while (c2.moveToNext());
			   
			}
			c2.close();
		}
		return user;
	}
	
	
	AtomicInteger msgId = new AtomicInteger();
	static boolean isActive = false;
	public static SharedPreferences mSettingsab;
	private static final String LOG = "LOG";
	GoogleCloudMessaging gcm;
    Context context;
    String regid;
    public Notifications notifications;
    /**
     * Passed to the Play services error dialog; onActivityResult only acts on ACCOUNT_WINDOW.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Fetches account data from the server off the main thread. Network or JSON exceptions are
     * only printed and leave accountresult null, which onPostExecute reports as no connection.
     */
    private class GetuserDatathread extends AsyncTask<Void, Integer, Void> {
    	JSONObject accountresult;
    	// Taken on the main thread, where showFragment and saveUserAccountdatatoDB empty the account
    	// for a moment while this task may already run.
    	final String email = account.get("email"), password = account.get("password");
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			
			  try {
				  accountresult = request.getaccount(email, password);
					
			} catch (ClientProtocolException e) {
				
				e.printStackTrace();
			} catch (JSONException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
				
			if (accountresult != null && accountresult.length() > 0) {
				String error = "";
				try {
					// A reply without an "error" key throws here and leaves error empty, so it is
					// treated as success.
					error = accountresult.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (error.length() > 0) {
					
					// Only these three codes log the user out: temp data and caches are cleared,
					// the row is deactivated, AuthActivity is started and this activity finishes.
					// Any other non-empty error is ignored.
					if (error.length() > 0 && (error.equals("105") || error.equals("106") || error.equals("111"))) {
						Utils.clearTmpData(MainActivity.this);
						try {
							Utils.clearCaches(MainActivity.this);
						} catch (IOException e) {
							e.printStackTrace();
						}
						setaccountnotactive();
						Intent intent = new Intent(MainActivity.this, AuthActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					Log.d(LOG, "MAIN accountresult: " +accountresult.opt("id") );
					try {
						// On success the reply is stored and the drawer redrawn from the reloaded
						// row.
						saveUserAccountdatatoDB(accountresult, account.get("email"),  account.get("password"));
						updateDroverUserData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Utils.showToast(getResources().getString(R.string.nointernetconnection), MainActivity.this);
			}				
		}
	}
    
    
    public void startRequest() {
		if (ConnectionDetector.isConnectingToInternet()) {
			new GetuserDatathread().execute();
		} else {
			Utils.showToast(getResources().getString(R.string.nointernetconnection), MainActivity.this);
		}
	}
    
    
    /**
     * Deactivates the row whose id is in the current account map, so it must be called before
     * account is reloaded; afterwards getAccount returns an empty map. The stored registration id
     * and "mEmail" are then cleared.
     */
    public void setaccountnotactive(){				
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("active", "0");
		String where = "id=" + account.get("id");
		database.update("users", updatedValues, where, null);
		
		notifications.storeRegistrationId(context, "");
		
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("mEmail", "");
		editor.commit();			
	}
    
    
    @Override
	public void  onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only ACCOUNT_WINDOW results matter; history is shown when no page, or "main", is stored.
		if (requestCode == ACCOUNT_WINDOW) {
			String curr_page = mSettings.getString("curr_page", "");
			if (curr_page.equals("main") || curr_page.length() == 0) {
				showFragment(0, true);
			}
		}
		
	}
    

	/**
	 * Pages 0..3 map to history, address book, templates and account. The account is reloaded
	 * except for page 3, which keeps the map in memory. A new fragment is committed only when the
	 * page differs from the stored one or showmode forces it. The adapter refresh and the
	 * "curr_page" write happen in every case.
	 */
	public void showFragment(int position, boolean showmode) {
		if (position != 3) {
			account = new HashMap<String, String>();
			account = getAccount();
		}
		
		String curr_page = mSettings.getString("curr_page", "");
		Log.d(LOG, "curr_page " + curr_page);
		
		currdraweritem = position + 1;
		// For example, tapping the current page in the drawer (showmode false) only refreshes the
		// selection, while the back key passes true to rebuild page 0.
		if (!curr_page.equals("" + position) || showmode) {
			// display view for selected nav drawer item

			if (position == 0) {
				Fragment fragment = new HistoryFragment();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
				// update selected item and title
				setTitle(MainManuItems[position]);
				MyAdapter.selectitem(currdraweritem);
				
			} else if (position == 1) {
				Fragment fragment = new AddressBookListFragment();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
				// update selected item and title
				setTitle(MainManuItems[position]);
				MyAdapter.selectitem(currdraweritem);
			} else if (position == 2) {
				Fragment fragment = new TemplatesFragmet();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
						.commit();
				// update selected item and title
				setTitle(MainManuItems[position]);
				MyAdapter.selectitem(currdraweritem);
			}  else if (position == 3) {
				Fragment fragment = new AccountFragment();
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
						.commit();
				// update selected item and title
				setTitle(getString(R.string.account));
				MyAdapter.selectitem(currdraweritem);
			} 
		}
		
		// Needs mAdapter, so showFragment cannot run before prepereDrawer has built it.
		mAdapter.notifyDataSetChanged();
		SharedPreferences.Editor editor = mSettings.edit();
		// commit writes synchronously, so the next read of "curr_page" sees this page.
		editor.putString("curr_page", "" + position);
		editor.commit();
		
	}
	
	
	/**
	 * Every JSON get throws JSONException when its key is missing, and all of them run before any
	 * database write, so a partial reply writes nothing. Whether the row exists is decided by
	 * email, while the update targets the row whose uid equals the server id.
	 */
	public static void saveUserAccountdatatoDB(JSONObject jsonObject, String email, String password) throws JSONException {
		ContentValues updatedValues = new ContentValues();

		updatedValues.put("uid", jsonObject.get("id").toString());
		updatedValues.put("email", email);
		updatedValues.put("password", password);
		updatedValues.put("active", "1");
		updatedValues.put("kpublic", jsonObject.get("api_key_public").toString());
		updatedValues.put("kprivate",jsonObject.get("api_key_private").toString());
		updatedValues.put("name", jsonObject.get("firstName").toString());
		updatedValues.put("country", jsonObject.get("country").toString());
		updatedValues.put("valuta", jsonObject.get("currency").toString());
		updatedValues.put("balance", jsonObject.get("balance").toString());
		updatedValues.put("tarif", jsonObject.get("tariff_name").toString());
		updatedValues.put("tariff_end_date", jsonObject.get("tariff_end_date").toString());
		
		
		String emails_quantity_all = jsonObject.get("emails_quantity_all").toString();
		String emails_quantity_left = jsonObject.get("emails_quantity_left").toString();
		updatedValues.put("emails_quantity_left", emails_quantity_left);
		
		// The percentage left is left * 100 / all, rounded to 2 places; for example 250 left of
		// 1000 gives "25.0".
		String emails_quantityproc_left = Float.toString(Utils.roundFloattodecimap(Float.parseFloat(emails_quantity_left)*100/Float.parseFloat(emails_quantity_all), 2));
		updatedValues.put("emails_quantityproc_left", emails_quantityproc_left);

		String where = "uid=" + jsonObject.get("id").toString();
		
		boolean exists = checkexistuserindb(email);
		Log.d(LOG, "updatedValues " + updatedValues.getAsString("uid"));
		if (exists) {
			database.update("users", updatedValues, where, null);
		} else {
			database.insert("users", null, updatedValues);
		}
		
		// account is static, so the reload is seen by every caller in the activity.
		account.clear();
		account = getAccount();

	}
	
	
	/**
	 * Writes only when name is non-empty; valuta and country are added only when non-empty.
	 * Returns true once the update has been issued, not the number of rows changed.
	 */
	public static boolean UpdateUserAccountdatatoDB( String id, String name, String valuta, String country) throws JSONException {
		boolean result = false;
		ContentValues updatedValues = new ContentValues();
		if (name.length() > 0)  {
			updatedValues.put("name", name);
			if (valuta.length() > 0) {
				updatedValues.put("valuta", valuta);
			}
			
			if (country.length() > 0) {
				updatedValues.put("country", country);
			}
			
			String where = "id=" + id;
			
			database.update("users", updatedValues, where, null);
			result = true;
		}
	

		return  result;
	}
	
	
	
	/**
	 * Returns false for a null or empty email. Otherwise it returns true as soon as a row with
	 * that email has a non-empty id, closing the cursor before returning.
	 */
	public static boolean checkexistuserindb(String email) {
		boolean result = true;
		if (email == null || email.length() == 0) {
			result = false;
		} else {
			Cursor c2  =  database.rawQuery("SELECT * FROM users WHERE email=? ", new String[] { email } );
			 
			 if (c2 != null ) {
				  if  (c2.moveToFirst()) {
					 do {
						 if (c2.getString(c2.getColumnIndex("id")).length() > 0) {
							 c2.close();
							 return result;
						 }
						 
					} while (c2.moveToNext());
				}
				c2.close();
			 }
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Reports "android_" plus the app's versionName. If the package lookup fails it sends just
	 * "android_", and request failures are only printed.
	 */
	private class sendStatthread extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			
			String appverison ="";
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			appverison = "android_" + versionName;
			try {
				request.addstat(appverison);
			} catch (ClientProtocolException e) {
				
				e.printStackTrace();
			} catch (JSONException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
					
		}
	}
	
	
	public void sendStat() {
		// Проверка на наличие интернета	
		if (ConnectionDetector.isConnectingToInternet()) {
			new sendStatthread().execute();
		} else {
			Utils.showToast(getResources().getString(R.string.nointernetconnection), MainActivity.this);
		}
	}
	
	
	
	/**
	 * Builds a login URL with the email, the MD5 of the password and a language code. Only a
	 * Russian default locale gives "ru"; every other language gives "en". The URL is opened with
	 * ACTION_VIEW.
	 */
	public void showFillbalanceUrl() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		String login = account.get("email");
		String passwd = account.get("password");
		try {
			passwd = Utils.MD5(passwd);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String lang = Locale.getDefault().getLanguage();
		String ln ="en";
		if (lang.equals("ru")) {
			ln = "ru";
		} 
		String url = "https://login.brivotix.com/members/login/index?login=" + login + "&pass=" + passwd + "&l=" + ln + "&utm_source=androidapp&utm_medium=mobileapp&utm_campaign=topup&rUrl=%2Fmembers%2Fsms%2Fbilling%2F";
		Uri u = Uri.parse(url);
		i.setData(u);
		startActivity(i);
		
	}
	
	
	@Override
	protected void onResume() {
		// Set by the exit dialog, so the activity finishes instead of coming back.
		if(isclosing) {
        	finish();
        }
		super.onResume();
	}
	
	
	/**
	 * Back is always consumed. It closes an open drawer first, asks to confirm exit on page "0",
	 * and otherwise returns to page 0. The menu key toggles the drawer and then falls through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		String curr_page = mSettings.getString("curr_page", "");
	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	
			if (Drawer.isDrawerOpen(Gravity.START)) {
				Drawer.closeDrawers();
        	} else {
        		if (curr_page.equals("0")) {
    				final AlertDialog ad = new AlertDialog.Builder(this).create();
    		    	ad.setCancelable(false);
    		    	ad.setMessage( this.getString(R.string.confirmexitapptext));
    		    	ad.setButton("OK", new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialog, int which) {
    			        	isclosing = true;
    			            finish();
    			        }
    			    });
    				ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		        @Override
    		        public void onClick(DialogInterface dialog, int which) {
    		            dialog.dismiss();                      
    		        }
    		    });
    				ad.show();
        		} else {
        			showFragment(0, true);
        		}
        	}
			
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				Log.d(LOG, "cliced menu");
				if (Drawer.isDrawerOpen(Gravity.START)) {
					Drawer.closeDrawers();
	        	} else {
	        		Drawer.openDrawer(Gravity.START);
	        	}
			}
			
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;	
		
	}
	
	/**
	 * Returns ctrRuName under a Russian locale and ctrName otherwise. The last matching row wins,
	 * and "" is returned when no row has that code.
	 */
	public static String getCountryNamebyCode(String code) {
		String cname = "";
		Cursor c2  =  database.rawQuery("SELECT * FROM countryes WHERE ctrShortName=? ", new String[] { code} );
		 if (c2 != null ) {
			  if  (c2.moveToFirst()) {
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
	 * Matches the name against both the English and the Russian column, so either language's name
	 * gives the code; "" if none match.
	 */
	public static String getCountryCodebyname(String name) {
		String ccode = "";
		Cursor c2  =  database.rawQuery("SELECT * FROM countryes WHERE ctrName=? OR ctrRuName=?", new String[] { name, name } );
		 if (c2 != null ) {
			  if  (c2.moveToFirst()) {
				  do {

					ccode = c2.getString(c2.getColumnIndex("ctrShortName"));
	 					
					  
				 } while (c2.moveToNext());
			}
			c2.close();
		 }
		return ccode;
	}
	
	
	/**
	 * Confirming runs the same logout sequence as the server error codes: clear data and caches,
	 * deactivate the row, open AuthActivity and finish.
	 */
	public void showexitdialog() {
		final AlertDialog ad = new AlertDialog.Builder(this).create();
    	ad.setCancelable(false);
    	ad.setMessage( this.getString(R.string.confirmexittext));
    	ad.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Utils.clearTmpData(MainActivity.this);
	        	try {
					Utils.clearCaches(MainActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	
		    	setaccountnotactive();
					Intent intent = new Intent(MainActivity.this, AuthActivity.class);
					startActivity(intent);
				    finish();
	        }
	    });
		ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();                      
	        }
	    });
		ad.show();
	}
	
	
	/**
	 * Called after a successful refresh. The adapter is rebuilt and the panel refilled only when
	 * an active account exists.
	 */
	public void updateDroverUserData() {
		account = getAccount();
		
		if (account.size() > 0) {
			mAdapter = new MyAdapter(MainManuItems, menuIcons, account, MainActivity.this, currdraweritem);
			mRecyclerView.setAdapter(mAdapter);
			prepreBalanceTarif();
		}
		Log.d(LOG, "accountupdated " + account.get("email"));
	}
}
