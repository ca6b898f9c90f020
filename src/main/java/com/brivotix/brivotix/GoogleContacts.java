/*
 * Shows the contacts of one Google contact group, received as a map in the "googlegroup" extra, as
 * a checkable list, and stores the checked email addresses for the calling screen. onCreate checks
 * the group, builds the header and import label, then starts Authenticate. Authenticate gets an
 * OAuth token for the account email saved under "mEmail" and hands it to GetGoogleContacts.
 * GetGoogleContacts downloads the group's contact feed, keeps each entry whose first email is
 * valid, selects them all and shows the list. The field contacts holds the full list,
 * searchcontacts the current filter result, and contackchosedPhones the selected emails, which is
 * shared with the adapter.
 */
package com.brivotix.brivotix;

import Classes.Utils;

import Models.GoogleContactAdapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.Name;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleContacts extends ActionBarActivity implements SearchView.OnQueryTextListener {
    private ListView list;
    
    /**
     * Selected email addresses, not phone numbers. The same list object is handed to each new
     * GoogleContactAdapter, so replacing it (as demarkall does) needs a following setContactList
     * for the list rows to see the change.
     */
    ArrayList<String> contackchosedPhones;
    
    public static final String APP_PREFERENCES = "Sendpulsesettings";
    public static final String APP_PREFERENCES2 = "SendpulsesettingsAB";
    SharedPreferences mSettingsAB;
    TextView importcontactslbl;
    GoogleContactAdapter adapter;
    /**
     * Full contact list as maps with "name" and "email" keys. GetGoogleContacts.onPostExecute
     * fills it, and the search and select-all features read it.
     */
    ArrayList<Map> contacts = new ArrayList<>();
    /**
     * Matches of the last non-empty search. onContactCheked indexes into it instead of contacts
     * while a search is active and this list is non-empty.
     */
    ArrayList<Map> searchcontacts = new ArrayList<>();
    
    SharedPreferences mSettings;
    private Dialog auth_dialog;
    String requesttoken = "";
    String authCode = "";
    
    MenuItem searchItem = null;
    /**
     * True while the search action view is expanded; the expand and collapse listeners in
     * onCreateOptionsMenu set and clear it.
     */
    public boolean issearch = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmail_contacts_list);
        
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mSettingsAB = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.contactgrouos));
        
        
        contackchosedPhones = new ArrayList<>();
        contacts = new ArrayList<>();
        
        group = new HashMap<>();
        
        // Without a non-empty group map the screen closes at once. The return keeps
        // prepereInterface from running, because it reads group.get("title") for the header.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            group = (Map) extras.getSerializable("googlegroup");
            Log.i("LOG", "item " + group);
            if (group == null || group.size()==0) {
                this.finish();
                return;
            }
        }
        else {
            this.finish();
            return;
        }
        
        
        prepereInterface();
        
        // An empty stored account email means no token can be requested, so the screen closes
        // instead of loading.
        String googleemail = mSettings.getString("mEmail", "");
        if (googleemail.length() > 0) {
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
            case R.id.action_settings:
                showPopup(R.id.action_settings);
                toret = true;
                break;
            case android.R.id.home:
                finish();
                toret = true;
                break;
            
            default:
                toret = super.onOptionsItemSelected(item);
        }
        return toret;
    }
    
    
    public void showPopup(int id) {
        View v = findViewById(id);
        PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mark:
                        // The "mark" item works as a toggle: any selection clears everything, and
                        // no selection selects every contact. The adapter is rebuilt afterwards
                        // because demarkall swaps in a new list object.
                        if (contackchosedPhones.size() > 0) {
                            demarkall();
                            setContactList(contacts);
                        }
                        else {
                            markall();
                            setContactList(contacts);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.googlecontacts_drop_down_menu, popupMenu.getMenu());
        popupMenu.show();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.withsearch, menu);
        
        searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        
        searchView.setOnTouchListener(new View.OnTouchListener() {
            // Search On Touch Listener
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Set the focus mode so we can type
                searchView.requestFocusFromTouch();
                
                return true;
            }
        });
        
        // search_src_text is the id of the SearchView's inner text field; its text is made white.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.WHITE);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The search view expands only once contacts have loaded. Otherwise an alert is
                // shown and returning false keeps it collapsed.
                if (contacts != null && contacts.size() > 0) {
                    issearch = true;
                    return true;  // Return true to expand action view
                }
                else {
                    Utils.showAlert(GoogleContacts.this, "", getString(R.string.novalidcontactswithphones));
                    return false;  // nothing to search, keep the action view collapsed
                }
            }
            
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing ends search mode and puts the full list back, so later taps index
                // into contacts again.
                issearch = false;
                if (contacts != null && contacts.size() > 0) {
                    setContactList(contacts);
                }
                return true;  // Return true to collapse action view
            }
        });
        
        
        return true;
    }
    
    
    Map<String, String> group;
    
    
    public void prepereInterface() {
        
        // Getting a reference to our ListView
        LayoutInflater inflater = getLayoutInflater();
        list = (ListView) this.findViewById(R.id.list);
        
        // The header shows the group title and is added with isSelectable false, so it cannot be
        // chosen as a row.
        View header = inflater.inflate(R.layout.googlecontacts_header, null);
        TextView headername = (TextView) header.findViewById(R.id.textSeparator);
        headername.setText(group.get("title"));
        list.addHeaderView(header, null, false);
        
        
        importcontactslbl = (TextView) findViewById(R.id.importcontactslbl);
        importcontactslbl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contackchosedPhones.size() > 0) {
                    SharedPreferences.Editor mEditorAB = mSettingsAB.edit();
                    mEditorAB.putString("emails_type", "3");
                    mEditorAB.putString("emails", TextUtils.join(",", contackchosedPhones));
                    mEditorAB.commit();
                    finish();
                }
            }
        });
    }
    
    /**
     * Builds a new adapter on each call over the given list and the current selection list, so
     * rows reflect whatever contackchosedPhones holds at that moment.
     */
    public void setContactList(ArrayList<Map> data) {
        adapter = new GoogleContactAdapter(this, data, contackchosedPhones);
        list.setAdapter(adapter);
    }
    
    // mark all contact as selected
    public void markall() {
        // Appends every non-empty email in contacts to the current selection without clearing it
        // first, then refreshes the label count.
        for (int i = 0; i < contacts.size(); i++) {
            String email = (String) contacts.get(i).get("email");
            if (email != null && email.length() > 0) {
                contackchosedPhones.add(email);
            }
        }
        
        setrecipiantscount();
    }
    
    // deselect all contacts
    public void demarkall() {
        // Replaces the selection with a new empty list rather than clearing it, so any adapter
        // still holds the old list until setContactList runs again.
        contackchosedPhones = new ArrayList<>();
        setrecipiantscount();
    }
    
    // show row with message
    public void showemptyrow(String str) {
        // Swaps the list's adapter for a one-row ArrayAdapter that shows the message; the header
        // view stays in place.
        final String[] values = new String[] {str};
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.empty_list_item_white, R.id.tv, values);
        
        // Populating list items
        list.setAdapter(adapter);
    }
    
    
    public void onContactCheked(int position) {
        Map<String, String> item = new HashMap<>();
        // Picks the list that position refers to: the filtered list during a search that has
        // matches, otherwise the full list.
        if (issearch && searchcontacts.size() > 0) {
            item = searchcontacts.get(position);
        }
        else {
            item = contacts.get(position);
        }
        
        String phone = item.get("email"); // get current contact email
        
        
        if (contackchosedPhones.size() > 0) { // if we have contact mark and uncheck it
            if (contackchosedPhones.contains(phone)) {
                contackchosedPhones.remove(phone);
            }
            else {
                contackchosedPhones.add(phone);
            }
        }
        else { // if we havent then mark it as selected
            contackchosedPhones.add(phone);
        }
        
        setrecipiantscount();
        
    }
    
    // set selected items (recipiants) count
    public void setrecipiantscount() {
        // With 3 selected the label reads the import text followed by " (3)". With none it shows
        // the plain import text.
        int coount = contackchosedPhones.size();
        if (coount > 0) {
            importcontactslbl.setText(getString(R.string.importcontacts) + " " + "(" + coount + ")");
        }
        else {
            importcontactslbl.setText(getString(R.string.importcontacts));
        }
    }
    
    
    @Override
    public boolean onQueryTextChange(String query) {
        search(query);
        return true;
    }
    
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return true;
    }
    
    
    public void search(String query) {
        // An empty query clears the filter and shows all contacts, so onContactCheked falls back
        // to contacts.
        if (query.length() == 0) {
            searchcontacts = new ArrayList<>();
            setContactList(contacts);
        }
        else {
            searchcontacts = new ArrayList<>();
            
            for (int i = 0; i < contacts.size(); i++) { // search in all contacts
                Map<String, String> item = contacts.get(i); // get current contact info
                String name = item.get("name"); // get name of the current contact
                String email = item.get("email"); // get email adress
                if (name.toLowerCase().contains(query.toLowerCase()) || email.toLowerCase().contains(query.toLowerCase())) { // find in name, email
                    searchcontacts.add(item);
                }
            }
            
            // When nothing matches, a message row replaces the list and searchcontacts stays
            // empty.
            if (searchcontacts.size() > 0) {
                setContactList(searchcontacts);
            }
            else {
                showemptyrow(getString(R.string.searchresultno));
            }
        }
    }


    /*        CONTACTS        */

    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile"+" "+"https://www.googleapis.com/auth/contacts.readonly";

    /**
     * Gets an OAuth access token in the background for the stored account. On success it stores
     * the token and starts GetGoogleContacts.
     */
    private class Authenticate extends AsyncTask<String, String, String> {
        String mEmail ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The account email is read on the UI thread before doInBackground runs, which uses
            // it.
            mEmail = mSettings.getString("mEmail","");
        }

        protected void onPostExecute(String token) {
            // A null token means one of the caught failures happened. Then nothing more runs and
            // the list stays without data.
            if(token!=null) {
                // Access Token Recieved
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("Access Token", token);
                editor.commit();
                Log.i("Token","Access Token retrieved");

                // Kept in the field because GetGoogleContacts builds its Authorization header from
                // requesttoken, not from a task argument.
                requesttoken = token;

                new GetGoogleContacts(GoogleContacts.this).execute(group.get("id"));
            }
        }
        @Override
        protected String doInBackground(String... arg0) {
            String accesstoken = null;
            try {
                // On UserRecoverableAuthException the consent screen is started with request code
                // 1001. The token stays null for this run.
                accesstoken = GoogleAuthUtil.getToken(GoogleContacts.this, mEmail, SCOPE);
            } catch (IOException e) {
                Log.e("IOException",e.toString());
            } catch (UserRecoverableAuthException e) {
                startActivityForResult(e.getIntent(), 1001);
                Log.e("AuthException",e.toString());
            } catch (GoogleAuthException e) {
                Log.e("GoogleAuthException",e.toString());
            }
            return accesstoken;
        }
    }


    /**
     * Downloads contact entries with the stored token off the UI thread, then turns valid ones
     * into maps in contacts on the UI thread.
     */
    private class GetGoogleContacts extends AsyncTask<String , String, List<ContactEntry>> {
        private ProgressDialog pDialog;
        private Context context;

        public GetGoogleContacts(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(this.context);
            pDialog.setMessage("Getting Google Contacts ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected List<ContactEntry> doInBackground(String... args){

            ContactsService contactsService =
                    new ContactsService("test");
            // The token is sent as a Bearer header, and GData-Version 2.0 selects version 2 of the
            // contacts feed.
            contactsService.setHeader("Authorization", "Bearer " + requesttoken);
            contactsService.setHeader("GData-Version", "2.0");
            ContactFeed resultFeed = null;
            List<ContactEntry> contactEntries = null;
            try {

                String email = mSettings.getString("mEmail","");
                URL feedUrl;
                // A non-empty group id limits the feed to that group through the group parameter.
                // An empty id fetches the account's full contact feed.
                if(group.get("id").length() > 0 ) {
                    feedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full?v=2&group=" + group.get("id"));
                }
                else {
                    feedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full");
                }

                Log.d("LOG", "feedUrl "+ feedUrl);
                resultFeed = contactsService.getFeed(feedUrl, ContactFeed.class);

                contactEntries = resultFeed.getEntries();
            } catch (Exception e) {
                pDialog.dismiss();
            }

            return contactEntries;
        }

        protected void onPostExecute(List<ContactEntry> googleContacts)
        {
            if(googleContacts!=null && googleContacts.size()>0)
            {
                for(ContactEntry contactEntry : googleContacts){

                    // The name defaults to "" when the entry has no name. The full name is used if
                    // present. Otherwise it is the given name, then its yomi in parentheses, then
                    // the family name appended with no separator: given "Ann" and family "Lee"
                    // give "AnnLee".
                    String name="";
                    String emailaddress = "";
                    if(contactEntry.hasName()) {

                        Name ename = contactEntry.getName();

                        if(ename.hasFullName()){
                            name = ename.getFullName().getValue();
                        }else if(ename.hasGivenName()){
                            name  = ename.getGivenName().getValue();
                            if(ename.getGivenName().hasYomi()){
                                name += " ("+ename.getGivenName().getYomi()+")";
                            }
                            if(ename.hasFamilyName()){
                                name += ename.getFamilyName().getValue();
                                if(ename.getFamilyName().hasYomi()){
                                    name += " ("+ename.getFamilyName().getYomi()+")";
                                }
                            };
                        }

                    }
                    // Only the first email address of an entry is checked. Entries with no email
                    // or an address that fails Utils.isValidEmail are left out of contacts.
                    if(contactEntry.hasEmailAddresses()) {
                        List<Email> emailarray = contactEntry.getEmailAddresses();
                        if (emailarray != null) {
                            if(emailarray.size()>0){
                                Email tempEmail = emailarray.get(0);
                                emailaddress = tempEmail.getAddress();

                                if (Utils.isValidEmail(emailaddress)) {

                                    Map<String, String> datum = new HashMap<String, String>();
                                    datum.put("name", name);
                                    datum.put("email", emailaddress);

                                    contacts.add(datum);

                                    Utils.showToast(emailaddress, GoogleContacts.this);
                                }
                            }
                        }
                    }

                }
                // Contacts that loaded are all selected by default before the list is shown. If
                // entries came back but none had a valid email, the message row appears instead.
                if (contacts.size() > 0) {
                    markall();
                    setContactList(contacts);
                } else {
                    showemptyrow(getString(R.string.novalidcontactswithphones));
                }
            }else if(googleContacts==null){
                // The feed could not be fetched or read.
                showemptyrow(getString(R.string.errorconnection));
            }else{
                // A non-null but empty feed list reaches this branch.
                Log.e("LOG", "No Contact Found.");
                showemptyrow(getString(R.string.novalidcontactswithphones));
            }
            // closing progress dialog
            pDialog.dismiss();
        }

    }


}
