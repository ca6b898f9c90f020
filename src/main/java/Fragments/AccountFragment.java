/*
 * Shows the signed-in user's account screen: profile text, an account-data list, a notification
 * switch, the current active sender address, and a control that links or unlinks a Google account
 * on the device. onCreateView loads the shared account map from MainActivity and builds the
 * interface only when that map is non-empty. It then starts a background sender lookup and brings
 * notification registration in line with the stored setting. Background work runs in AsyncTask
 * subclasses whose onPostExecute updates views on the UI thread and turns the shared swipeLayout
 * spinner on and off. Sender-name and contact-data screens are started for a result, and
 * onActivityResult reloads data based on preference flags.
 */
package Fragments;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Notifications;
import Classes.Request;
import Classes.Utils;

import Models.AccountAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivotix.brivotix.About;
import com.brivotix.brivotix.AccountContact;
import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.SenderNames;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {	

	ListView listview;
	ListView accountslist;
	/**
	 * Static, so every instance shares it. It is replaced by MainActivity.getAccount() in
	 * onCreateView and again after a reload. The keys read here are "email", "password" and
	 * "name".
	 */
	static Map<String, String> account = new HashMap<String, String>();
	/**
	 * These request codes go to startActivityForResult, but onActivityResult never checks them. It
	 * decides what to reload from preference flags instead.
	 */
	private static final int SHOW_ACCOUNT_DATA = 100;
	protected static final int SHOW_SENDER_NAMES = 200;
	AccountAdapter adapter;
	Context context;
	/**
	 * Static root of the most recently inflated layout. All findViewById lookups, including the
	 * popup anchor in showPopup, go through it.
	 */
	static View v;
	private AccountManager mAccountManager;
	static JsonHelper jsonhelper = new JsonHelper();
	
	//gcm
	Switch notifiswitcher;
	ShareActionProvider actionProvider;
	GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    String regid;
    public Notifications Notifications;
    public Request Request;
    public GAutils GAutils; 
      
    //swipedown
    SwipeRefreshLayout swipeLayout;
    /**
     * Lists the device's Google account names in the same order as avail_accounts. It is built
     * once in onCreateView and reused by every account-picker dialog.
     */
    ArrayAdapter<String> ga_adapter;
	Dialog accountDialog;
	TextView useremail,username,senderemail;
	Button googlebutton; 
	TextView googleacctext;
	/**
	 * The value passed to GoogleAuthUtil.getToken: an "oauth2:" prefix followed by space-separated
	 * scopes for basic profile data and read-only contacts.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile " + "https://www.googleapis.com/auth/contacts.readonly";
	
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * Filled only when the account map is non-empty. pickUserAccount indexes it by the clicked
     * row, which works because ga_adapter was built from this same array.
     */
    String[] avail_accounts;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set first because the helper objects and most later calls take it as their context.
		context = getActivity();
		v=inflater.inflate(R.layout.account, container, false);
		setHasOptionsMenu(true);
		Notifications = new Notifications(context);
		GAutils = new GAutils(context);
		GAutils.setscreen("Экран Аккаунт");
		account = MainActivity.getAccount();
		
		// With an empty account map the bare layout is returned. No listeners are set, and fields
		// such as swipeLayout, Request and username stay null, so later methods that use them
		// depend on this branch having run.
		if(account.size() > 0) {
	    	avail_accounts= getAccountNames();
    		ga_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, avail_accounts);

	    	//get user senders
			Request = new Request(account);
			
			//user data preferences
			prepereInterface();
			// Must run before getlastsender, because the task's onPreExecute calls
			// swipeLayout.setRefreshing.
			prepereSwipeDown();
			
			//check user sender names
			getlastsender();	
			
			//check notifi status
        	checknotifistatus(); 
		}
		
        return v;
    }
	
		
    //notifications
	public void checknotifistatus() {
		//notifications	- check gcm servces availability and status
        if(checkPlayServices()) {
        	gcm = GoogleCloudMessaging.getInstance(context);
            regid = Notifications.getRegistrationId();
            Log.d("LOG","Notifications regid "+regid);                        
            String nstatus = "";
            if(account.size() > 0) {
            	// Stays "" when there is no account, so neither branch below matches.
            	nstatus = Utils.getuserNotifistatus(context,account.get("email"));
            }
            // Registration starts only while no id is stored, so opening the screen repeatedly
            // does not register again.
            if(regid.isEmpty() && nstatus.equals("1")) {	//register
            	Notifications.registerInBackground();
            }
            else {
            	if(nstatus.equals("0")) { //DE register
            		Notifications.storeRegistrationId(context,"1");
            	}
            }
        }
	}
	/**
	 * Returns the names of the device's Google-type accounts in the order AccountManager reports
	 * them, or an empty array when there are none.
	 */
	private String[] getAccountNames() {
        mAccountManager = AccountManager.get(context);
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
     * Shows a dialog listing the device Google accounts. A pick saves the name as "mEmail", closes
     * the dialog and starts Authenticate. With no accounts, an alert asks the user to add one
     * instead.
     */
    private void pickUserAccount() {
        if(avail_accounts.length != 0) {
			accountDialog = new Dialog(context);
			accountDialog.setContentView(R.layout.accounts_dialog);
			accountDialog.setTitle(getString(R.string.selectgoogleaccount));
		
   			accountslist = (ListView) accountDialog.findViewById(R.id.list);
   			accountslist.setAdapter(ga_adapter);
	
	    	accountslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, final View view,
		            int position, long id) {
			          SharedPreferences.Editor meditor = MainActivity.mSettings.edit();
					  // The commit has to happen before Authenticate starts, because its
					  // onPreExecute reads "mEmail" from the same preferences.
					  meditor.putString("mEmail", avail_accounts[position]);
					  meditor.commit();        		    	  
					  accountDialog.cancel();
					  
			          new Authenticate().execute();
		        }
	      });
		  accountDialog.show();
        }
        else {
        	Utils.showAlert(context,getString(R.string.nogoogleacfound),getString(R.string.addgoogleaccount));        	
		}
     }        
	/**
	 * Checks connectivity before starting the sender lookup. When offline, a toast is shown and
	 * the sender label keeps whatever text it already had.
	 */
	public void getlastsender() { 
		if(MainActivity.ConnectionDetector.isConnectingToInternet())	{
			new GetSenderNamesthread().execute();
		}
		else {
			Utils.showToast(getResources().getString(R.string.nointernetconnection),context);
		}
	}    
	
	public void prepereSwipeDown() {
	    swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
	    swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
        android.R.color.holo_green_light, 
        android.R.color.holo_orange_light, 
        android.R.color.holo_red_light);
			
		// Converts 24dp into pixels for the current screen density. At density 2.0 this gives 48
		// pixels, used as the spinner's resting offset.
		int offsetInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, getResources().getDisplayMetrics());

		swipeLayout.setProgressViewOffset(false, 0, offsetInPixels);
		// Pull-to-refresh is turned off, so the spinner appears only when the background tasks set
		// it to refreshing.
		swipeLayout.setEnabled(false);
	}
	
	/**
	 * Looks up the views, sets the initial states and attaches every click and change listener on
	 * the screen. It reads the static account map, so it assumes that map holds an "email".
	 */
	public void prepereInterface() {
		  notifiswitcher = (Switch) v.findViewById(R.id.notifiswitcher);    
		  // The initial state is applied before the listener is attached, so setting it does not
		  // trigger the register or unregister logic.
		  if(Utils.getuserNotifistatus(context,account.get("email")).equals("1")) {
	      		notifiswitcher.setChecked(true);
	      	}
		  notifiswitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	
		        // Stores "1" before checking Play Services. If the services are missing now, the
		        // saved status still lets checknotifistatus register on a later visit while no id
		        // is stored.
		        if(isChecked == true){
		        	//check gcm servces availability and register regid
		    		Utils.setUserNotifistatus(context,"1",account.get("email"));
		            if(checkPlayServices()) {	
			            Notifications.registerInBackground();
		            }         
		        }
		        else {
		          	// Mirrors the "0" branch of checknotifistatus. It calls storeRegistrationId
		          	// with "1" and then saves status "0" for this email.
		          	Notifications.storeRegistrationId(context,"1");      		    		          	
		    		Utils.setUserNotifistatus(context,"0",account.get("email"));
		        }
		    }
		  });
		  
		  //sender names activity
		  senderemail = (TextView)v.findViewById(R.id.senderemail);    
		  username = (TextView)v.findViewById(R.id.username);    
		  useremail = (TextView)v.findViewById(R.id.useremail);    
		  
		  //sender channels
		  LinearLayout sendernamesview = (LinearLayout)v.findViewById(R.id.sendernamesview);
		  sendernamesview.setOnClickListener(new View.OnClickListener() {		 
				@SuppressLint("NewApi")
				@Override
				public void onClick(final View v) {
					
					// The circular reveal API exists only from Lollipop on. Older versions open
					// the sender screen at once.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						// get the center for the clipping circle
					    int cx = v.getWidth();
					    int cy = v.getHeight();

					    // get the final radius for the clipping circle
					    float finalRadius = (float) Math.sqrt((cx*cx)/4 + (cy*cy)/4);
					    
					    // create the animator for this view (the start radius is zero)
					    Animator anim = ViewAnimationUtils.createCircularReveal(v, cx/2, cy/2, 0, finalRadius);
	
					    // open the screen when the animation ends
					    anim.addListener(new AnimatorListenerAdapter() {
		                    @Override
		                    public void onAnimationEnd(Animator animation) {
		                        super.onAnimationEnd(animation);
		    				    // The next screen opens only after the reveal finishes, so the
		    				    // animation is visible first.
		    				    showsendernames();
		                    }
		                });
					    anim.start();
					}
					else {
					    showsendernames();
					}					
				}
			});
		  
		//user data
		  LinearLayout accountdataview = (LinearLayout)v.findViewById(R.id.accountdataview);
		  accountdataview.setOnClickListener(new View.OnClickListener() {		 
				@SuppressLint("NewApi")
				@Override
				public void onClick(final View v) {
				// Same reveal as the sender row, but it opens the account-data screen when it
				// ends.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					
					// get the center for the clipping circle
				    int cx = v.getWidth();
				    int cy = v.getHeight();

				    // get the final radius for the clipping circle
				    float finalRadius = (float) Math.sqrt((cx*cx)/4 + (cy*cy)/4);
				  
				    // create the animator for this view (the start radius is zero)
				    Animator anim = ViewAnimationUtils.createCircularReveal(v, cx/2, cy/2, 0, finalRadius);
				    // open the screen when the animation ends
				    anim.addListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                        super.onAnimationEnd(animation);
	    				    showaccdata();
	                    }
	                });
				    anim.start();
				}
				else {
				    showaccdata();
				}
				 }
			});	  
		  
		  listview = (ListView) v.findViewById(R.id.userdatalist); 
		  setuserinformation();
		  listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, final View view,
		            int position, long id) {	          
		          	// Only the fifth row (index 4) responds, by opening the top-up page. This
		          	// depends on the row order produced by AccountAdapter.
		          	if(position == 4) {
		          		showFillbalanceUrl();
		          	}
		        }
		    });		    
		  // Returns the scroll view to the top after the list was resized.
		  ScrollView scrollView1 = (ScrollView)v.findViewById(R.id.scrollView1);
		  scrollView1.smoothScrollTo(0, 0);
			
		  googlebutton = (Button)v.findViewById(R.id.googlebutton);
		  googleacctext = (TextView)v.findViewById(R.id.googleacctext);		  
		  String googleemail = MainActivity.mSettings.getString("mEmail", "");
		  // A non-empty "mEmail" means a Google account is linked. The button and caption then
		  // offer to log out; otherwise they offer to sign in.
		  if(googleemail.length() > 0) {
        	  googlebutton.setText(getString(R.string.loguotfromaccount));	  
        	  googleacctext.setText(MainActivity.mSettings.getString("mEmail", "") + " " +getString(R.string.isauthenticated));
		  }
		  else {
        	  googlebutton.setText(getString(R.string.loginwithgoogle));
        	  googleacctext.setText(getString(R.string.googleimporttext));		  
		  }

		  googlebutton.setPadding(40, 0, 40, 0);
		  googlebutton.setOnClickListener(new View.OnClickListener() {					
          public void onClick(View v) {
        	  // The preference is read again at click time rather than reusing the earlier value,
        	  // because Authenticate may have set or cleared it since.
        	  String googleemail = MainActivity.mSettings.getString("mEmail", "");
        	  if(googleemail.length() > 0) {
        		  // Clearing "mEmail" is what makes the next click go to pickUserAccount.
        		  SharedPreferences.Editor meditor = MainActivity.mSettings.edit();
        	      meditor.putString("mEmail", "");
        	      meditor.commit();        		  
        	      
        	      googlebutton.setText(getString(R.string.loginwithgoogle));
        	      googleacctext.setText(getString(R.string.googleimporttext));

            	  Utils.showToast(getString(R.string.account) + " " + googleemail + " " + getString(R.string.disconnected),context);
        	  }
        	  else {
        	      pickUserAccount();    
        	  }
          }
        });		  
	}
	/**
	 * Passes the account map to the sender-names screen as a Serializable extra. The cast throws
	 * ClassCastException if the map from MainActivity.getAccount does not implement Serializable.
	 */
	public void showsendernames() {
		 Intent intent = new Intent(getActivity(), SenderNames.class);
		    Bundle extras = new Bundle();
            extras.putSerializable("HashMapaccount", (Serializable) account);
		    intent.putExtras(extras);

         startActivityForResult(intent, SHOW_SENDER_NAMES);		
	}
	public void showaccdata() {
		Log.d("LOG","showaccdata");
		 Intent intent = new Intent(getActivity(), AccountContact.class);
		    Bundle extras = new Bundle();
            extras.putSerializable("HashMapaccount", (Serializable) account);
		    intent.putExtras(extras);

          startActivityForResult(intent, SHOW_ACCOUNT_DATA);		
	}
	
	/**
	 * Fills the name and email fields and rebinds the data list from the current account map.
	 */
	public void setuserinformation() {
		//User data
		String uname = account.get("name");
		// Cleared first so a missing or empty name does not leave the previous user's text behind.
		username.setText("");
		if(uname != null && uname.length() > 0) {
			username.setText(uname);
		}		
		useremail.setText(account.get("email"));
	  	Log.d("LOG","accountadapter " + account.get("email"));
	  	adapter = new AccountAdapter(context,account);
	  	listview.setAdapter(adapter);
	  	// The list sits inside a ScrollView, so its height is set to its full content instead of
	  	// letting it scroll by itself.
	  	updateListViewHeight(listview);
	  	ScrollView scrollView1 = (ScrollView)v.findViewById(R.id.scrollView1);
	  	scrollView1.smoothScrollTo(0, 0);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
    	
      inflater.inflate(R.menu.accountmenu, menu);
      
    }

    /**
     * Runs for any request code. It reloads account data when "accountchanged" is "1" and sender
     * info when "senderschanged" is "1", then clears both flags.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	
		String accchanged = MainActivity.mSettings.getString("accountchanged","");
		if(accchanged != null && accchanged.length() > 0) {
			if(accchanged.equals("1")) {
			    if(MainActivity.ConnectionDetector.isConnectingToInternet())	{
				    new GetuserDatathread().execute();
			    }
			    else {
				    Utils.showToast(getResources().getString(R.string.nointernetconnection),context);
			    }
			}
		}		
		
		String senderschanged = MainActivity.mSettings.getString("senderschanged","");
		if(senderschanged != null && senderschanged.length() > 0) {
			if(senderschanged.equals("1")) {
			    getlastsender();	   
			}
		}
		
		// Both flags are cleared even when a reload was skipped for lack of connection, so the
		// same change is not acted on again at the next return.
		SharedPreferences.Editor meditor = MainActivity.mSettings.edit();
		meditor.putString("accountchanged","");
		meditor.putString("senderschanged","");
        meditor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	
      boolean result;

      // Only the settings item is handled here. It opens a popup anchored to that action-bar item;
      // other items go to the superclass.
      switch (item.getItemId()) {
        case R.id.action_settings: {
            showPopup(R.id.action_settings);     
            result = true;
        } break;
        default: {
          result = super.onOptionsItemSelected(item);
        } break;
      }
      return result;
    }   
    
    /**
     * Opens the top-up page in a browser. The URL is built from the email, the password after
     * Utils.MD5, and the device language code such as "en". The rUrl value is already
     * percent-encoded.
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
    	
    	String url = "https://login.brivotix.com/members/login/index?login="+login+"&pass="+passwd + "&l="+lang+
    			"&utm_source=androidapp&utm_medium=emailapp&utm_campaign=topup&rUrl=%2Fmembers%2Femailservice%2Fbilling%2F";
    	Uri u = Uri.parse(url);
    	i.setData(u);
    	startActivity(i);
    	
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent with the share subject and a message made from the
     * share text and the app name.
     */
    private Intent getDefaultShareIntent() {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubject));
          intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharetext) + " - " + getString(R.string.app_name) + " http://bit.ly/sendpulsea");
          return intent;
    }
    
    public void showPopup(int itemId) {
        // The anchor is looked up from the root view because the menu item lives in the activity's
        // action bar, not in this fragment's layout.
        View view = v.getRootView().findViewById(itemId);
        

 		// Uses the support action bar's themed context so the popup matches the toolbar styling.
 		// The cast assumes the host is an ActionBarActivity.
 		PopupMenu popupMenu = new PopupMenu(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), view);
		  popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
		      public boolean onMenuItemClick(final MenuItem item) {  
		    	  switch (item.getItemId()) {
		  			case R.id.tech_support: {
		  				showtechsupport();
		  			} 
		  			break;
		  			
		  			case R.id.shareapp: {
		  				Intent share = new Intent(Intent.ACTION_SEND);
		  				share.setType("text/plain");
		  				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubject));
		  				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharetext) + " - " + getString(R.string.app_name) + " http://bit.ly/sendpulsea");
		  				// The chooser lets the user pick the target app each time, using the same
		  				// message as its title.
		  				startActivity(Intent.createChooser(share, getString(R.string.sharetext) + " - " + getString(R.string.app_name) + " http://bit.ly/sendpulsea"));
		  			}
		  			break;
		  			case R.id.rateapp: {
		  				showRateDialog();
		  			}
		  			break;
		  			
		  			case R.id.aboutapp: {
		  		        Intent intent = new Intent(getActivity(), About.class);
		  		        startActivity(intent);		  				
		  			} 
		  			break;

		  			case R.id.exitaccount: {
		  				((MainActivity)getActivity()).showexitdialog();
		  			} 
		  			break;  			

		  			default: {
		  				//do nothing 
		  			}
		  			  			
		    	  }
		          // Returns true for every item, including unmatched ones, so each click counts as
		          // handled.
		          return true;  
		      }  
		  });  
		  popupMenu.getMenuInflater().inflate(R.menu.acdrop_down_menu, popupMenu.getMenu());  
		  popupMenu.show();		          
        
    }  
    
    
	/**
	 * Works like showFillbalanceUrl but opens the support section instead of billing.
	 */
	public void showtechsupport() {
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
    	
    	String techlink = "https://login.brivotix.com/members/login/index?login="+login+"&pass="+passwd + "&l="+lang+"&utm_source=androidapp&utm_medium=emailapp&utm_campaign=topup&rUrl=%2Fmembers%2Femailservice%2Fsupport%2F";
    	Uri u = Uri.parse(techlink);
    	i.setData(u);
    	startActivity(i);
    	
	} 	

