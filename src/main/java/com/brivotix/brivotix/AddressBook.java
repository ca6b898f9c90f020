/*
 * Shows one address book passed in through the intent extra "HashMapadressbook", and lets the user
 * refresh, rename or delete it, add subscribers to it, import Google contacts, or pick it for a
 * mailing. onCreate shows the passed map at once through setAbdata, then GetAB starts
 * GetAddressbooksthread, whose reply goes through renderresultdata and parseAddressboksData and
 * replaces the map before setAbdata runs again. The map `ab` is shared state: every background
 * task reads its "id", and the UI reads its counts. Other screens exchange data with this one only
 * through SharedPreferences: picked addresses arrive under "emails", and changes are reported out
 * under "abchanged" and the "choosedab*" keys. Each network task other than addrecipiantsthread
 * turns on the swipeLayout spinner in onPreExecute and turns it off in onPostExecute.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook extends ActionBarActivity {
	/**
	 * Static and recreated on every onCreate; only addrecipiantsifneed uses this one, while GetAB
	 * and deleteadrbooks check MainActivity's detector instead.
	 */
	public static ConnectionDetector ConnectionDetector;
	
	protected static final int VIEW_NUMBERS = 200;
	/**
	 * ADD_SUBSCRIBERS and SHOW_SUBSCRIBERS are the request codes that onActivityResult branches
	 * on.
	 */
	protected static final int ADD_SUBSCRIBERS = 400;
	protected static final int VIEW_DESCR_EDITOR = 100;
	protected static final int SHOW_SUBSCRIBERS = 500;
	TextView recipcount,abdatecreation,variableslabl,subscriberscount,exceptcount,bookdescription;
	/**
	 * OAuth2 scope string that Authenticate passes to GoogleAuthUtil.getToken together with the
	 * saved account name.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/contacts.readonly";
    /**
     * Values are all strings, with keys id, name, creationdate, active_email_qty, all_email_qty,
     * inactive_email_qty and variables; counts are turned into numbers with Integer.parseInt only
     * where they are compared.
     */
    Map<String, String> ab = new HashMap<String, String>();
    /**
     * Addresses split from the "emails" preference in onActivityResult; addrecipiantsthread reads
     * this list on its background thread.
     */
    List<String> chosedrlist;
    
    /**
     * Result of the import screen is handled the same way as ADD_SUBSCRIBERS, by reading "emails".
     */
    protected static final  int RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST = 1000;
    ArrayAdapter<String> ga_adapter;
    Dialog accountDialog;
    ListView accountslist;
    private AccountManager mAccountManager;
    
    /**
     * Filled once in onCreate; ga_adapter is built over this same array, so a list position in
     * pickUserAccount indexes it directly.
     */
    String[] avail_accounts;
    SwipeRefreshLayout swipeLayout;
	/**
	 * Holds the short-lived "emails" and "emails_type" values that the picker screens write back.
	 */
	public static final String APP_PREFERENCES = "SendpulsesettingsAB";
	/**
	 * Shared with other screens: holds "mEmail", "abchanged", "abrecipiantschanged" and the chosen
	 * book for sending.
	 */
	public static final String APP_PREFERENCES2 = "Sendpulsesettings";
	public GAutils GAutils; 
	SharedPreferences mSettings,mSettingsmain;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionDetector = new ConnectionDetector(getApplicationContext());

		setContentView(R.layout.activity_address_book);
		// Both preference files must be open before prepereInterface, which writes to mSettings.
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
		// The swipe layout must exist before GetAB, because every task's onPreExecute or
		// onPostExecute touches it.
		prepereSwipeDown();
		ab = new HashMap<String, String>();
		chosedrlist = new ArrayList<String>();		
		
		 avail_accounts = getAccountNames();
         // The adapter keeps the array's order, so item position n maps to avail_accounts[n].
         ga_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, avail_accounts);
		
		
		// Besides finding views, this clears "emails" so that addresses left from an earlier visit
		// are not added on the first onActivityResult.
		prepereInterface();
		Bundle bundle = getIntent().getExtras();
        if (bundle != null){
        	// Unchecked cast of the extra; a missing bundle, a null map or an empty map all end
        	// the activity.
        	ab = (Map<String, String>) bundle.getSerializable("HashMapadressbook");
        	Log.i("LOG", "item " + ab);
        	if (ab != null && ab.size() != 0)
        	{
        	// The passed values are shown right away; GetAB then replaces them with the server
        	// copy.
        	setAbdata();// заполняем поля
        	GetAB();// загружаем адресную книгу
        	}
        	else
        	{
        		// finish() does not return from onCreate, so the toolbar and screen tracking below
        		// are still set up.
        		finish();
        	}
        } else  {
        	finish();
        } 
		
		ToolBarInit();
		
		
        GAutils = new GAutils(this);
        GAutils.setscreen("Экран Редактирование адр. книги");
	}

	
	/**
	 * Returns the names of all accounts of the Google type, in AccountManager order, or an empty
	 * array when there are none; it also keeps the AccountManager in a field.
	 */
	private String[] getAccountNames() {
	  mAccountManager = AccountManager.get(this);
	  Account[] accounts = mAccountManager.getAccountsByType(
	      GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
	  String[] names = new String[accounts.length];
	  for (int i = 0; i < names.length; i++) {
	    names[i] = accounts[i].name;
	  }
	  return names;
	}

	public void handleException(final UserRecoverableAuthException e) {
		}
	
	/**
	 * With no Google accounts it only shows an alert; otherwise it shows a list dialog whose click
	 * saves the chosen name and starts Authenticate.
	 */
	private void pickUserAccount() {
        if (avail_accounts.length != 0) {
            accountDialog = new Dialog(this);
            accountDialog.setContentView(R.layout.accounts_dialog);
            accountDialog.setTitle(getString(R.string.selectgoogleaccount));

            accountslist = (ListView) accountDialog.findViewById(R.id.list);
            accountslist.setAdapter(ga_adapter);
            accountslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // commit() is synchronous, so "mEmail" is stored before
                    // Authenticate.onPreExecute reads it on the next line's execute.
                    SharedPreferences.Editor meditor = mSettingsmain.edit();
                    meditor.putString("mEmail", avail_accounts[position]);
                    meditor.commit();

                    accountDialog.cancel();
                    new Authenticate().execute();

                }
            });

            accountDialog.show();

        } else {
        	Utils.showAlert(this, getString(R.string.nogoogleacfound), getString(R.string.addgoogleaccount));
            
        }

    }
	
		
	/**
	 * The layout serves only as a progress spinner for the network tasks.
	 */
	public void prepereSwipeDown()
	{
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
		        android.R.color.holo_green_light,
		        android.R.color.holo_orange_light,
		        android.R.color.holo_red_light);
		// Disabled so a pull gesture never triggers a refresh; the spinner is shown only by
		// setRefreshing calls.
		swipeLayout.setEnabled(false);
	}

		
	public void prepereInterface()
	{
		// Resets the picker hand-off keys so that onActivityResult finds an empty string and
		// TextUtils.split yields no addresses until a picker writes new ones.
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("emails", "");
		editor.putString("emails_type", "");
		editor.commit();
		
		subscriberscount = (TextView)findViewById(R.id.subscriberscount);		
		variableslabl = (TextView)findViewById(R.id.variableslabl);
		abdatecreation = (TextView)findViewById(R.id.abdatecreation);
		
		// The send button stores the current book as the chosen one in the shared preferences and
		// closes the screen; nothing happens while the map is empty.
		FloatingActionButton sending = (FloatingActionButton) findViewById(R.id.sending_fab);
		sending.setIcon(R.drawable.ic_mail_grey600_24dp);
        sending.setSize(FloatingActionButton.SIZE_NORMAL);
        sending.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("LOG", "abook " + ab);
				if (ab.size() > 0 ) {
					String active_email_qty = ab.get("active_email_qty");
					String inactive_email_qty = ab.get("inactive_email_qty");		
					Log.d("LOG", "active_email_qty: " +  active_email_qty + " inactive_email_qty: " +  inactive_email_qty);
					// Example: active "5" and inactive "0" pass and the book is chosen; active "0"
					// and inactive "0" show the no-recipients toast.
					if (inactive_email_qty != null && active_email_qty != null && Integer.parseInt(active_email_qty) > 0
							|| Integer.parseInt(inactive_email_qty) > 0){
						SharedPreferences.Editor editor = mSettingsmain.edit();
						editor.putString("choosedabname", ab.get("name"));						
						editor.putString("choosedabrecipiants", ab.get("all_email_qty"));
						editor.putString("choosedabid", ab.get("id"));						
						editor.putString("choosedabvariables", ab.get("variables"));
						// "abchosedforsend" = "1" tells the receiving screen that the choosedab*
						// values are fresh.
						editor.putString("abchosedforsend", "1");
						editor.commit();	
				         finish();
					}
					else
					{
					 	Utils.showToast(getString(R.string.norealrecipiants), AddressBook.this);
					}
				}
					 
			}
		});        
		
		
		// Opens the subscriber picker; its picks come back through the "emails" preference, not
		// through the result Intent.
		FloatingActionButton addbookfab = (FloatingActionButton) findViewById(R.id.add_fab);
		addbookfab.setSize(FloatingActionButton.SIZE_NORMAL);
		addbookfab.setIcon(R.drawable.ic_person_add_white_24dp);
		addbookfab.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	       	 Intent intent = new Intent(AddressBook.this, ChoseSubscribersDialog.class);
		     startActivityForResult(intent, ADD_SUBSCRIBERS);
	        }});
		
		LinearLayout subscribersrow = (LinearLayout)findViewById(R.id.subscribersrow); 
		subscribersrow.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	
	        	// A count of "0" does nothing; for more than zero it opens ABSubscribers with the
	        	// same map under the same extra key used to start this screen.
	        	if (Integer.parseInt(ab.get("all_email_qty")) > 0) 
	        	{
	        	 Intent intent = new Intent(AddressBook.this, ABSubscribers.class);	        	
	        	 Bundle extras = new Bundle();
	 			   extras.putSerializable("HashMapadressbook", (Serializable)ab);
	 			   intent.putExtras(extras);
		         // On return, onActivityResult reloads the book only if ABSubscribers set
		         // "abrecipiantschanged" to "1".
		         startActivityForResult(intent, SHOW_SUBSCRIBERS);
	        	}
	        	
	        	
	        }});
		
	}
	
	/**
	 * Takes a View so it can act as a click handler; unlike the popup menu path, it opens the
	 * import screen without checking for a saved Google account.
	 */
	public void  openimport(View v)
	{
		
		Intent intent = new Intent(this, ImportGmailContactsActivity.class);
		startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);
	}
	
	
	    
	   public void ToolBarInit()
	   {
		   
		   
			// Setup Toolbar
		   Toolbar actionBar;
		   // The toolbar stands in for the action bar, so getSupportActionBar() in showPopup
		   // refers to it.
		   actionBar = (Toolbar) findViewById(R.id.actionBar);
		    setSupportActionBar(actionBar);
			Drawable upArrow = getResources().getDrawable(R.drawable.white_back);
			// Tints the back arrow white to match the white title text.
			upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
			actionBar.setNavigationIcon(upArrow);
			actionBar.setTitleTextColor(getResources().getColor(R.color.white));
		    
		    actionBar.setOnMenuItemClickListener(
		        new Toolbar.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
		                return false;
		            }
		        });
		    
		    // The navigation arrow just closes the screen; results are passed through preferences,
		    // so no result is set.
		    actionBar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                AddressBook.this.finish();
	            }
	        });
			
		    // The menu is inflated straight into the toolbar, in addition to onCreateOptionsMenu.
		    actionBar.inflateMenu(R.menu.main);			
		    getSupportActionBar().setTitle("");
		    
		    // Replaces the listener set above, so every toolbar item opens the popup anchored at
		    // the action_settings view.
		    actionBar.setOnMenuItemClickListener(
		    new Toolbar.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
		            	showPopup(R.id.action_settings);
		            	return true;
		            }
		        });
		    
	   }
	   

		/**
		 * Inflates the same menu resource that ToolBarInit inflates into the toolbar.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean val = true;
			switch (item.getItemId()) {
	        // Handles the home button as a back action, the same as the toolbar navigation click.
	        case android.R.id.home:
	            finish();
	            val = true;
	            break;
		        case R.id.action_settings:
		        	// Opens the popup and still passes the item to the superclass for its return
		        	// value.
		        	showPopup(R.id.action_settings);
	            val = super.onOptionsItemSelected(item);
	            break;
	        default:
	            val = super.onOptionsItemSelected(item);
	       }

	       return val;
		}
		
		
		/**
		 * показать выпадающее меню действий с адресной книгой
		 * 
		 * **/
		public void showPopup(int id) {
		    // The popup is anchored to the view with the given id, and its theme comes from the
		    // toolbar's themed context.
		    View v = findViewById(id);
		    PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	                switch (item.getItemId()) {
	                    case R.id.changetitle:
	                    	showChangetitleForm();
	                        break;
	                    case R.id.removebook:
	                    	deleteadrbooks();
	                        break;
	                    case R.id.googleimport:
	                    	
	                    	// If an account email is already saved, the import opens at once;
	                    	// otherwise a dialog offers to pick an account first.
	                    	String googleemail = mSettingsmain.getString("mEmail", "");
	                    	if (googleemail.length() > 0)
	                    	{
	                    		Intent intent = new Intent(AddressBook.this, ImportGmailContactsActivity.class);
	                    		startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);	
	                    	}
	                    	else
	                    	{
	                    	 
	                    	    AlertDialog ad = new AlertDialog.Builder(AddressBook.this).create();  
	                    	    ad.setCancelable(false); // This blocks the 'BACK' button  
	                    	    ad.setTitle(getString(R.string.nogoogleacfound));  
	                    	    ad.setMessage(getString(R.string.googleimporttext)); 
	                    	    ad.setButton(getString(R.string.enter), new DialogInterface.OnClickListener() {  
	                    	        @Override  
	                    	        public void onClick(DialogInterface dialog, int which) {  
	                    	            	// Picking an account leads to Authenticate, which
	                    	            	// opens the import screen when it finishes.
	                    	            	pickUserAccount();
	                    	            dialog.dismiss();                      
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
	                    	
	                        break;
	                    default:
	                        break;
	                }
	                // Every item counts as handled, including unknown ones.
	                return true;
	            }
	        });

		    popup.getMenuInflater().inflate(R.menu.drop_down_ab_page, popup.getMenu());
		    popup.show();
		}
		
		
		
		/**
		 * Gets an OAuth token for the saved account off the UI thread and then opens the import
		 * screen whether or not a token was obtained.
		 */
		private class Authenticate extends AsyncTask<String, String, String> {

	        ProgressDialog pDialog;
	        String mEmail;

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            pDialog = new ProgressDialog(AddressBook.this);
	            pDialog.setMessage(getString(R.string.authenticating) + "...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(true);
	            // Read on the UI thread before doInBackground starts, after pickUserAccount has
	            // committed the value.
	            mEmail = mSettingsmain.getString("mEmail", "");
	            pDialog.show();
	        }

	        @Override
	        protected void onPostExecute(String token) {
	            pDialog.dismiss();
	            // The token is null after any caught exception in doInBackground, which gives the
	            // error toast.
	            if(token != null){
	            	mSettingsmain.edit();
	                Utils.showToast(MainActivity.mSettings.getString("mEmail", "")
	            	    + " " + getString(R.string.isauthenticated), AddressBook.this);                

	            }else{
	            	Utils.showToast(getString(R.string.autherror), AddressBook.this);
	            }
	            
	            // The import screen opens in both branches; its result is handled by the
	            // RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST branch of onActivityResult.
	            Intent intent = new Intent(AddressBook.this, ImportGmailContactsActivity.class);
        		startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);
	        }

	        @Override
	        protected String doInBackground(String... params) {
	        	
	            String token = null;

	            try {
	                // getToken blocks on the network, which is why it runs in doInBackground.
	                token = GoogleAuthUtil.getToken(
	                        AddressBook.this,
	                        mEmail,
	                        SCOPE);
	            } catch (IOException e) {
	                Log.e("IOException",e.toString());
	            } catch (UserRecoverableAuthException userAuthEx) {
	                // Start the user recoverable action using the intent returned by getIntent()
	                startActivityForResult(userAuthEx.getIntent(),
	                        1001);
	                Log.e("AuthException",userAuthEx.toString());
	            } catch (GoogleAuthException fatalAuthEx) {
	                Log.e("GoogleAuthException",fatalAuthEx.toString());
	            }
	            // Null unless getToken returned normally.
	            return token;
	        }

	    }
	      
	
	   /**
	    *  загружаем данные адрессной книги
	    *  
	    *  **/
    public void GetAB()
  	 {
  			// Only starts the load when MainActivity's detector reports a connection; otherwise it
  			// shows a toast and the current values stay on screen.
  			if(MainActivity.ConnectionDetector.isConnectingToInternet()){
  				new GetAddressbooksthread().execute();			
              }
              else
              {
          		 Utils.showToast(this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
              }
 		 
  	 }
	   

	   /**
	    * Only the "getAddressbook" method is handled here; the tasks that use other method names
	    * have their own renderresultdata.
	    */
	   public void renderresultdata(JSONObject jsonObject, String method) throws JSONException 
		{
			 Log.d("LOG", "result: " + jsonObject);
			 if(method.equals("getAddressbook"))
			 {
			 String error = "";
				try {
					// A reply with no "error" key throws here, the exception is caught, and error
					// stays "", so the reply is treated as a success.
					error = jsonObject.get("error").toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}	
				if (error.length() > 0) {
					Log.d("LOG", "error: " + error);							
					// The "No addressbook" error is silent; any other error shows the connection
					// toast.
					if(!error.equals("No addressbook")){
						Utils.showToast(this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
					}
				}
			 else
				{		
				 // A success reply must have a "result" object; otherwise the JSONException goes
				 // up to onPostExecute, which catches it.
				 JSONObject result = (JSONObject)jsonObject.get("result");
				 parseAddressboksData(result);
				}
			 }
		}
		
		/**
		 * парсим данные по адр. кните
		 * **/
		public void parseAddressboksData(JSONObject result) throws JSONException
		{
			// The map is replaced, not merged; if any key below is missing, getString throws and
			// `ab` is left with only the keys put so far.
			ab = new HashMap<String, String>();
		
			   ab.put("id", result.getString("id"));
	           ab.put("name", result.getString("name"));
	           ab.put("creationdate", result.getString("creationdate"));
	           ab.put("active_email_qty", result.getString("active_email_qty"));
	           ab.put("all_email_qty", result.getString("all_email_qty"));
	           ab.put("inactive_email_qty", result.getString("inactive_email_qty"));
	           // Stores the variables array as its JSON text; the send button later saves this
	           // text as "choosedabvariables".
	           ab.put("variables", result.getString("variables"));
	           
	           // The same field read again as an array; the label changes only when the array has
	           // entries.
	           JSONArray vars = result.getJSONArray("variables");	 
	           Log.d("LOG", "vars " + vars);
	           if(vars != null && vars.length() > 0)
	           {
	        	  showvariables(vars); 
	           }
	           setAbdata();
	       
			 
		}
		
		
		/**
		 * Joins the entries with ", "; for example ["name","city"] gives "name, city", and an
		 * empty array leaves the label as it was.
		 */
		public void showvariables(JSONArray vars) throws JSONException
		{			
			String varsstr = ""; 
			
			for (int i = 0; i < vars.length(); i++)
            {
            	varsstr = varsstr + (i == 0 ? "" : ", ") + (vars.get(i));
            }
			
			if(varsstr.length() > 0)
			{			
				variableslabl.setText(varsstr);
			}
		}
			
		
	   /**
	    * Every view update depends on a non-empty "name"; without one the screen keeps its
	    * previous values.
	    */
	   public void setAbdata() {
		   String abname = ab.get("name");
			TextView ab_recipinatscount = (TextView) findViewById(R.id.ab_recipinatscount);
			TextView ab_name = (TextView) findViewById(R.id.ab_name);
			if(abname != null && abname.length() > 0)
			{
			ab_name.setText(abname);
			
			String all_email_qty = ab.get("all_email_qty");
			// Example: all_email_qty "120" shows as "120".
			if(all_email_qty != null && all_email_qty.length() > 0)
				ab_recipinatscount.setText(all_email_qty);
			
			String cdate = ab.get("creationdate");
			if(cdate != null && cdate.length() > 0)
			{
				 //2013-10-01 13:35:30
			
				SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = null;
				TimeZone mTimeZone = TimeZone.getDefault();
				// Only the full offset below, which includes daylight saving at the current
				// moment, is used for the shift.
				int timeserver = mTimeZone.getRawOffset();
				int timedefault = mTimeZone.getOffset(new Date().getTime());
				// Milliseconds become seconds here and minutes on the next line: an offset of
				// 10,800,000 ms gives 10,800 and then 180.
				int hours = timedefault/1000;
				 
				int tdelta = hours/60;
				
				try {
					// The server date is expected as yyyy-MM-dd HH:mm:ss; a date in another form
					// ends in the catch block with strDate still null.
					Date date = inputformat.parse(cdate);
					SimpleDateFormat outupformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
					 strDate = outupformat.format(date);
					// Formatting and parsing back drops the seconds, so the calendar starts from
					// whole minutes.
					Date ndate = outupformat.parse(strDate);
										
					Calendar calendar = Calendar.getInstance();
				    calendar.setTime(ndate);
				    // tdelta/60 keeps whole hours: 180 minutes adds 3 hours, and a +5:30 zone (330
				    // minutes) adds 5.
				    calendar.add(Calendar.HOUR, tdelta/60);
				    strDate = outupformat.format(calendar.getTime());
							 
					
				} catch (ParseException e) {
					
					e.printStackTrace();
				}
				// If parsing failed, strDate is null and the label is cleared.
				abdatecreation.setText(strDate);
			}
			String active_email_qty = ab.get("active_email_qty");
			if(active_email_qty != null && active_email_qty.length() > 0)
			{
				// The subscriber line needs a creation date as well; with all "120" and active
				// "100" it reads "120 (100 " plus the allrecact text and ")".
				if(cdate != null && cdate.length() > 0)
				{
					String subsrcibertext = all_email_qty + " (" + active_email_qty +  " " + getString(R.string.allrecact) + ")";
				subscriberscount.setText(subsrcibertext);
				}
			}
						
			}
		}
	   
	 
	  
	   /**
	    * открываем окно для изменения адр. книги
	    * **/
	   public void showChangetitleForm()
		{				
			// Builds the rename dialog in code, with one EditText in a vertical layout.
			AlertDialog ad = new AlertDialog.Builder(this).create();  
  		  	ad.setTitle(this.getResources().getString(R.string.changetemplatetitle));  
  		  	
  			LinearLayout layout = new LinearLayout(this);         
  			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(        
  					LinearLayout.LayoutParams.FILL_PARENT,
  		               LinearLayout.LayoutParams.WRAP_CONTENT);        
  			layout.setOrientation(LinearLayout.VERTICAL);
  			layout.setLayoutParams(parms);
  			layout.setGravity(Gravity.CLIP_VERTICAL);
  			layout.setPadding(2, 2, 2, 2);
  				
  		  		
  		  	final EditText et = new EditText(this);
  		  	// Filled with the current name, so OK without edits sends the same title again.
  		  	et.setText(ab.get("name"));
  			layout.addView(et,new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.FILL_PARENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT));
  			
  			et.requestFocus();			 
  			             
  			et.setMaxLines(1); 				 
  			et.setHint(getString(R.string.passwordplaceholder)); 
  		    ad.setView(layout);  				   
  		           
  			ad.setButton("OK",  new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
  					// Surrounding spaces are trimmed; a blank title changes nothing, but the
  					// dialog still closes.
  					String title = et.getText().toString().trim();
 					
  					if(title.length()>0)
  					{
  						// The map and the screen show the new name before the server replies; a
  						// failed save does not undo this locally.
  						ab.put("name", title);
  						setAbdata();
  						// The title is passed as the task's only parameter, and the task reads the
  						// book id from `ab`.
  						new editAbthread().execute(title);
  					}
  					
  					// Both buttons hide the keyboard that was forced open when the dialog was
  					// shown.
  					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  					   imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
  					   dlg.dismiss();
				}  				                    
  		});
  			ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					   imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					   dlg.dismiss();
					
				}	  				                    
  		});
  			  		            		    
  		   ad.show();  
  		   et.requestFocus();  
  		   InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
  		   // SHOW_FORCED opens the keyboard at once for the focused EditText.
  		   inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);  
	   }
	   
		  
		 
		@Override  
		  public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		      
		      // resultCode and data are ignored; the picked addresses are read from the "emails"
		      // preference that the picker or import screen leaves.
		      if(requestCode == ADD_SUBSCRIBERS  || requestCode == RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST) {
		    	// Null only if the key was never written; prepereInterface and addrecipiantsthread
		    	// store "", and splitting "" yields an empty list, so nothing is sent.
		    	String serialized = mSettings.getString("emails", null);
					
			    	if(serialized != null)
					{														
						this.chosedrlist = Arrays.asList(TextUtils.split(serialized, ","));
						Log.d("LOG", "chosedrlist " + chosedrlist);
						if(this.chosedrlist.size() > 0)
						{
							addrecipiantsifneed(ab.get("id"));
						}
					}
		      }
		      else if(requestCode == this.SHOW_SUBSCRIBERS)
		      {
		    	  					
		    	  // ABSubscribers sets "1" when it changed the list; only then is the book
		    	  // reloaded.
		    	  String serialized = mSettingsmain.getString("abrecipiantschanged", "");

					if(serialized.length() > 0)
					{														
						if(serialized.equals("1"))
						{
							GetAB();
						}
					}
					
					
					// The flag is cleared after every return, so a later return does not reload
					// again from an old value.
					SharedPreferences.Editor meditor = mSettingsmain.edit();
					meditor.putString("abrecipiantschanged", "");
					meditor.commit();
		    	  
		      }
		  }  
	
		/**
		 * Sends the picked addresses only when the list is non-empty and this screen's detector
		 * reports a connection.
		 */
		public void addrecipiantsifneed(String abid)
		{
			if(this.chosedrlist.size() > 0)
			{
				if(ConnectionDetector.isConnectingToInternet()){
					
					new addrecipiantsthread().execute(abid);
	            }
	            else
	            {
	        		 Utils.showToast(this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
	            }
			}
			
		}
		
		
	   /**
	    * Asks for confirmation; OK starts delAbthread when online, or shows a toast otherwise, and
	    * closes the dialog in both cases.
	    */
	   public void deleteadrbooks()
	   {
		   
		   AlertDialog ad = new AlertDialog.Builder(this).create();  
 		    ad.setCancelable(false); // This blocks the 'BACK' button  
 		    ad.setTitle(getString(R.string.deletingaddrbook));  
 		    ad.setMessage(getString(R.string.confirmdeladdrbook)); 
 		    ad.setButton("OK", new DialogInterface.OnClickListener() {  
 		        @Override  
 		        public void onClick(DialogInterface dialog, int which) {  
 		        	if(MainActivity.ConnectionDetector.isConnectingToInternet()){
  		            	new delAbthread().execute();		
  		              }
  		              else
  		              {
  		          		 Utils.showToast(getResources().getString(R.string.nointernetconnection), AddressBook.this);
  		              }
 		        	
 		        
 		                 dialog.dismiss();                      
 		            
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
	 * Saves a new title for the book with id ab.get("id") and reports success through "abchanged".
	 */
	public class editAbthread extends AsyncTask<String, Integer, Void> {
		private String newtitle;
		JSONObject editbooksresult;
  		@Override
  	    
  	    protected void onPreExecute() {
  			super.onPreExecute();
  			// Places the spinner at the top edge and 24dp down; on a screen with density 2.0 that
  			// is 48 pixels.
  			AddressBook.this.swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
            	    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, AddressBook.this.getResources()
            	            .getDisplayMetrics()));
                AddressBook.this.swipeLayout.setRefreshing(true);
  	    
  		}

  		@Override
  		protected Void doInBackground(String... params) {
  			
  			newtitle = "";
  			// With no parameter the title sent is "".
  			if(params.length > 0) 
  				newtitle = params[0];
  			
  			
  			String abid = ab.get("id");
  			try {
  				editbooksresult = Request.editAddressbook(abid,newtitle);
  				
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
  			try {
 	        	AddressBook.this.swipeLayout.setRefreshing(false);
  				// A null result, which follows any caught exception in doInBackground, or an empty
  				// object, shows the connection toast.
  				if(editbooksresult != null && editbooksresult.length() > 0)
  				{
  				renderresultdata(editbooksresult,"editAddressbook"); 
  				}
  				else
  				{
  					Utils.showToast(AddressBook.this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
  				}
  			} catch (JSONException e) {
  				e.printStackTrace();
  			}

  		}
  		
  		
  		/**
  		 * This handler, not the activity's, runs for this task; it handles only "editAddressbook".
  		 */
  		public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
  			Log.d("LOG", "jsonObject: " + jsonObject);

  			if (method.equals("editAddressbook")) {
  			String error = "";
  				try {
  					// A missing "error" key leaves error as "" and counts as success.
  					error = jsonObject.get("error").toString();
  				} catch (JSONException e1) {
  					
  					e1.printStackTrace();
  				}						
  				
  				if (error.length() > 0) {
  					Log.d("LOG", "error: " + error);							
  					// Any server error shows the connection toast, but the name already set
  					// locally stays on screen.
  					Utils.showToast(AddressBook.this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
  				} else {
  					
  					// "Saved" is shown, and the book is marked as changed under "abchanged", only
  					// when the reply has no error.
  					Utils.showToast( AddressBook.this.getString(R.string.saved),  AddressBook.this);	
  					SharedPreferences.Editor meditor = mSettingsmain.edit();
  	 				meditor.putString("abchanged", "1");
  	 				meditor.commit();  
  				
  					
  				}
  			}

  		}	    

  	}



	/**
	 * Loads the book by the id in `ab` and passes the reply to the activity's renderresultdata,
	 * which rebuilds `ab`.
	 */
	private class GetAddressbooksthread extends AsyncTask<Void, Integer, Void> {
	
		
		JSONObject booksresult;
		@Override
	    
	    protected void onPreExecute() {
			super.onPreExecute();
			AddressBook.this.swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
		    	    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, AddressBook.this.getResources()
		    	            .getDisplayMetrics()));
		        AddressBook.this.swipeLayout.setRefreshing(true);
	    
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The id is read on the background thread from whatever map `ab` holds at that moment.
			String abid = ab.get("id");
			try {
				booksresult = Request.getAddressbook(abid);
				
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
			try {
	        	AddressBook.this.swipeLayout.setRefreshing(false);
				// A null result from a caught exception, or an empty reply, shows the connection
				// toast instead of parsing.
				if(booksresult != null && booksresult.length() > 0)
				{
				renderresultdata(booksresult,"getAddressbook"); 
				}
				else
				{
					Utils.showToast(AddressBook.this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	
	/**
	 * Deletes the book by id; on success it sets "abchanged" and closes the screen.
	 */
	public class delAbthread extends AsyncTask<Void, Integer, Void> {
	
		
		JSONObject delbooksresult;
		@Override
	    
	    protected void onPreExecute() {
			super.onPreExecute();
			AddressBook.this.swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
		    	    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, AddressBook.this.getResources()
		    	            .getDisplayMetrics()));
		        AddressBook.this.swipeLayout.setRefreshing(true);
	    
		}

		@Override
		protected Void doInBackground(Void... params) {
			String id = ab.get("id");
			try {
				delbooksresult = Request.delAddressbook(id);
								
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
			try {
	        	AddressBook.this.swipeLayout.setRefreshing(false);
				if(delbooksresult != null && delbooksresult.length() > 0)
				{
				// Goes to this task's own renderresultdata, which handles only "delAddressbook".
				renderresultdata(delbooksresult,"delAddressbook"); 
				}
				else
				{
					Utils.showToast(AddressBook.this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		
		public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
			Log.d("LOG", "jsonObject: " + jsonObject);

			if(method.equals("delAddressbook")) {
			String error = "";
				try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}						
				
				// A server error is only logged: no toast, and the screen stays open.
				if (error.length() > 0) {
					Log.d("LOG", "error: " + error);							
				} else {
					
					SharedPreferences.Editor editor = mSettingsmain.edit();
					editor.putString("abchanged", "1");
					editor.commit();
					// The screen is closed only after a reply with no error, so other screens can
					// refresh from "abchanged".
					AddressBook.this.finish();
				 
					
				}
			}

		}

	}
	
	
	/**
	 * Sends the addresses in chosedrlist to the book; on success it marks the book as changed and
	 * reloads it after a fixed delay.
	 */
	private class addrecipiantsthread extends AsyncTask<String, Integer, Void> {
		
		String abid = null;
		JSONObject addphonesresult;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the hand-off keys before the upload so a later onActivityResult does not send
			// the same addresses again; chosedrlist already holds them.
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("emails", "");
			editor.putString("emails_type", "");
			editor.commit();
		 	
		}

		@Override
		protected Void doInBackground(String... params) {
			if (params.length > 0) {
				// The book id comes in as the task parameter, not from `ab`.
				abid = params[0];
			}
		
			if (chosedrlist != null && chosedrlist.size() > 0) {
				// The request takes an ArrayList, while chosedrlist is the fixed-size list from
				// Arrays.asList, so the entries are copied in order.
				ArrayList<String> putedemails = new ArrayList<String>();
				String em;
				for (int i = 0; i < chosedrlist.size(); i++) {
					
					em = chosedrlist.get(i);
					putedemails.add(em);
					
					
				}
				
				if (putedemails.size() > 0) {

					Log.d("LOG", "putedphones " + putedemails);
					try {
						// The third argument is passed as an empty string.
						addphonesresult = Request
								.addAddresses(abid, putedemails, "");

					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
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
			try {
	        	AddressBook.this.swipeLayout.setRefreshing(false);
				// A null result shows the connection toast; a non-null but empty object shows
				// nothing.
				if (addphonesresult != null) {
					Log.d("LOG", "addphonesresult " + addphonesresult);
					if (addphonesresult.length() > 0) {
						renderresultdata(addphonesresult,
								"addPhonesToAddressBook");
					}
				}else
				{
					Utils.showToast(AddressBook.this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		
		}
		
		
		
		
		public void renderresultdata(JSONObject jsonObject, String method) throws JSONException 
		{
			Log.d("LOG:", "JsonObject: " + jsonObject);
			final ProgressDialog  pDialog;
			// A missing "error" key counts as success, in the same way as the other handlers.
			if (method.equals("addPhonesToAddressBook")) {
				String error = "";

				try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e1) {

					e1.printStackTrace();
				}

				

				if (error.length() > 0) {
					Utils.showToast(AddressBook.this.getResources().getString(R.string.nointernetconnection), AddressBook.this);
				} else {
					
					// "abchanged" tells other screens that the book's recipients changed.
					SharedPreferences.Editor editor = mSettingsmain.edit();
	 				editor.putString("abchanged", "1");
	 				editor.commit();	
	 				 // The dialog can't be cancelled, so the user waits the whole 8000 ms before
	 				 // GetAB reloads the counts.
	 				 pDialog = new ProgressDialog(AddressBook.this);
		  		  	pDialog.setMessage(AddressBook.this.getString(R.string.pleasewait) + "...");
		  		  	pDialog.setIndeterminate(false);
		  		 	pDialog.setCancelable(false);
		  		 	 pDialog.show();
		  		 	 // даём серверу время обработать добавленные адреса перед перезагрузкой книги
		  		 	 Handler handler = new Handler();
		  		 	 handler.postDelayed(new Runnable() {
		  		 	       @Override
		  		 	       public void run() {
		  		 	    	GetAB();
		  		 	    	// The dialog closes right after GetAB starts, which shows its own
		  		 	    	// spinner while the reload runs.
		  		 	    	pDialog.dismiss();
		  		 	       }
		  		 	 }, 8000);  
				}
			} 

		}	
		
	}
	
	
}
