/*
 * Screen for creating an address book from a typed name and an optional list of recipient emails.
 * Recipients come back from two child screens, a subscriber picker and a Google contacts import,
 * and are read from the "emails" entry of this screen's preferences file as a comma-separated
 * string. Saving runs a chain of background tasks: saveAbthread creates the book on the server; if
 * that succeeds, addrecipiantsthread uploads the chosen addresses; then the AddressBook screen
 * opens with the new id and this screen finishes. The Google import needs a stored account email
 * first, so pickUserAccount and Authenticate obtain an OAuth token before opening the import
 * screen.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookCreate extends ActionBarActivity {
    /**
     * Request code for the subscriber picker; onActivityResult treats it the same as the Google
     * import code and recounts recipients.
     */
    protected static final int ADD_SUBSCRIBERS = 100;
    /**
     * Preferences private to this screen; its "emails" and "emails_type" entries are blanked on
     * start and again before uploading, so picks from an earlier visit are not counted.
     */
    SharedPreferences mSettings;
    /**
     * Preferences shared with other screens; this class writes the chosen Google account under
     * "mEmail" and sets "abchanged" to "1" once a book is created.
     */
    SharedPreferences mSettingsmain;
    public static final String APP_PREFERENCES = "SendpulsesettingsAB";
    public static final String APP_PREFERENCES2 = "Sendpulsesettings";
    EditText ab_name_field;
    Button savebtn;
    Map<String, String> ab;
    TextView recipiantscount;
    /**
     * Recipient addresses parsed from the "emails" preference; addrecipiantsifneed uses its size
     * to decide whether an upload step is needed.
     */
    List<String> chosedrlist;
    /**
     * Used only as a progress spinner; the pull gesture is disabled in prepereSwipeDown.
     */
    SwipeRefreshLayout swipeLayout;
    public static ConnectionDetector ConnectionDetector;
    /**
     * Request code for the contacts import screen, started both from the popup menu and after
     * authentication.
     */
    protected static final int RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST = 1000;


    Dialog accountDialog;
    String[] avail_accounts;
    ListView accountslist;
    ArrayAdapter<String> ga_adapter;
    private AccountManager mAccountManager;
    /**
     * Space-separated scope list in the "oauth2:" form that GoogleAuthUtil.getToken accepts,
     * asking for profile info and read-only contacts.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/contacts.readonly";

    public GAutils GAutils;

    /**
     * Order matters: both preference files must exist before prepereInterface blanks "emails", and
     * the account names and adapter are built before any dialog in pickUserAccount can use them.
     */
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionDetector = new ConnectionDetector(getApplicationContext());
        setContentView(R.layout.activity_address_book_create);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);

        prepereSwipeDown();
        ab = new HashMap<>();
        chosedrlist = new ArrayList<String>();
        avail_accounts = getAccountNames();
        ga_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, avail_accounts);
        prepereInterface();
        ToolBarInit();
        GAutils = new GAutils(this);
        GAutils.setscreen("Экран Создание адр. книги");
    }

    /**
     * Collects the names of all Google-type accounts on the device; with none the array is empty,
     * and pickUserAccount shows an alert instead of the chooser.
     */
    private String[] getAccountNames() {
        mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    public void handleException(final UserRecoverableAuthException e) {
    }

    private void pickUserAccount() {
        // With accounts present, shows a dialog listing them; otherwise tells the user to add a
        // Google account.
        if (avail_accounts.length != 0) {
            accountDialog = new Dialog(this);
            accountDialog.setContentView(R.layout.accounts_dialog);
            accountDialog.setTitle(getString(R.string.selectgoogleaccount));
            accountslist = (ListView) accountDialog.findViewById(R.id.list);
            accountslist.setAdapter(ga_adapter);
            accountslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The email is committed before Authenticate starts because that task's
                    // onPreExecute reads it back from these same preferences.
                    SharedPreferences.Editor meditor = mSettingsmain.edit();
                    meditor.putString("mEmail", avail_accounts[position]);
                    meditor.commit();
                    accountDialog.cancel();
                    new Authenticate().execute();
                }
            });
            accountDialog.show();
        }else{
            Utils.showAlert(AddressBookCreate.this, getString(R.string.nogoogleacfound), getString(R.string.addgoogleaccount));
        }
    }

    /**
     * Fetches an OAuth token for the stored account off the UI thread; a null result means one of
     * the caught auth or I/O errors occurred.
     */
    private class Authenticate extends AsyncTask<String, String, String> {
        String mEmail;
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(AddressBookCreate.this);
            pDialog.setMessage(getString(R.string.authenticating) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // Read on the UI thread so doInBackground works with a fixed value.
            mEmail = mSettingsmain.getString("mEmail", "");
            pDialog.show();
        }

        @Override
        protected void onPostExecute(String token) {
            pDialog.dismiss();
            if (token != null) {
                SharedPreferences.Editor editor = mSettingsmain.edit();
                Utils.showToast(MainActivity.mSettings.getString("mEmail", "") + " " + getString(R.string.isauthenticated), AddressBookCreate.this);
            } else {
                Utils.showToast(getString(R.string.autherror), AddressBookCreate.this);
            }
            // The import screen is opened whether or not a token was obtained; only the toast
            // differs.
            Intent intent = new Intent(AddressBookCreate.this, ImportGmailContactsActivity.class);
            startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);
        }

        @Override
        protected String doInBackground(String... params) {
            String token = null;


            try {
                // Any caught exception leaves token null, which onPostExecute reports as an auth
                // error.
                token = GoogleAuthUtil.getToken(AddressBookCreate.this, mEmail, SCOPE);
            } catch (IOException transientEx) {
                Log.e("IOException", transientEx.toString());
            } catch (UserRecoverableAuthException e) {
                // Launches the recovery screen carried by the exception with request code 1001, a
                // code onActivityResult does not act on.
                AddressBookCreate.this.startActivityForResult(e.getIntent(), 1001);
                Log.e("AuthException", e.toString());
            } catch (GoogleAuthException authEx) {
                Log.e("GoogleAuthException", authEx.toString());
            }
            return token;
        }

    }

    /**
     * Shows the drop-down menu anchored to the view with the given id; its only handled item is
     * the Google import.
     */
    public void showPopup(int id) {

        View menuItemView = findViewById(id);
        PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), menuItemView);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.googleimport:
                        String googleemail = mSettingsmain.getString("mEmail", "");
                        // A non-empty stored email skips account selection and goes straight to
                        // the import; otherwise a non-cancelable dialog offers to pick an account
                        // first.
                        if (googleemail.length() > 0) {
                            Intent intent = new Intent(AddressBookCreate.this, ImportGmailContactsActivity.class);
                            startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);
                        } else {
                            AlertDialog ad = new AlertDialog.Builder(AddressBookCreate.this).create();
                            ad.setCancelable(false); // This blocks the 'BACK' button
                            ad.setTitle(getString(R.string.nogoogleacfound));
                            ad.setMessage(getString(R.string.googleimporttext));
                            ad.setButton(getString(R.string.enter), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
                return true;
            }
        });
        popup.getMenuInflater().inflate(R.menu.drop_down_create_ab_page, popup.getMenu());
        popup.show();
    }

    public void prepereSwipeDown() {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Disabling stops the pull-to-refresh gesture while still allowing setRefreshing to show
        // the spinner during saves.
        swipeLayout.setEnabled(false);
    }

    public void prepereInterface() {
        // Clears recipients left from an earlier visit, so onActivityResult sees only what the
        // child screens store this time.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("emails", "");
        editor.putString("emails_type", "");
        editor.commit();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        recipiantscount = (TextView) findViewById(R.id.recipiantscount);
        ab_name_field = (EditText) findViewById(R.id.ab_name_field);
        savebtn = (Button) findViewById(R.id.savebtn);
        savebtn.setPadding(40, 0, 40, 0);

        FloatingActionButton addbookfab = (FloatingActionButton) findViewById(R.id.add_fab);
        addbookfab.setIcon(R.drawable.ic_person_add);
        addbookfab.setSize(FloatingActionButton.SIZE_NORMAL);
        addbookfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddressBookCreate.this, ChoseSubscribersDialog.class);
                startActivityForResult(intent, ADD_SUBSCRIBERS);
            }
        });

        // Re-evaluates the save button after every edit so it tracks whether the name is blank.
        ab_name_field.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checknamefield();
            }
        });
        ab_name_field.setCursorVisible(true);
        ab_name_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Matches the IME Search or Done actions, or a hardware Enter key-down; returning
                // true consumes the event, and any other action falls through to default handling.
                if (
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // the user is done typing.
                    Log.d("LOG", "done pressed");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ab_name_field.getWindowToken(), 0);
                    ab_name_field.clearFocus();

                    handled = true;
                }
                return handled;
            }

        });
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Sets the initial button state, disabled for the empty field at startup.
        checknamefield();
    }

    /**
     * Enables saving only when the trimmed name is non-empty; for example "   " trims to length 0
     * and leaves the button disabled.
     */
    public void checknamefield() {
        String name = ab_name_field.getText().toString().trim();
        if (name.length() > 0) {
            savebtn.setEnabled(true);
        } else {
            savebtn.setEnabled(false);
        }
    }

    public void ToolBarInit() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_clear);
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
        // The close icon asks for confirmation only when a name has been typed; with a blank name
        // the screen closes at once.
        actionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ab_name_field.getText().toString().trim();
                if (name.length() > 0) {
                    showexitdialog();
                } else {
                    finish();
                }
            }
        });

        getSupportActionBar().setTitle(getString(R.string.createionaddrbook));
        actionBar.inflateMenu(R.menu.main);
        // Any toolbar menu item opens the import popup anchored to the settings item.
        actionBar.setOnMenuItemClickListener(

                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showPopup(R.id.action_settings);
                        return true;
                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item shows the popup and then defers to the superclass for the return
        // value; Home closes the screen and reports the item as handled.
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.action_settings:
                showPopup(R.id.action_settings);
                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Discard confirmation: Yes closes the screen without saving, Cancel keeps editing.
     */
    public void showexitdialog() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setMessage(getString(R.string.nosave) + "?");
        ad.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After either child screen returns, the recipient count is rebuilt from the stored
        // "emails" string regardless of resultCode; it stays "0" when nothing was stored.
        if (requestCode == ADD_SUBSCRIBERS || requestCode == RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST) {
            recipiantscount.setText("0");
            String serialized = mSettings.getString("emails", null);
            if (serialized != null) {
                chosedrlist = new ArrayList<>();
                chosedrlist = Arrays.asList(TextUtils.split(serialized, ","));
                Log.d("LOG", "chosedrlist " + chosedrlist);
                if (chosedrlist.size() > 0) {
                    recipiantscount.setText("" + chosedrlist.size() + "");
                }
            }
        }
    }

    /**
     * Takes a View so it fits the android:onClick handler signature; a blank name shows an alert
     * and sends no request.
     */
    public void saveaddrbook(View v) {
        String abname = ab_name_field.getText().toString();
        if (abname.trim().length() > 0) {
            if (ConnectionDetector.isConnectingToInternet()) {
                // The button is disabled before the task starts so a second tap cannot create a
                // duplicate book; failure paths in saveAbthread re-enable it.
                savebtn.setEnabled(false);
                new saveAbthread().execute();
            } else {
                savebtn.setEnabled(true);
                Utils.showToast(getResources().getString(R.string.nointernetconnection), AddressBookCreate.this);
            }
        } else {
            Utils.showAlert(AddressBookCreate.this, getString(R.string.emptybookname), "");
        }
    }

    /**
     * Creates the address book on the server, then hands the response to renderresultdata, which
     * may start the recipient upload.
     */
    public class saveAbthread extends AsyncTask<Void, Integer, Void> {
        JSONObject savebooksresult;


        protected void onPreExecute() {
            super.onPreExecute();
            // Places the spinner 64dp from the top, converted to pixels for the current screen
            // density.
            swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
            swipeLayout.setRefreshing(true);

        }

        @Override
        protected Void doInBackground(Void... params) {
            String abname = ab_name_field.getText().toString().trim();
            try {
                // Any caught exception leaves savebooksresult null, which onPostExecute treats as
                // a connection problem.
                savebooksresult = Request.addAddressbook(abname);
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
            swipeLayout.setRefreshing(false);
            try {
                // A null or empty response shows the no-connection toast and re-enables saving so
                // the user can retry.
                if (savebooksresult != null && savebooksresult.length() > 0) {
                    renderresultdata(savebooksresult, "addAddressbook");
                } else {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), AddressBookCreate.this);
                    savebtn.setEnabled(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses the create-book response; only the "addAddressbook" method name is handled.
         */
        public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
            Log.d("LOG", "jsonObject: " + jsonObject);
            if (method.equals("addAddressbook")) {
                String error = "";
                try {
                    // A missing "error" key throws, is caught, and leaves error as "", which is
                    // treated as success; code "203" means a book with this name already exists.
                    error = jsonObject.get("error").toString();
                    if (error.equals("203")) {
                        Utils.showAlert(AddressBookCreate.this, "", getString(R.string.addressbookalreadyexist));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any error text, not just "203", re-enables the save button.
                if (error.length() > 0) {
                    savebtn.setEnabled(true);

                } else {
                    JSONObject result = (JSONObject) jsonObject.get("result");
                    Log.d("LOG", "addAddressbookres: " + result);
                    if (result.length() > 0) {
                        String abid = result.getString("addressbook_id");
                        // Only a positive numeric id counts as success; for example "57" marks
                        // books as changed and continues, while "0" stops here with the button
                        // still disabled.
                        if (abid.length() > 0 && Integer.parseInt(abid) > 0) {
                            SharedPreferences.Editor editor = mSettingsmain.edit();
                            editor.putString("abchanged", "1");
                            editor.commit();
                            addrecipiantsifneed(abid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads recipients when any were chosen; with none, it opens the new book right away.
     */
    public void addrecipiantsifneed(String abid) {
        if (chosedrlist.size() > 0) {
            if (ConnectionDetector.isConnectingToInternet()) {
                new addrecipiantsthread().execute(abid);
            } else {
                Utils.showToast(getResources().getString(R.string.nointernetconnection), AddressBookCreate.this);
            }
        } else {
            swipeLayout.setRefreshing(false);

            // The next screen receives only the id, with an empty name.
            Map<String, String> ab = new HashMap<String, String>();
            ab.put("id", abid);
            ab.put("name", "");

            Intent intent = new Intent(AddressBookCreate.this, AddressBook.class);
            Bundle extras = new Bundle();
            extras.putSerializable("HashMapadressbook", (Serializable) ab);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Adds the chosen addresses to the book whose id is passed as the first parameter, then opens
     * that book.
     */
    private class addrecipiantsthread extends AsyncTask<String, Integer, Void> {
        JSONObject addphonesresult;
        String abid = null;


        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the stored recipients before the upload so a later visit to this screen
            // starts empty.
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("emails", "");
            editor.putString("emails_type", "");
            editor.commit();
        }

        @Override
        protected Void doInBackground(String... param) {
            if (param.length > 0) {
                abid = param[0];
            }
            if (chosedrlist != null) {
                if (chosedrlist.size() > 0) {
                    // Copies the list into an ArrayList because Request.addAddresses is called
                    // with that type.
                    ArrayList<String> putedemails = new ArrayList<>();
                    for (int i = 0; i < chosedrlist.size(); i++) {
                        String email = chosedrlist.get(i);
                        putedemails.add(email);
                    }
                    if (putedemails.size() > 0) {
                        Log.d("LOG", "putedphones " + putedemails);
                        try {
                            addphonesresult = Request.addAddresses(abid, putedemails, "");
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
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
                swipeLayout.setRefreshing(false);
                // A null result, from a network or parse failure, shows the no-connection toast;
                // an empty object shows nothing and leaves the screen open.
                if (addphonesresult != null) {
                    Log.d("LOG", "addphonesresult " + addphonesresult);
                    if (addphonesresult.length() > 0) {
                        renderresultdata(addphonesresult, "addPhonesToAddressBook");
                    }
                } else {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), AddressBookCreate.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles the add-addresses response: any "error" value shows a toast and keeps this
         * screen open.
         */
        public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
            Log.d("LOG:", "JsonObject: " + jsonObject);
            if (method.equals("addPhonesToAddressBook")) {
                String error = "";
                try {
                    error = jsonObject.get("error").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error.length() > 0) {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), AddressBookCreate.this);
                } else {
                    // Success path, matching addrecipiantsifneed's no-recipient path: open
                    // AddressBook with the new id and close this screen.
                    Map<String, String> ab = new HashMap<String, String>();
                    ab.put("id", abid);
                    ab.put("name", "");
                    Intent intent = new Intent(AddressBookCreate.this, AddressBook.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("HashMapadressbook", (Serializable) ab);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

}