// threads
	private class GetuserDatathread extends AsyncTask<Void, Integer, Void>{
		
		    /**
		     * Stays null when the request throws, and onPostExecute then skips saving and
		     * refreshing.
		     */
		    JSONObject accountresult;
		    
			@Override
		    protected void onPreExecute() {
		        super.onPreExecute();

		        // Runs on the UI thread before the request, so the spinner can be shown here.
		        swipeLayout.setRefreshing(true);
		    }
	
		    @Override
		    protected Void doInBackground(Void... params) {
		    			    	
	    	try {
	    		// The network call runs off the main thread. Exceptions are only logged, leaving
	    		// accountresult null.
	    		accountresult = Request.getaccount(account.get("email"),account.get("password"));
	    	} catch (ClientProtocolException e1) {
				e1.printStackTrace();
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
		        
			    swipeLayout.setRefreshing(false);
			    
			    if(accountresult != null) {
		    	  if(accountresult.length() > 0) {
		    		  Log.d("LOG","accountresult " + accountresult);
		    	  }
		    	  //Save account User Data to db
		          try {
		        	  // Stores the response with the current credentials. The map is then reread
		        	  // from MainActivity so the screen shows the stored version.
		        	  MainActivity.saveUserAccountdatatoDB(accountresult,account.get("email"),account.get("password"));
		          } catch (JSONException e) {
		        	  e.printStackTrace();
		          }
		          
			      account = MainActivity.getAccount();
			      // The screen may have been left while the request ran; the data is saved all the same.
			      if(isAdded()) {
				  ((MainActivity)getActivity()).updateDroverUserData();

			      Log.d("LOG","accountfromdb " + account.get("email"));
			      setuserinformation();
			      }
		    	}
		    }
	}
	/**
	 * Loads the sender list in the background using fixed arguments, then passes a non-empty
	 * result to renderresultdata to show the active sender.
	 */
	public class GetSenderNamesthread extends AsyncTask<Void, Integer, Void>{
		JSONObject sendersresult;
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        swipeLayout.setRefreshing(true);
		    }
	
		    @Override
		    protected Void doInBackground(Void... params) {
		    	
		    	try {
		    		sendersresult = Request.getSenderInfo("0","1000");
		    	} catch (ClientProtocolException e1) {
					e1.printStackTrace();
					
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
				    swipeLayout.setRefreshing(false);
		        	// A null or empty response is treated as a connection problem. The toast is
		        	// shown only while the fragment is attached, because getResources needs an
		        	// activity.
		        	if(sendersresult != null && sendersresult.length() > 0) {
					    renderresultdata(sendersresult,"getSenderInfo");
					} 	
					else if(isAdded()) {
					    Utils.showToast(getResources().getString(R.string.nointernetconnection),context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 				
		    }
	}
	
	/**
	 * Gets an OAuth token for the account saved in "mEmail". On success it stores "Access Token"
	 * and switches the button to logout. On failure it clears "mEmail" and shows an error.
	 */
	private class Authenticate extends AsyncTask<String, String, String> {
		String mEmail;
		ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			//Fetching the saved email's id from your preferences.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(getString(R.string.authenticating) + "...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			mEmail = MainActivity.mSettings.getString("mEmail", "");
			pDialog.show();
			
		}
		@Override
		protected String doInBackground(String... arg0) {
			String token = null;
			//Retrieving access token from google servers.
			try
			{
				// A blocking call, which is why it runs in doInBackground. Each failure is logged
				// and leaves token null.
				token = GoogleAuthUtil.getToken(context, mEmail, SCOPE);
			}
			catch (IOException e)
			{
				Log.e("IOException", e.toString());
			}
			catch (UserRecoverableAuthException e)
			{
				// Starts the intent that lets the user resolve the auth problem. This attempt
				// still returns null, so onPostExecute clears "mEmail".
				startActivityForResult(e.getIntent(), REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				Log.e("AuthException", e.toString());
			}
			catch (GoogleAuthException e)
			{
				Log.e("GoogleAuthException", e.toString());
			}
			return token;
		}
		@Override
		protected void onPostExecute(String token){
			// The progress dialog is dismissed first, on both the success and failure paths.
			pDialog.dismiss();
			if(token != null)
			{
				SharedPreferences.Editor edit = MainActivity.mSettings.edit();
				edit.putString("Access Token", token);
				edit.commit(); //It saves the access token for the further use even when the phone is switched off.
				Log.i("Token", "Access Token retrieved");
				
				Utils.showToast(MainActivity.mSettings.getString("mEmail", "") + " " +getString(R.string.isauthenticated),context);
                googlebutton.setText(getString(R.string.loguotfromaccount));	  
                googleacctext.setText(MainActivity.mSettings.getString("mEmail", "")+ " " + getString(R.string.isauthenticated));
			}
			else
			{
				// No token: the account is not connected, and the page keeps offering to sign in.
				SharedPreferences.Editor edit = MainActivity.mSettings.edit();
				edit.putString("mEmail", "");
				edit.commit();
				Utils.showToast(getString(R.string.autherror),context);
			}
		}
	}
	
	/**
	 * Turns an object keyed by sender email, whose values hold "id", "active" and "name", into
	 * string maps ordered by numeric id, largest first. A non-numeric id makes Long.valueOf throw
	 * NumberFormatException. Two entries with the same id keep only the one seen last.
	 */
	public Map<String,Map> resortsendersbyid(JSONObject result) throws JSONException{
		  // Ids are numbers, so the newest (largest) comes first whatever its number of digits.
		  Map<String, Map> data = new TreeMap<String,Map>(new Comparator<String>() {
			  public int compare(String a, String b) {
				  // Arguments are swapped for descending order. With "9" and "12",
				  // compare("9","12") compares 12 with 9, returns a positive value, and puts "12"
				  // first.
				  return Long.valueOf(b).compareTo(Long.valueOf(a));
			  }
		  });

		   Iterator<?> x = result.keys();
		   while (x.hasNext()){
		        String key = (String) x.next();
		        JSONObject item = ((JSONObject)result.get(key));
		        String id = item.get("id").toString();
		        Map item2 = new HashMap<String, String>();

		        item2.put("email", key);
		        item2.put("id", id);
		        item2.put("active", item.get("active").toString());
		        item2.put("name", item.get("name").toString());

		        data.put(id,item2);
		  }  
		  
		  return data;
	}	
	
	/**
	 * Walks the senders from newest id to oldest and shows the first one whose "active" is "1" and
	 * whose email is non-empty. If none qualifies, the label keeps its current text and
	 * visibility.
	 */
	public void getlstActiveSender(JSONObject result) throws JSONException {
	 	  Map<String, Map> data = resortsendersbyid(result);
		  Log.d("LOG","resort data "+data);

		  for (Map.Entry<String, Map> entry : data.entrySet()) {
		    String key = entry.getKey();
		    Map sender = entry.getValue();
		    
		    String active = (String) sender.get("active");
		    if(active != null && active.length() > 0) {
		    	if(active.equals("1")) {
		    		String activeemail = (String) sender.get("email");
		    		if(activeemail != null && activeemail.length() > 0) {
		    			senderemail.setText(activeemail);
		    			senderemail.setVisibility(View.VISIBLE);
		    			break;
		    		}
		    	}
		    }
		  }	
	}	
	/**
	 * Reads the optional "error" field. When it is absent, get throws, the exception is caught,
	 * error stays "", and the response is treated as a success.
	 */
	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException {
	    Log.d("LOG","result: " + jsonObject);
	    
      String error = "";
	  try {
		  error = jsonObject.get("error").toString();
		 
	  } catch (JSONException e1) {
		  e1.printStackTrace();
		 
	  }


	  // Only "getSenderInfo" responses without an error reach getlstActiveSender. A response
	  // carrying an error changes nothing on screen.
	  if(method.equals("getSenderInfo")) {
		  if(error.length() > 0) {
			  if(error.equals("1901")) {
			  }
		  }
		  else {
			    JSONObject result = (JSONObject) jsonObject.get("result");
			    getlstActiveSender(result);
		  }
	  }
    }	
	/**
	 * Gives a list inside a scroll view its full height. It measures every row unconstrained and
	 * adds the dividers between them: 5 rows of 48px with 2px dividers give 240 + 2*4 = 248.
	 */
	public void updateListViewHeight(final ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter != null) {
            //get listview height
            int totalHeight = 0;
            final int adapterCount = myListAdapter.getCount();
            for (int size = 0; size < adapterCount; size++) 
            {
                View listItem = myListAdapter.getView(size, null, myListView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            
            int toolbarheight = ((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();
            //set listview params
            ViewGroup.LayoutParams params = myListView.getLayoutParams();
            // There is one divider fewer than rows, hence adapterCount - 1.
            params.height = totalHeight + (myListView.getDividerHeight() * (adapterCount - 1));
            Log.d("LOG","aheight " + params.height);
            myListView.setLayoutParams(params);
        }
    }
	
	/**
	 * Records "rated" = "1" before opening the store listing, so it is saved whether or not the
	 * user goes on to rate.
	 */
	public void showRateDialog() {
		SharedPreferences.Editor editor = MainActivity.mSettings.edit();
		editor.putString("rated", "1");
		editor.commit();
   	    final Intent intent = new Intent(Intent.ACTION_VIEW);
   	    intent.setData(Uri.parse("market://details?id=com.brivotix.brivotix"));
   	    startActivity(intent);
    }	
		
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Returns true only when Play Services reports SUCCESS. For errors the user can fix it also
	 * shows the platform's resolution dialog, but it still returns false, so callers skip
	 * registration this time.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

}
