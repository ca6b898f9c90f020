/*
 * Lets the user view and edit an account's name, country and currency. onCreate opens the local
 * database and builds the currency and country lists, then reads the account map from the intent
 * extras and finishes early if it is missing or empty; only after that are the views wired. The
 * name is edited inside an action mode whose end triggers saveNewname, while country and currency
 * are chosen in single-choice dialogs. Each change starts an AsyncTask that shows the swipe
 * spinner, sends the edit off the UI thread, and passes a non-empty reply to renderresultdata,
 * which updates the map, preferences and database.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountContact extends ActionBarActivity {
	//Map for Serializable
	static Map<String, String> account = new HashMap<String, String>();
	/**
	 * Opened in onCreate on the "Sendpulsesettings" file; change flags are written here for other
	 * screens to read.
	 */
	SharedPreferences mSettings;
	TextView currencylbl,countrylbl;
	/**
	 * Created first in onCreate; saveUserName checks it before starting a network task.
	 */
	public static ConnectionDetector ConnectionDetector;
	EditText username;
	SwipeRefreshLayout swipeLayout;
	/**
	 * countryes holds country names in dialog order. currencylist holds codes at the same
	 * positions as the localized labels in currencyspinerlist.
	 */
	ArrayList<String> countryes,currencylist;
	//Db config
	public static String DB_PATH;
	public String DB_NAME = "Sendpulsedb.sqlite";
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	/**
	 * Static handle set in onCreate; getCountryList queries it, so it must be opened before that
	 * call.
	 */
	public static SQLiteDatabase database;
	List<String> currencyspinerlist;
	public GAutils GAutils;
	/**
	 * amode lets the popup's discard item end the running mode. cab stops the focus and click
	 * listeners from starting a second mode while one is active.
	 */
	public ActionMode amode;
	public boolean cab = false;


    //Action mode used while the user name is being edited
	private ActionMode.Callback	 mCallback = new ActionMode.Callback() {

	    //Set the title and mark the CAB as active
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The title is drawn in white through Html. Returning false tells the framework the
			// menu needed no change. amode is kept so showPopup can finish the mode.
			mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.name) + "</font>"));
			amode = mode;

			//CAB is enable
			cab = true;
			return false;
		}

        //Called when the CAB is destroyed.
		public void onDestroyActionMode(ActionMode mode) {
            //Save if the name is change
			saveNewname();

			//CAB is disable
			cab = false;
			amode = null;

		}

		//Called when the CAB is first created; inflate its menu.
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.main, menu);

			return true;
		}

        //Called when the user clicks an item of the CAB.
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Returns false even for the settings item, which only opens the discard popup
			// anchored on that item's view.
			boolean b = false;
			switch (item.getItemId()) {
			case R.id.action_settings:
				showPopup(item.getItemId());
				break;
			default:
			}
			return b;
		}

	};


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionDetector = new ConnectionDetector(getApplicationContext());
		setContentView(R.layout.account_data);

		// Status bar color is available from API 21
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor( getResources().getColor(R.color.primarystatusbar));
		}

		// The opened database goes into the static field that getCountryList reads two calls
		// later, so this order is required.
		db dbOpenHelper = new db(this, DB_NAME);
		database = dbOpenHelper.openDataBase();

		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        //Set Action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.contactdetails));

		Bundle bundle = getIntent().getExtras();
		// Both lists are built before the extras check; the dialogs and prepereInterface rely on
		// them.
		prepereValutalists();
		getCountryList();

		if (bundle != null) {
			// The account arrives as a Serializable map under "HashMapaccount". Missing extras, a
			// null map or an empty map all finish the activity and return before any view is
			// wired.
			account = (Map<String, String>) bundle.getSerializable("HashMapaccount");
			Log.d("LOG", "account is" + (account == null ? null : account.get("email")));
			if (account == null || account.size() == 0) {
				finish();
				return;
			}

		} else {
			finish();
			return;
		}
		prepereInterface();
		prepereSwipeDown();

		
	}
	
	public void prepereSwipeDown() {
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
	        // 24dp becomes pixels for the spinner offset; for example, at density 2.0 that is 48
	        // px. Pull-to-refresh is disabled, so the spinner appears only when a task sets it.
	        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
	        swipeLayout.setProgressViewOffset(false, 0, offset);
	        swipeLayout.setEnabled(false);
	}

    //Set back button on the Action bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			finish();
			b = true;
			break;

		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
	
	public void prepereInterface() {
		TextView useremail;

		useremail = (TextView) findViewById(R.id.useremail);
		// Each field is filled only when its value is present and non-empty; otherwise the
		// layout's own text stays.
		if (account.get("email") != null && account.get("email").length() > 0) {
			useremail.setText(account.get("email"));
		}

		username = (EditText) findViewById(R.id.username);
		String uname = account.get("name");
		if (uname != null && uname.length() > 0) {
			username.setText(uname);
		}
		// Focus is moved to the root so the EditText does not start focused, which would open the
		// action mode at once through the focus listener.
		username.clearFocus();
        //Set correct Focus
		View rootl = findViewById(R.id.rootl);
		rootl.requestFocus();

        //Start Action mode when the user click in the EditText
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					if (!cab) {
						startSupportActionMode(mCallback);
					}
				}
			}
		});
		username.setOnClickListener(new View.OnClickListener() {
			public void onClick(View param) {
				if (cab == false) {
					startSupportActionMode(mCallback);
				}
			}
		});

		currencylbl  = (TextView) findViewById(R.id.currencylbl);
		countrylbl = (TextView) findViewById(R.id.countrylbl);

		String country = account.get("country");
		String currency = account.get("valuta");

		if (country != null && country.length() > 0) {
			// The account stores a country code, which is turned into a display name for the
			// label.
			String countryname = MainActivity.getCountryNamebyCode(country);
			countrylbl.setText(countryname);
		}
		if (currency != null && currency.length() > 0) {

			// The currency code is used as a string resource name, so "USD" resolves to
			// R.string.USD, the same label prepereValutalists puts in the list. showValutaDialog
			// relies on this to find the checked item by text.
			int currencyid = getResources().getIdentifier(currency, "string", getPackageName());
        	currencylbl.setText(getString(currencyid));

		}

        //Country and currency views set Click Listeners
		LinearLayout countryview = (LinearLayout) findViewById(R.id.countryview);
		LinearLayout currencyview = (LinearLayout) findViewById(R.id.currencyview);

		countryview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCountyresDialog();

			}
		});
		
		currencyview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showValutaDialog();
			}
		});
	}
	
	public void prepereValutalists() {
		
		// Index i in both lists is the same currency; the dialog maps a chosen label back to its
		// code by position, so index 2 gives "GBP".
		currencyspinerlist = new ArrayList<String>();
		currencyspinerlist.add(getString(R.string.USD));
		currencyspinerlist.add(getString(R.string.EUR));
		currencyspinerlist.add(getString(R.string.GBP));
		currencyspinerlist.add(getString(R.string.UAH));
		currencyspinerlist.add(getString(R.string.RUB));

		currencylist = new ArrayList<String>();
		currencylist.add("USD");
		currencylist.add("EUR");
		currencylist.add("GBP");
		currencylist.add("UAH");
		currencylist.add("RUB");
	}
	
	public void getCountryList(){
		countryes = new ArrayList<String>();
		String cname;
    	// Russian reads and sorts by the Russian name column; every other language uses the
    	// English one.
    	final String lang = Locale.getDefault().getLanguage();
    	String order;
    	if(!lang.equals("ru"))
    		order = "ctrName";
    	else
    		order = "ctrRuName";
    	
        // The bound "1" makes the condition true for every row, so all countries come back sorted
        // by the chosen column.
        Cursor cursor = database.rawQuery("SELECT * FROM countryes WHERE ? ORDER BY " + order, new String []{"1"});
        if (cursor != null && cursor.moveToFirst()) {
    		do {
    			if(!lang.equals("ru"))
    				cname = cursor.getString(cursor.getColumnIndex("ctrName"));
    			else
    				cname = cursor.getString(cursor.getColumnIndex("ctrRuName"));
    			 countryes.add(cname);
    		} while (cursor.moveToNext());
    	}
        cursor.close();

		// Four names are moved to the top. Each is removed and reinserted at index 0, so the last
		// one handled ends up first. In English the list starts Ukraine, Russian Federation,
		// Kazakhstan, Moldavia, and the rest follow alphabetically.
		if (countryes != null && countryes.size() > 0) {
			if (!lang.equals("ru")) {
				int index;

				index = countryes.indexOf("Moldavia");
				Log.d("LOG", "index " + index);
				countryes.remove(index);
				countryes.add(0, "Moldavia");

				index = countryes.indexOf("Kazakhstan");
				countryes.remove(index);
				countryes.add(0, "Kazakhstan");

				index = countryes.indexOf("Russian Federation");
				countryes.remove(index);
				countryes.add(0, "Russian Federation");

				index = countryes.indexOf("Ukraine");
				countryes.remove(index);
				countryes.add(0, "Ukraine");

			}
			else{
				int index;

				index = countryes.indexOf("Молдова");
				countryes.remove(index);
				countryes.add(0, "Молдова");

				index = countryes.indexOf("Казахстан");
				countryes.remove(index);
				countryes.add(0, "Казахстан");

				index = countryes.indexOf("Россия");
				countryes.remove(index);
				countryes.add(0, "Россия");

				index = countryes.indexOf("Украина");
				countryes.remove(index);
				countryes.add(0, "Украина");
			}

		}

		Log.d("LOG", "countryes " + countryes);
	}

    //Creating Popup menu when the user click on a item in the Action menu
	public void showPopup(int id) {
		// The popup is anchored on the view of the action item that was tapped, found by its id.
		View v = findViewById(id);
		PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				// Discard puts back the stored name, or clears the field if there is none, before
				// finishing the mode, so the save on destroy sees no change.
				case R.id.discard: {

					String uname = account.get("name");
					if (uname != null && uname.length() > 0) {
						username.setText(uname);
					} else {
						username.setText("");
					}
					amode.finish();
					break;
				}

				default:
					break;

				}
				return true;
			}
		});

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.discard_in_drop_down_menu, popup.getMenu());
		popup.show();
	}

	public void saveNewname() {
		// The keyboard is hidden whether or not anything is saved.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(username.getWindowToken(), 0);

		// save name on server

		String newname = username.getText().toString();
		// A send happens only for a non-empty name that differs from the stored one. For example,
		// with no stored name, "Bob" is sent. An emptied field is not sent; the stored name is put
		// back if one exists.
		if (!newname.equals(account.get("name"))) {
			Log.d("LOG", "new name " + newname);
			if (newname.length() > 0) {
				String uname = account.get("name");
				if (uname == null || uname.length() == 0) {
					uname = "";
				}
				if (!newname.equals(uname)) {
					saveUserName(newname);
				}

			} else {
				String uname = account.get("name");
				if (uname != null && uname.length() > 0) {
					username.setText(uname);
				}
			}

		}

	}

    //Check internet connection and send a request to save the edited user name
    public void saveUserName(String newname){
        // When offline, only a toast is shown; the typed name stays in the field but not in the
        // account map.
        if ( ConnectionDetector.isConnectingToInternet() ) {
            editUserNamethread edituserName_ = new editUserNamethread();
            edituserName_.execute(newname);
        }else{
            Utils.showToast(getResources().getString(R.string.nointernetconnection),AccountContact.this);
        }
    }

    //Show the saved message and store the edited name locally
	public void renderresultdata(JSONObject result, String method) throws JSONException {
		Log.d("LOG", "editaccount jsonObject: " + result);
		// Every task passes "editaccount", so all three kinds of edit take this path.
		if (method.equals("editaccount")) {
			String error = "";

			try {
				// A reply without an "error" key throws here; the exception is caught, error stays
				// empty, and the reply counts as a success.
				error = result.get("error").toString();
				Log.d("LOG", "error: " + error);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (error.length() > 0) {
				Log.d("LOG", "error: " + error);
			} else {
				Utils.showToast(getString(R.string.saved), AccountContact.this);
				// Whichever task produced the reply, the name field's current text is written into
				// the map and then the database, and "accountchanged" is set to "1".
				account.put("name", username.getText().toString());
				SharedPreferences.Editor meditor = mSettings.edit();
				meditor.putString("accountchanged", "1");
				meditor.commit();

				// If the local update returns false, a "not available" toast is shown, but the map
				// and preference changes are kept.
				boolean usersave = MainActivity.UpdateUserAccountdatatoDB(account.get("id").toString(), username.getText().toString(), "", "");
				if (!usersave) {
					Utils.showToast(getString(R.string.name) + " " + getString(R.string.notavailable), AccountContact.this);
				}

			}

		}
	}
	
	 public void showCountyresDialog() {
	    	
			// The checked item is found by the label's text. A label that matches no list entry
			// gives -1, so nothing is preselected.
			int chekedindex = countryes.indexOf(countrylbl.getText().toString());

			final CharSequence[] charSequenceItems = countryes.toArray(new CharSequence[countryes.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(AccountContact.this);

			builder.setTitle(getString(R.string.country));

			builder.setSingleChoiceItems(charSequenceItems, chekedindex, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {

					// A request is sent only for a different choice, with the name converted to a
					// code. The label updates at once, before the server replies.
					if (!countrylbl.getText().toString().equals(countryes.get(item))) {

						String ccode = MainActivity.getCountryCodebyname(countryes.get(item));
						EditCountrythread editcountry_ = new EditCountrythread();
						editcountry_.execute(ccode);

					}
					countrylbl.setText(countryes.get(item));
					dialog.dismiss();
				}

			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create();
			builder.show();
			
		}
	    
	    public void showValutaDialog() {
	    	
			int chekedindex = currencyspinerlist.indexOf(currencylbl.getText().toString());

			final CharSequence[] charSequenceItems = currencyspinerlist.toArray(new CharSequence[currencyspinerlist.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(AccountContact.this);

			builder.setTitle(getString(R.string.valuta));

			builder.setSingleChoiceItems(charSequenceItems, chekedindex, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {

					if (!currencylbl.getText().toString().equals(currencyspinerlist.get(item))) {

						// The code is taken from the same position as the chosen label.
						String newcurrency = currencylist.get(item);
						EditCurrencythread editcurrency_ = new EditCurrencythread();
						editcurrency_.execute(newcurrency);
					}
					
					currencylbl.setText(currencyspinerlist.get(item));
					dialog.dismiss();
				}

			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create();
			builder.show();
			
		}
	    
	    /**
	     * Sends the chosen currency code in the second argument of the edit call, with empty
	     * strings in the other two.
	     */
	    private class EditCurrencythread extends AsyncTask<String, Integer, Void> {
			
			JSONObject editresult ;
			
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner stays visible until onPostExecute clears it.
				swipeLayout.setRefreshing(true);
			}
			
			protected Void doInBackground(String... params) {
				String cc = null;
				if(params.length >0)	{
					cc = params[0];
				}
				try {
					// Any of these exceptions is printed and leaves editresult null, which
					// onPostExecute reports as no connection.
					editresult  = Request.editaccount("", cc, "");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				swipeLayout.setRefreshing(false);
				try {
					if (editresult != null) {
						// An empty reply is ignored without a message; only a null reply shows the
						// toast.
						if (editresult != null && editresult.length() > 0) {
							renderresultdata(editresult, "editaccount");
						} 
					}else{
						Utils.showToast(getResources().getString(R.string.nointernetconnection), AccountContact.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	    
		private class EditCountrythread extends AsyncTask<String, Integer, Void> {
			
			JSONObject editresult ;

			protected void onPreExecute() {
				super.onPreExecute();
				swipeLayout.setRefreshing(true);
			}
			
			protected Void doInBackground(String... params) {
				String cc = null;
				if(params.length >0)	{
					cc = params[0];
				}
				try {
					// The country code goes in the first argument, with empty strings in the other
					// two.
					editresult  = Request.editaccount(cc, "", "");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				swipeLayout.setRefreshing(false);
				try {

					   if (editresult != null) {
							if (editresult != null && editresult.length() > 0) {
								renderresultdata(editresult, "editaccount");
							} 
					   }else{
		            	   Utils.showToast(getResources().getString(R.string.nointernetconnection), AccountContact.this);
		               }
					} catch (JSONException e) {
						e.printStackTrace();
					}			
			}
		}

       //Edit User name
		public class editUserNamethread extends AsyncTask<String, Integer, Void> {

			JSONObject editresult ;
			String newusername;

			protected void onPreExecute() {
				super.onPreExecute();
				// "contactchanged" is written before the request, so it is set even when the save
				// fails.
				SharedPreferences.Editor meditor =  mSettings.edit();
				meditor.putString("contactchanged","1");
				meditor.commit();
				Log.d("LOG","contactchanged!");
				swipeLayout.setRefreshing(true);
			}

			protected Void doInBackground(String... params) {
				String newname = null;
				if(params.length >0)	{
					newname = params[0];
				}

				newusername = newname;

				try {
					// The new name goes in the third argument, with empty strings in the first
					// two.
					editresult  = Request.editaccount( "", "", newname);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					swipeLayout.setRefreshing(false);
					// Unlike the other two tasks, here an empty reply also shows the no-connection
					// toast.
					if (editresult != null && editresult.length() > 0) {
						renderresultdata(editresult, "editaccount");
					} else {
						Utils.showToast(getResources().getString(R.string.nointernetconnection), AccountContact.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}			
	 	 }}
	

}
