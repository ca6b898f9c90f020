/*
 * Shows a login form, sends the entered email and password to a server on a background task, and
 * on success stores the returned account in a local SQLite "users" table before opening
 * MainActivity. onCreate opens the database into a static field and wires the views, and text
 * watchers keep the login button's look in step with whether both fields hold text. A click
 * validates the input, checks connectivity and starts Loginhread, whose JSON result goes to
 * renderresultdata by method name. Error codes either raise alerts or offer to resend a
 * confirmation code through ConfirmSendcodethread. The static helpers read and write the users
 * table and rely on onCreate having set database first.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity {
	
	EditText logininput;
	ShowHidePasswordEditText passwordinput;
	Button loginbtn;
	
	Map<String, String> userdata;
	
	public GAutils GAutils;
	
	
	/**
	 * Shared by both background tasks: each onPreExecute replaces it with a new dialog and the
	 * matching onPostExecute dismisses whichever dialog is current.
	 */
	ProgressDialog barProgressDialog;
    static ConnectionDetector ConnectionDetector;
    
	/**
	 * Static so the static helpers below can reach it; it stays null until onCreate runs, and any
	 * helper called before that fails.
	 */
	public static SQLiteDatabase database;
	
    public String DB_NAME = "Sendpulsedb.sqlite";
    
    /**
     * Set only by the exit dialog's OK button; onResume checks it so the activity finishes if it
     * comes back to the foreground after the user chose to exit.
     */
    boolean isclosing = false;
	
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

			getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));

		}
        
        // The database has to be opened before any login result arrives, because
        // saveUserAccountdatatoDB and getAccount use the static field set here.
        db dbOpenHelper = new db(this, DB_NAME);
		database = dbOpenHelper.openDataBase();
       
		
        ConnectionDetector = new ConnectionDetector(getApplicationContext());
        
		 getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        

		
		// prepereinterface must run first: checkfields dereferences loginbtn and the two inputs,
		// which are only looked up there. The initial call sets the button's look for the fields
		// as they start out.
		prepereinterface();
		checkfields();
		
		userdata = new HashMap<String, String>();
		
		
		
		// Blocking screen orientation in the devices whith small screen
        if (getResources().getBoolean(R.bool.portrait_only)) {
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	        
        
        GAutils = new GAutils(this);
		
        
        // Passes a fixed screen label to GAutils.setscreen.
        GAutils.setscreen("\u042d\u043a\u0440\u0430\u043d \u0432\u0445\u043e\u0434\u0430 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435");
		
    }
	
	public void prepereinterface(){
		logininput = (EditText) findViewById(R.id.logininput);
		passwordinput = (ShowHidePasswordEditText) findViewById(R.id.passwordinput);
		logininput.clearFocus();
		loginbtn = (Button) findViewById(R.id.loginbtn);
		// Focus is moved onto the row container so that neither input holds it when the form first
		// appears.
		findViewById(R.id.logininputrow).requestFocus();
		
		LinearLayout fogotpassrow = (LinearLayout) findViewById(R.id.fogotpassrow);
		LinearLayout regrow = (LinearLayout) findViewById(R.id.regrow);
		fogotpassrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String url = "http://login.mailer.example/forgot/";
				Uri u = Uri.parse(url);
				i.setData(u);
				startActivity(i);
			}
		});
		regrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For language codes "ru" and "uk" the localized register path is used; any other
				// language, e.g. "de", keeps the default. The same tracking query string is then
				// appended in both cases.
				String lang = Locale.getDefault().getLanguage();
				String url = "https://mailer.example/register/";
				if(lang.equals("ru") || lang.equals("uk")){
					url = "https://mailer.example/ru/register/";
				}
				url +="?utm_source=mobileapp&utm_medium=android&utm_content=reg_link";
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(url);
				i.setData(u);
				startActivity(i);
			}
		});
		// Both watchers re-run checkfields after every edit, so the button background follows the
		// current field contents.
		logininput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void afterTextChanged(Editable arg0) {
				checkfields();
			}
		});
		passwordinput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void afterTextChanged(Editable arg0) {
				checkfields();
			}
		});
		
		ScrollView scrollView1=(ScrollView) findViewById(R.id.scrollView1);
		// The background is picked once, from the orientation at the time the layout is built.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			scrollView1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglandscape));
		} else {
			scrollView1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_pattern));
		}
	}
	/**
	 * Whitespace is trimmed first, so fields holding only spaces count as empty. If either field
	 * is empty the click does nothing, and the button is never disabled. A non-empty login that
	 * fails Utils.isValidEmail gets an alert and no request.
	 */
	public void LoginClic(View v) {
		String login = logininput.getText().toString().trim();
		String password = passwordinput.getText().toString().trim();
		
		if(login.length() > 0 && password.length()>0){
			if (Utils.isValidEmail(login)) {
				StartLoginRequest(login,password);
			}else{
				Utils.showAlert(AuthActivity.this, "", getResources().getString(R.string.emailformatwrong));  
			}
		}
	}
	
	// switch button on loginform on inactive or active depending on the filling of form fields
	public void checkfields(){
		String login = logininput.getText().toString().trim();
		String password = passwordinput.getText().toString().trim();
		if(login.length() > 0 && password.length()>0){
			loginbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_button_field_bg));
		}else{
			loginbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_button_field_bg_inactive));
		}
			
	}
	/** Send authentification request to Server */
	   public void StartLoginRequest(String login,String password){
		// The login and password arguments are not passed on. Loginhread reads both values from
		// the input fields again.
		if(ConnectionDetector.isConnectingToInternet())
		{
			new Loginhread().execute();
		}
		else
		{
			Utils.showToast(getResources().getString(R.string.nointernetconnection),AuthActivity.this);
		}
	}
	
	
	/**
	 * A "getaccount" result counts as a success when it has no "error" key: get() then throws, the
	 * exception is caught and error stays "". Codes other than the ones listed produce no message
	 * at all.
	 */
	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException {
		
		Log.d("LOG:","jsonObject received for " + method);
		if(method.equals("getaccount")){
			String error = "";
			try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(error.length() > 0){
				Log.d("LOG:","error: " + error);
				if(error.length() > 0){
					if(error.equals("105")){
						Utils.showAlert(AuthActivity.this, getString(R.string.autherror), getString(R.string.notexistuser));  
					}else if(error.equals("111")){
						Utils.showAlert(AuthActivity.this, getString(R.string.autherror), getString(R.string.errorauthinviteuser));  
					}else if(error.equals("106")){
						shownotconfirmeddialog();
					}
				}
			}else{
				// The credentials are read from the fields again, so they are whatever the fields
				// hold when the response arrives.
				String password = passwordinput.getText().toString().trim();
				String login = logininput.getText().toString().trim();
				saveUserAccountdatatoDB(jsonObject,login,password);
				Map<String, String> acc = getAccount();
				Log.d("LOG", "account entries: " + acc.size());
				// MainActivity is opened only if a row with active = "1" can be read back. If
				// nothing is found, the user stays on this screen with no message.
				if(acc.size() > 0){
					Intent intent = new Intent(AuthActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}else if(method.equals("getaccountconfirmcodebyemail")){
			// This uses the same missing-key rule as above. No "error" key means the code was
			// sent. Of the error codes, only "109" shows an alert.
			String error = "";
			try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(error.length() > 0){
				if(error.length() > 0){
					if(error.equals("109")){
						Utils.showAlert(AuthActivity.this, "", getString(R.string.emailalreadyconfirmed));  
					}
				}
			}else{
				Utils.showAlert(AuthActivity.this, "", getString(R.string.confirmcodesended));  
			}
		}
	}
	
	@Override
	protected void onResume() {
		if (isclosing) {
			finish();
		}
		super.onResume();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back is consumed, since the method returns true, and replaced by a confirmation
	        // dialog. Only its OK button finishes the activity. Any other key goes to the default
	        // handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	
	        	AlertDialog ad = new AlertDialog.Builder(AuthActivity.this).create();
	    		ad.setCancelable(false);
	    		ad.setMessage(getString(R.string.confirmexitapptext));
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
	    		
	    		return true;
	        }

	        return super.onKeyDown(keyCode, event);
	 }
	
   /**
    * Every get() call throws JSONException if its key is missing, and this happens before anything
    * is written. The row is upserted by email: an existing uid for this email leads to an update
    * of that row, otherwise a new row is inserted. Either way the row is marked active.
    */
   public static void   saveUserAccountdatatoDB(JSONObject jsonObject,String email,String password) throws JSONException
   { 
       
       ContentValues updatedValues = new ContentValues();
       updatedValues.put("uid",jsonObject.get("id").toString());
       updatedValues.put("email",email);
       updatedValues.put("password",password);
       updatedValues.put("active","1");
       updatedValues.put("kpublic",jsonObject.get("api_key_public").toString());
       updatedValues.put("kprivate",jsonObject.get("api_key_private").toString());
       updatedValues.put("name",jsonObject.get("firstName").toString());
       updatedValues.put("country",jsonObject.get("country").toString());
       updatedValues.put("valuta",jsonObject.get("currency").toString());
       updatedValues.put("balance",jsonObject.get("balance").toString());
       updatedValues.put("tarif",jsonObject.get("tariff_name").toString());
       updatedValues.put("tariff_end_date",jsonObject.get("tariff_end_date").toString());
       String emails_quantity_all = jsonObject.get("emails_quantity_all").toString();
       String emails_quantity_left = jsonObject.get("emails_quantity_left").toString();
       updatedValues.put("emails_quantity_left",emails_quantity_left);
       
       // The share of emails left is stored as a percentage rounded to 2 decimals, e.g. 250 left
       // of 1000 gives 250*100/1000 = 25.0.
       String emails_quantityproc_left = Float.toString(Utils.roundFloattodecimap(Float.parseFloat(emails_quantity_left)*100/Float.parseFloat(emails_quantity_all),2));
       updatedValues.put("emails_quantityproc_left",emails_quantityproc_left);
       String existsid = checkexistuserindb(email);
       if(existsid != null && existsid.length() > 0){
    	   String where="uid=?";
		   database.update("users", updatedValues, where, new String[]{existsid});
       }else{
    	   database.insert("users", null, updatedValues);
       }
    }
   public static String   checkexistuserindb(String email) 
   { 
	    String id = "";
	   	// Returns "" for a null or empty email and when no row matches. Otherwise it returns the
	   	// first matching row's non-empty uid, skipping any rows whose uid is empty.
	   	if(email != null && email.length() != 0){
	 		Log.d("LOG","reg email is "+email);
			Cursor cursor = database.rawQuery("SELECT * FROM users WHERE email=? ", new String[]{email});
			if (cursor != null ) {
				if  (cursor.moveToFirst()) {
					do {
						id = cursor.getString(cursor.getColumnIndex("uid"));
						if(id.length() > 0){
							// The cursor is closed before the early return, because the close
							// below is skipped on this path.
							cursor.close();
							return id;
						}
					} while (cursor.moveToNext());

				}
				cursor.close();
			}
	   	}
		return id;
	 }
   public static Map<String, String>   getAccount() 
   { 
	    Map<String, String> user = new HashMap<String, String>();
		// Each row found overwrites the same keys. With several active rows the map ends up
		// holding the last row read, and with none it comes back empty.
		Cursor cursor = database.rawQuery("SELECT * FROM users WHERE active=? ", new String[]{"1"});
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				do {
					user.put("id", cursor.getString(cursor.getColumnIndex("id")));
					user.put("email", cursor.getString(cursor.getColumnIndex("email")));
					user.put("password", cursor.getString(cursor.getColumnIndex("password")));
					user.put("active", cursor.getString(cursor.getColumnIndex("active")));
					user.put("kpublic", cursor.getString(cursor.getColumnIndex("kpublic")));
					user.put("kprivate", cursor.getString(cursor.getColumnIndex("kprivate")));
					user.put("name", cursor.getString(cursor.getColumnIndex("name")));
					user.put("phone", cursor.getString(cursor.getColumnIndex("phone")));
					user.put("valuta", cursor.getString(cursor.getColumnIndex("valuta")));
					user.put("country", cursor.getString(cursor.getColumnIndex("country")));
					user.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
					user.put("balance", cursor.getString(cursor.getColumnIndex("balance")));
					user.put("tarif", cursor.getString(cursor.getColumnIndex("tarif")));
					user.put("tariff_end_date", cursor.getString(cursor.getColumnIndex("tariff_end_date")));
					user.put("emails_quantity_left", cursor.getString(cursor.getColumnIndex("emails_quantity_left")));
					user.put("emails_quantityproc_left", cursor.getString(cursor.getColumnIndex("emails_quantityproc_left")));
				
				} while (cursor.moveToNext());

			 } 
			cursor.close();
		}
		return user;
	 }
   // show email not confirmed dialog
   public void shownotconfirmeddialog(){
		// The dialog cannot be dismissed by touching outside it. Resending needs connectivity, and
		// the request reuses the credentials still in the form.
		AlertDialog ad = new AlertDialog.Builder(AuthActivity.this).create();
		ad.setTitle(getString(R.string.emailnotactivated));
		ad.setCancelable(false);
		ad.setMessage(getString(R.string.foractivateemail));
		ad.setButton(getString(R.string.sendcodeagain), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	if(ConnectionDetector.isConnectingToInternet())
				{
						new ConfirmSendcodethread().execute();
				}else{
					Utils.showToast(getResources().getString(R.string.nointernetconnection),AuthActivity.this);
				}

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
   
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) {  
	    super.onSaveInstanceState(outState);  
	}  

	@Override  
	protected void onRestoreInstanceState(Bundle savedInstanceState) {  
	    super.onRestoreInstanceState(savedInstanceState); 
	}
	
	/**
	 * The field is written on the background thread and read in onPostExecute. It stays null when
	 * any of the caught exceptions occurs, and that case is reported as a connectivity problem.
	 */
	private class Loginhread extends AsyncTask<Void, Integer, Void> {
		JSONObject accountresult;
		@Override
        protected void onPreExecute() {
                super.onPreExecute();
                barProgressDialog = ProgressDialog.show(AuthActivity.this,getString(R.string.pleasewait)+"..." , getString(R.string.signing)+"...", true);
                // A cancelable dialog only closes the dialog itself. The task keeps running and
                // its result is still handled.
                barProgressDialog.setCancelable(true);
		        loginbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_button_field_bg_inactive));
        }

        @Override
        protected Void doInBackground(Void... params) {
        	String login = logininput.getText().toString().trim();
 			String password = passwordinput.getText().toString().trim();
 			try {
 				accountresult = Request.getaccount(login,password);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

                return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);


        }

        @Override
        protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                barProgressDialog.dismiss();
		        loginbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_button_field_bg));
				try {
					// A null result shows the no-internet toast. An empty JSON object shows
					// nothing. Any other result is dispatched as "getaccount".
					if(accountresult != null){
						if(accountresult.length() > 0){
							renderresultdata(accountresult,"getaccount");
	 					}
					}else{
						Utils.showToast(getResources().getString(R.string.nointernetconnection),AuthActivity.this);
					}

					
				} catch (JSONException e) {
					e.printStackTrace();
				}

        }

    }
	
	/**
	 * Mirrors Loginhread for the confirmation-code request. It leaves the login button's look
	 * unchanged and dispatches its result as "getaccountconfirmcodebyemail".
	 */
	private class ConfirmSendcodethread extends AsyncTask<Void, Integer, Void> {
		JSONObject coderesult;
		@Override
			protected void onPreExecute() {
				super.onPreExecute();
				barProgressDialog = ProgressDialog.show(AuthActivity.this,getString(R.string.pleasewait)+"..." , "", true);
				barProgressDialog.setCancelable(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				String login = logininput.getText().toString().trim();
				String password = passwordinput.getText().toString().trim();
				try {
					coderesult = Request.getaccountconfirmcodebyemail(login,password);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);

			}

			@Override
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);

				barProgressDialog.dismiss();
				try {
					// Null and empty results are handled the same way as in Loginhread: a toast
					// for null, silence for an empty object.
					if(coderesult != null){
						if(coderesult.length() > 0){
							renderresultdata(coderesult,"getaccountconfirmcodebyemail");
						}
					}else{
						Utils.showToast(getResources().getString(R.string.nointernetconnection),AuthActivity.this);
					}

					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

	}
}
