/*
 * Lists the Google contact groups of the stored account and opens GoogleContacts for the tapped
 * group. onCreate starts Authenticate, whose token is passed through requesttoken to
 * GetGoogleGroups. GetGoogleGroups reads the groups feed and turns each entry into a map with
 * "id", "link" and "title" in groups, and setContactList shows them with click handling.
 * onActivityResult either retries authentication after the consent screen (code 1001) or closes
 * this screen once GoogleContacts has stored a type "3" email list in the second preferences file.
 */
package com.brivotix.brivotix;

import Models.GoogleGroupsAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gdata.client.Query;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportGmailContactsActivity extends ActionBarActivity {

    final String TAG = getClass().getName();

    private ListView list;
    List<Map<String, String>> contacts = new ArrayList<>();

    SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "Sendpulsesettings";
    public static final String APP_PREFERENCES2 = "SendpulsesettingsAB";
    SharedPreferences mSettingsAB;
    GoogleGroupsAdapter adapter;

    /**
     * Request code for starting GoogleContacts. onActivityResult does not compare against it; it
     * reads shared preferences instead.
     */
    protected static final int VIEW_CONTACTS = 100;

    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile"+" "+"https://www.googleapis.com/auth/contacts.readonly";
    private Dialog auth_dialog;
    String requesttoken = "";
    String authCode = "";


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_gmail_contacts);

        // Window.setStatusBarColor exists only from API 21, hence the version check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }


        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mSettingsAB = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.importfromgoogl));

        prepereInterface();

        contacts = new ArrayList<>();

        String googleemail = mSettings.getString("mEmail", "");
        if (googleemail.length() > 0) {
            // groups starts empty before each load, because GetGoogleGroups appends to it.
            groups = new ArrayList();
            new Authenticate().execute();
        }
        else {
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toret;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                toret = true;
                break;

            default:
                toret = super.onOptionsItemSelected(item);
        }

        return toret;
    }

    public void prepereInterface(){

        // Getting a reference to our ListView
        LayoutInflater inflater = getLayoutInflater();
        list = (ListView) this.findViewById(R.id.list);

        View header = inflater.inflate(R.layout.googlecontacts_header, null);
        TextView headername = (TextView)header.findViewById(R.id.textSeparator);
        headername.setText(getString(R.string.contactgrouos));
        list.addHeaderView(header,null,false);
    }

    /**
     * Group maps filled by GetGoogleGroups. Row positions in the ListView are one higher than
     * indexes here because of the header view.
     */
    ArrayList<Map> groups = new ArrayList();

    private void setContactList(){

        adapter = new GoogleGroupsAdapter(this,groups);
        list.setAdapter(adapter);

        Log.d("LOG", "contacts " + contacts);
        Log.d("LOG", "contacts size: " + contacts.size());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the header row
                if(position>0){
                    position-=1;
                }else if(position==0){
                    return;
                }

                // After the header shift, tapping list position 3 opens groups.get(2).
                Map<String, String> item = groups.get(position);

                // Creating a new Intent
                Intent intent = new Intent(ImportGmailContactsActivity.this, GoogleContacts.class);
                Bundle b = new Bundle();
                // Each group is a HashMap built in GetGoogleGroups, so the Serializable cast
                // holds. GoogleContacts reads it under "googlegroup" and closes if it is missing
                // or empty.
                b.putSerializable("googlegroup", (Serializable) item);
                intent.putExtras(b); // pass the chosen group to the contacts screen
                startActivityForResult(intent,VIEW_CONTACTS); // startActivityForResult == start activity to get result from it
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the consent screen with access granted, the token is asked for again.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            new Authenticate().execute();
        }
        // GoogleContacts reports through shared preferences, not a result intent, so its
        // requestCode and resultCode are not checked. Any stored non-empty "emails" with type "3"
        // closes this screen.
        String emails_arr = mSettingsAB.getString("emails", null);
        String emails_type = mSettingsAB.getString("emails_type", null);
        if (emails_arr != null && emails_type != null && emails_arr.length() > 0 && emails_type.length() > 0) {
            if(emails_type.equals("3")) {
                finish();
            }
        }
    }

    private class Authenticate extends AsyncTask<String, String, String> {
        String mEmail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mEmail = mSettings.getString("mEmail","");
        }

        /**
         * A null token stops the flow: no progress dialog and no group list, only the header.
         */
        protected void onPostExecute(String token) {
            if(token!=null) {
                // Access Token Recieved
                Log.i("Token","Access Token retrieved");

                requesttoken = token;

                new GetGoogleGroups(ImportGmailContactsActivity.this).execute();
            }
        }
        @Override
        protected String doInBackground(String... arg0) {
            String accesstoken = null;
            try {
                accesstoken = GoogleAuthUtil.getToken(ImportGmailContactsActivity.this, mEmail, SCOPE);
            } catch (IOException e) {
                Log.e("IOException",e.toString());
            } catch (UserRecoverableAuthException e) {
                // Opens the consent screen with request code 1001. The token is null this run, so
                // no groups load until onActivityResult asks again.
                startActivityForResult(e.getIntent(), 1001);
                Log.e("AuthException",e.toString());
            } catch (GoogleAuthException e) {
                Log.e("GoogleAuthException",e.toString());
            }
            return accesstoken;
        }
    }

    private class GetGoogleGroups extends AsyncTask<String , String, List<ContactGroupEntry>> {
        private ProgressDialog pDialog;
        private Context context;

        public GetGoogleGroups(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Authenticated. Getting Google Groups ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // Cancelling the progress dialog closes the whole screen, not only the task.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            pDialog.show();
        }

        @Override
        protected List<ContactGroupEntry> doInBackground(String... args){

            List<ContactGroupEntry> contactEntries = null;

            ContactsService contactsService =
                    new ContactsService("Brivotix");
            contactsService.setHeader("Authorization", "Bearer " + requesttoken);
            contactsService.setHeader("GData-Version", "2.0");
            ContactGroupFeed resultFeed = null;

            try {

            String googleemail = mSettings.getString("mEmail","");

                // The groups feed address is built from the stored account email and asks for
                // version 2 of the feed.
                URL feedUrl = new URL("https://www.google.com/m8/feeds/groups/" + googleemail + "/full?v=2");

                Query myQuery = new Query(feedUrl);
                resultFeed = contactsService.query(myQuery, ContactGroupFeed.class);


                contactEntries = resultFeed.getEntries();
            } catch (Exception e) {
                pDialog.dismiss();
            }

            return contactEntries;
        }

        protected void onPostExecute(List<ContactGroupEntry> googleContacts)
        {
            // closing progress dialog
            pDialog.dismiss();
            if(googleContacts!=null && googleContacts.size()>0)
            {
                for(ContactGroupEntry contactEntry : googleContacts){

                    Map<String, String> item = new HashMap<>();
                    // The id is what GoogleContacts sends as the group parameter of its contact
                    // feed, and the title becomes that screen's header text.
                    item.put("id", contactEntry.getId());
                    item.put("link", contactEntry.getSelfLink().getHref());
                    item.put("title", contactEntry.getTitle().getPlainText());

                    groups.add(item);

                }
            }else{
                Log.e(TAG, "No groups Found.");
            }


            // The adapter and click listener are set only when at least one group exists.
            // Otherwise only the header shows.
            if(groups.size()>0) {
                setContactList();
            }

        }

    }


}
