/*
 * Runs the screen where a user builds and sends an email campaign from a template passed in the
 * intent, choosing a sender, an address book, a subject and an optional send time. Each row opens
 * a picker activity, and the choices come back through SharedPreferences, which onActivityResult
 * reads to refill the labels and recheck the send button. On start it loads the active user from
 * the local SQLite users table and, in the background, the server's sender list to preselect the
 * active sender with the highest id. Sending takes two server round trips run as AsyncTasks: a
 * cost check that leads to a confirm or top-up dialog, then campaign creation. Every server reply
 * is routed through renderresultdata by a type string. After a successful creation the temporary
 * sending data is cleared, and if the device has no notification registration the user is asked
 * about notifications before the screen closes.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.ImageManager;
import Classes.Notifications;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCampaign extends ActionBarActivity {

    /**
     * Name of the preferences file through which this screen and its picker activities exchange
     * the chosen address book, sender, subject text and send time.
     */
    public static final String APP_PREFERENCES = "Sendpulsesettings";
    /**
     * Static handle opened in onCreate; getAccount is static and queries it, so it must be open
     * before prepereData runs.
     */
    public static SQLiteDatabase database;
    public static ConnectionDetector ConnectionDetector;
    public static String DB_PATH;
    /**
     * Static user row filled by getAccount; it is passed to SenderNames, and its email, password
     * and tarif are read when topping up, sending and naming the analytics event.
     */
    static Map<String, String> account = new HashMap<String, String>();
    /**
     * Request codes are matched in onActivityResult to decide which row to reload from
     * preferences.
     */
    protected static final int PICK_DATETIME_REQUEST = 100;
    protected static final int CHOSE_AB = 200;
    /**
     * Passed to the Play Services error dialog so its result comes back under its own request
     * code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    protected static final int SHOW_SENDER_NAMES = 300;
    protected static final int TEXT_WINDOW_REQUEST = 400;
    public GAutils GAutils;
    public Notifications Notifications;
    // SharedPreferences
    SharedPreferences mSettings;
    LinearLayout sendbuttonrow, senderrow, subjectrow, recipiantscountrow, choseabrow, timesendrow;
    TextView sendernamelbl, senderemaillbl, abnamelbl, abcountlbl, subjectlbl, senddatestr, templatenamelbl;
    ScrollView scroll;
    ImageView timage, templatepik;
    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Template received in the intent extras; the code reads thumbnail_preview_path, template_name
     * and body from it.
     */
    Map<String, String> template = new HashMap<String, String>();
    SwipeRefreshLayout swipeLayout;
    public String DB_NAME = "Sendpulsedb.sqlite";
    /**
     * Set true in onPreExecute of the cost and sending tasks and false in their onPostExecute; the
     * send button ignores taps while it is true, so a second cost request cannot start while one
     * is running.
     */
    boolean isrunning = false;

    /**
     * Email of the active sender picked from the server list; it stays empty when no active sender
     * was found or the server returned error 1901, and it is substituted into the 704 error
     * message.
     */
    String activeemail = "";

    AtomicInteger msgId = new AtomicInteger();

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_campaign);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }

        // Connection detector class
        ConnectionDetector = new ConnectionDetector(getApplicationContext());
        // Shared preferenced
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);


        // The opened database is kept in the static field, so each new instance of this screen
        // replaces it.
        db dbOpenHelper = new db(SendCampaign.this, SendCampaign.this.DB_NAME);

        // Opened before prepereData, because getAccount queries this handle; prepereinterface runs
        // first so that the labels prepereData fills already exist.
        database = dbOpenHelper.openDataBase();

        // Shod back arrow in title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Show app icon back arrow on actionbar
        getSupportActionBar().setHomeButtonEnabled(true);

        // prepere interface
        prepereinterface();
        // prepere data
        prepereData();

        // Created after prepereData; it is used only once a campaign has been created, to read or
        // store the notification registration id.
        Notifications = new Notifications(this);

		/*Inicijalizuojame GAutils klase*/
        GAutils = new GAutils(this);
		// Reports this screen to analytics through GAutils under the given screen name.
		GAutils.setscreen("Экран создания рассылки");
    }

    /*Pridedame swipe down show progress dialog*/
    public void prepereSwipeDown(){

        // The swipe layout serves only as a busy indicator: each AsyncTask turns its spinner on in
        // onPreExecute and off in onPostExecute.
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // Nustatome spalvu
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Atvaizdavimo vieta
        swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 24, getResources().getDisplayMetrics()));

        // Disabled so a user swipe cannot trigger a refresh; setRefreshing still shows the spinner
        // when the tasks call it.
        swipeLayout.setEnabled(false);
    }

public void prepereData(){

    // Nustatome naudotoja
    account = this.getAccount();
    // Jei rado naudotoja, kraunam siuntejo adreso informacija
    if(account.size()>0){
        // Kraunam pasirinktu siuntejo informacija
        this.getLastSender();
    }

    // Assumes the launching intent carries extras with a "template" entry.
    Bundle bundle = getIntent().getExtras();
    // Unchecked cast of the serialized map put into the extras by the launching activity.
    template = (Map<String, String>) bundle.getSerializable("template");

    Log.d("LOG", "1template "+template);

    // Uzpildome sablono informacija
    if(template!=null && template.size()>0){
        // Empty or missing path values are handed to ImageManager unchanged.
        String imageurl = template.get("thumbnail_preview_path");

        Log.d("LOG", "1imageurl "+imageurl);
        // Load template image
        ImageManager.fetchImage(imageurl,templatepik);
        // set template name
        templatenamelbl.setText(template.get("template_name"));

    }else{
        // Without a template the screen closes, but finish only schedules that, so the address
        // book, date and button updates below still run.
        finish();
    }

    // Uzoplaodome pasirinktos adresu knygos informacija
    this.getChoosedAddressBook();
    // the send time stored earlier is the one sent, so the label shows it
    this.setsendeddate();

     // Patikrinam siuntejo mygutuko busena
    this.checkforsendbtbfields();
}

    public void prepereinterface(){

        // priskiriam layputus
        subjectrow = (LinearLayout) findViewById(R.id.subjectrow);
        // All labels and rows must be bound here before prepereData and onActivityResult write
        // into them.
        senderemaillbl = (TextView) findViewById(R.id.senderemaillbl);
        senddatestr = (TextView) findViewById(R.id.senddatestr);
        senderrow = (LinearLayout) findViewById(R.id.senderrow);
        recipiantscountrow = (LinearLayout) findViewById(R.id.recipiantscountrow);
        abcountlbl = (TextView) findViewById(R.id.abcountlbl);
        sendbuttonrow = (LinearLayout) findViewById(R.id.sendbuttonrow);
        sendernamelbl = (TextView) findViewById(R.id.sendernamelbl);
        abnamelbl = (TextView) findViewById(R.id.abnamelbl);
        subjectlbl = (TextView) findViewById(R.id.subjectlbl);
        choseabrow = (LinearLayout) findViewById(R.id.choseabrow);
        timesendrow = (LinearLayout) findViewById(R.id.timesendrow);
        templatenamelbl = (TextView) findViewById(R.id.templatenamelbl);
        templatepik = (ImageView) findViewById(R.id.templatepik);


        // Nustatome action bar mygutku
        getSupportActionBar().setTitle(getString(R.string.send_mailing));
        // The home arrow is replaced by a clear icon; onOptionsItemSelected handles it as a close
        // that may ask for confirmation.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));


        // Priskiriam event prie siuntimo laiko eilutes
        timesendrow.setOnClickListener(new View.OnClickListener() {

            // Show choose data activity
            @Override
            public void onClick(View v) {
                // The picked date is not returned in the intent; setsendeddate later reads it from
                // the "sendeddate" preference.
                Intent dp = new Intent(SendCampaign.this, DataPickerActivity.class);
                startActivityForResult(dp, PICK_DATETIME_REQUEST);
            }
        });


        // add event on choose adressbook row
        choseabrow.setOnClickListener(new View.OnClickListener() {

            // Show choose address book activity
            @Override
            public void onClick(View v) {
                // The chosen book comes back through the choosedab* preferences, read by
                // getChoosedAddressBook.
                Intent tr = new Intent(SendCampaign.this, ChooseAB.class);
                startActivityForResult(tr, CHOSE_AB);
            }
        });


        // add event on choose sender name row
        senderrow.setOnClickListener(new View.OnClickListener() {

            // Show sender names activity
            @Override
            public void onClick(View v) {
                Intent sn = new Intent(SendCampaign.this, SenderNames.class);
                Bundle bundle = new Bundle();
                // The account map is sent so the sender list can be loaded for this user; the
                // "campaign" type goes along with it.
                bundle.putSerializable("HashMapaccount", (Serializable) account);
                bundle.putString("type", "campaign");
                sn.putExtras(bundle);
                startActivityForResult(sn, SHOW_SENDER_NAMES);
            }
        });




        // add event on write subject text
        subjectrow.setOnClickListener(new View.OnClickListener() {

            // Show text editor activity
            @Override
            public void onClick(View v) {
                // The subject comes back through the "smstext" preference, read in
                // onActivityResult.
                Intent te = new Intent(SendCampaign.this, TextEditorActivity.class);
                startActivityForResult(te, TEXT_WINDOW_REQUEST);
            }
        });

        // siuntimo mygtukas
        sendbuttonrow.setOnClickListener(new View.OnClickListener() {

            // Sending starts with a cost check; the campaign is created only after the user
            // confirms the cost in showConfirmSendAlert.
            @Override
            public void onClick(View v) {


                /*Patikriname ar yra uzpildyti visi laukai*/
                if(checkforsendbtbfields()){
					/*Tikriname ar nera pradeta siuntimo procedura*/
                    if(!isrunning){
							/*pasitaikstome kiek kainuos siuntimas*/
                            getSendingCost();
                    }
                }
            }
        });


        this.prepereSwipeDown();
    }

    // Spaudziamas atgal mygtukas action bare
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen directly when nothing has been entered, and otherwise
        // asks first through showixtalert.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Jei yra ivestu duomenu, klausiame ar tikrai iseiti
                if(isfieldshavenydata())
                {
                    showixtalert();
                }
                else
                {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // Patikriname ar galime aktyvuoti mygtuka
    public boolean checkforsendbtbfields(){
        // The send button counts as enabled only when subject, address book name and sender name
        // are all non-blank after trimming; the same check also sets the row background, so it is
        // called after every field change to keep the look in sync.
        boolean returnvalue = false;
        if(subjectlbl.getText().toString().trim().length()>0 && abnamelbl.getText().toString().trim().length()>0 && sendernamelbl.getText().toString().trim().length()>0){
            // Enabled and disabled backgrounds differ only in drawable; the row stays clickable,
            // and the click handler repeats this check.
            sendbuttonrow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.orange_drop_shadow_withouttop));
            returnvalue = true;
        }else{
            sendbuttonrow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.disabled_orange_drop_shadow_withouttop));
        }
        return returnvalue;
    }

    public void getChoosedAddressBook(){
        // The address book choice is stored as separate strings, and all of name, recipient count
        // and id must be non-empty before it is shown.
        String abname = mSettings.getString("choosedabname", "");
        String abcount = mSettings.getString("choosedabrecipiants", "");
        String abid = mSettings.getString("choosedabid", "");
        String abvariables = mSettings.getString("choosedabvariables", "");


        // For example, a name "Clients" with count "" still hides the recipient row and leaves the
        // old name label unchanged.
        if(abname.length()>0 && abcount.length()>0 && abid.length()>0)
        {
            abnamelbl.setText(abname  );
            abcountlbl.setText(abcount);
            recipiantscountrow.setVisibility(View.VISIBLE);
        }else
        {
            recipiantscountrow.setVisibility(View.GONE);
        }
    }



// priskiriam value laukeliams is sharedpreferences
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // resultCode and data are not checked: each branch reloads its row from preferences, so a
    // cancelled picker simply reshows the stored value.
    if(requestCode == CHOSE_AB){
        this.getChoosedAddressBook();
    }else
    if(requestCode == PICK_DATETIME_REQUEST){
        this.setsendeddate();
    }else
    if(requestCode == SHOW_SENDER_NAMES){
        // Written by SenderNames or by getlstActiveSender when the server sender list loads.
        String sendername = mSettings.getString("sendername", "");
        String senderemail = mSettings.getString("senderemail", "");

        // The name and email labels change only when both values are non-empty; otherwise the
        // email label is hidden and the name label keeps its previous text.
        if(senderemail.length()>0 && sendername.length()>0){
            sendernamelbl.setText(sendername);
            senderemaillbl.setText(senderemail);
            senderemaillbl.setVisibility(View.VISIBLE);
        }else
        {
            senderemaillbl.setVisibility(View.GONE);
        }
    }else
    if(requestCode == TEXT_WINDOW_REQUEST){
        // Reads the subject from the "smstext" key; an empty value clears the label, which
        // disables the send button in the check below.
        String subject = mSettings.getString("smstext", "");
        if(subject!=null && subject.length()>0)
        {
            subjectlbl.setText(subject);
        }else
        {
            // The subject label is cleared when the stored text is empty.
            subjectlbl.setText("");
        }
    }


    // Runs for every request code so the button background always follows the current labels.
    this.checkforsendbtbfields();
}


public void setsendeddate(){
    // The stored value is epoch milliseconds, and 0 means send instantly.
    long senddatemillis = mSettings.getLong("sendeddate", 0);
    if(senddatemillis > 0){

        Date currdate = new Date();
        Date sendDate = new Date(senddatemillis);
        // A time already in the past is reset to 0 in preferences; in that branch the label is not
        // changed.
        if(currdate.after(sendDate))
        {
            // isvalome data jei ji pasenusi
            SharedPreferences.Editor editor = mSettings.edit();
            // Resetting to 0 also makes Sendingthread and the success message treat the campaign
            // as instant.
            editor.putLong("sendeddate", 0);
            editor.commit();
        }else
        {

            // susitarkos sudedam data str
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd _MM yyyy, HH:mm");
            // The month is written as "_MM" so it can be swapped for a localized name: a time in
            // month 03 formats as "dd _03 yyyy, HH:mm".
            String datetime = dateFormat.format(sendDate);
            // menesio numeris
            SimpleDateFormat dateFormatm = new SimpleDateFormat("MM");
            // With mm "03" the lookup below searches for a string resource named "_03" in this
            // package.
            String mm = dateFormatm.format(sendDate);
            // gauname to menesio strings id
            int strid = getResources().getIdentifier("_" + mm, "string" ,getPackageName());
            // getIdentifier returns 0 when no resource of that name exists, and getString(0)
            // throws.
            String month =  getString(strid);

            // Replaces the "_03" placeholder with the month text fetched above, leaving day, year
            // and time as formatted.
            datetime = datetime.replace("_"+mm, month);
            senddatestr.setText(getResources().getString(R.string.send)+" "+datetime);


            // parodome kad data issaugota
            Utils.showToast(this.getString(R.string.saved), this);

        }
    }else{
        // With no stored time (0) the label shows the instant-send text.
        senddatestr.setText(this.getResources().getString(R.string.instantly));
    }

}




    /**Funkcija grazina aktyvaus naudotojo duomenis, jei neranda grazina tuscia map**/
    public static Map<String, String> getAccount()
    {
        // Returns an empty map when no row has active = 1; prepereData skips the sender lookup in
        // that case.
        Map<String, String> user = new HashMap<String, String>();

        // Only rows whose active column is "1" are read.
        Cursor cursor = database.rawQuery("SELECT * FROM users WHERE active=? ", new String[] {"1"});

        // patikriname ar yra nors vienta naudotoja
        if (cursor != null){
            if (cursor.moveToFirst()) {
                // Each row overwrites the same keys, so if several rows are active the values of
                // the last row read are returned.
                do{
                    // Paduodame value atgal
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
                }while(cursor.moveToNext());
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
        }
        return user;
    }


    /*Funkcija kraunasi siunteju informacija is serverio*/
    public void getLastSender()
    {
        // The server request runs only when a connection is detected; otherwise a toast is shown
        // and the sender labels stay empty.
        if(ConnectionDetector.isConnectingToInternet()){
            new GetSenderNamesthread().execute();
        }else{
            Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
        }
    }

    /**
     * Loads the user's senders from the server off the UI thread and hands the JSON to
     * renderresultdata as "getSenderInfo".
     */
    public class GetSenderNamesthread extends AsyncTask<Void, Integer, Void> {

        JSONObject sendersresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);

        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Asks for senders with the arguments "0" and "1000".
                sendersresult = Request.getSenderInfo("0", "1000");

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Any failure leaves sendersresult null, which onPostExecute reports as a connection
            // toast.
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @SuppressWarnings({ "deprecation", "unchecked" })
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // hide refresh spiner
                swipeLayout.setRefreshing(false);
                // A null or empty reply is treated as no connection.
                if(sendersresult!=null && sendersresult.length()>0){

                    renderresultdata(sendersresult, "getSenderInfo");
                }
                else
                {
                    // Show toast message on screen for error
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), SendCampaign.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }



    /**RENDERING RESULT DATA**/
    /*Funkcija pildo intrerface laukelius pagal serverio atsakyma*/
    public void renderresultdata(JSONObject result, String resulttype) throws JSONException{

        Log.d("LOG", "result: "+result);

        // When the reply has no "error" key, get throws, the exception is caught and error stays
        // empty, which means success in every branch below.
        String error = "";
        try
        {
            error = result.get("error").toString();
        } catch (JSONException e) { e.printStackTrace(); }


        /* Siuntejo informacija*/
        if(resulttype.equals("getSenderInfo"))
        {
            // Error 1901 only clears activeemail; any other error code is ignored for this
            // request.
            if(error.length()>0)
            {
                if(error.equals("1901"))
                {
                    activeemail = "";
                }
            }
            else
            {
                // On success "result" must be a JSON object keyed by sender email;
                // getlstActiveSender picks the active one from it.
                JSONObject result1 = (JSONObject) result.get("result");

                // Gauname paskutini aktyvu siuntejo email
                this.getlstActiveSender(result1);
            }
        }else
        /*Get campaing cost*/
        if(resulttype.equals("getCampaignCost"))
        {

            Log.d("LOG", "norealrecipiants: "+result);

            // Only error 708 shows a message (the norealrecipiants alert); other errors show
            // nothing.
            if(error.length()>0)
            {
                // NO recipiants
                if(error.equals("708"))
                {
                    Utils.showAlert(SendCampaign.this, "", getString(R.string.norealrecipiants));
                }
            }
            else
            {

                if(result.length()>0){
                    // A "result" of "1" opens the confirm dialog with the reply's message; any
                    // other value opens the top-up dialog.
                    String res = result.getString("result");

                    if(res.equals("1")){
                        // Pakanka pinigu, patvirtinam siuntima

                        this.showConfirmSendAlert(result);
                    }else{
                        // Nepakanka pinigu
                        this.shownomoneyalert();
                    }
                }
            }
        }// end  getCampaignCost
        else if(resulttype.equals("createCampaign"))
        {

            // Codes 711 and 704 are checked separately, and any other error code shows nothing.
            if(error.length()>0)
            {
                if(error.equals("711"))
                {
                    Utils.showAlert(this, "", getString(R.string.sendingrepeatbyaberror));
                }


                if(error.equals("704"))
                {
                    String msg = getString(R.string.error704);
                    // The 704 text contains a "-sender-" placeholder that is replaced with the
                    // active sender email, which may be empty.
                    msg = msg.replace("-sender-", activeemail);

                    Utils.showAlert(this, "", msg);
                }

            }else
            {
                Log.d("LOG", "createCampaign: "+result);


                if(result.length()>0){

                    // Gausime id kampanijos
                    String id = result.getString("id");

                    if(id!=null && id.length()>0)
                    {

                        // Parodome pranesima vartotojui
                        String deliveredmessage = getResources().getString(R.string.delivercreated1);

                        // jei nustatyta siuntimo data, rodome kita pranesima
                        long savedshedddate = mSettings.getLong("sendeddate", 0);
                        // A stored time above 0 means the campaign was scheduled, so the second
                        // created message is shown instead of the first.
                        if(savedshedddate > 0)
                        {
                            deliveredmessage = getResources().getString(R.string.delivercreated2);
                        }

                        // Showing alert
                        AlertDialog ad = new AlertDialog.Builder(SendCampaign.this).create();

                        // If we want canceluble alert nuo kabutes
                        ad.setCancelable(false);


                        // The dialog cannot be cancelled, so the OK handler below is the only way
                        // on from here.
                        ad.setMessage(deliveredmessage);

                        ad.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Isvalome visa temporaly info
                                Utils.clearSendingTmpData(SendCampaign.this);

                                SharedPreferences.Editor editor = mSettings.edit();
                                // Stores "returntomain" as "1" in the shared preferences after the
                                // temporary sending data has been cleared.
                                editor.putString("returntomain", "1");
                                editor.commit();


                                // Read after clearSendingTmpData; the user's notification status
                                // is then looked up in the database for this account email.
                                regid = Notifications.getRegistrationId();
                                // tiajs iskraunam data is db kad patikrinti ar bebuvo gautas konkretus naudotojo id
                                Utils.getuserNotifistatus(SendCampaign.this, account.get("email"));

                                Log.d("LOG", "DEVICE REG ID: "+regid);


                                // With an empty registration id the user is asked about
                                // notifications and the screen closes from that dialog; if Play
                                // Services is unavailable the screen stays open.
                                if (regid.isEmpty()) {
                                    if (checkPlayServices()) {
                                        gcm = GoogleCloudMessaging.getInstance(SendCampaign.this);
                                        // Klausiame naudotojo ar nori gauti pranesimus
                                        askUserForNotify();
                                    }
                                }else
                                {

                                    // A registration id already exists, so the screen closes
                                    // without asking.
                                    finish();
                                }
                            }
                        });

                        ad.show();
                    }
                }
            }


        }


    }


    // Show alert to user for confirmation send
    public void showConfirmSendAlert(JSONObject result) throws JSONException{

        // The server's "message" text is shown as is as the cost description.
        String cost_txt = result.getString("message");

        // Showing alert
        AlertDialog ad = new AlertDialog.Builder(this).create();

        // If we want canceluble alert nuo kabutes
        ad.setCancelable(false);

        ad.setTitle(getString(R.string.send_mailing));

        ad.setMessage(cost_txt);

        // set positive button: Yes message
        ad.setButton(getResources().getString(R.string.begindelivery),new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,int which) {

                // Closing dialog box
                dialog.dismiss();

                // Dismiss comes first, then the sending task starts; cancel only closes the
                // dialog, so nothing is sent.
                confirmAndstartSend();

            }
        });


        // set negative button: No Message
        ad.setButton2(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();


            }
        });

        // Showing Alert Message
        ad.show();
    }



    /*Funkcija kuri gauna paskutini aktyvu siuntejo account*/
    public void getlstActiveSender(JSONObject senders) throws JSONException{

        // The senders come back ordered by descending numeric id, so the loop below meets newer
        // senders first.
        Map<String, Map> senderssortedresult = this.resortsendersbyid(senders);

        Log.d("LOG", "resort data "+senderssortedresult);
        // Surenkame laukiamus resultatus

        for (Map.Entry<String, Map> entry : senderssortedresult.entrySet()) {

            // Raw Map values from resortsendersbyid are assigned to a typed map.
            Map<String, String> line = entry.getValue();

            String active = line.get("active");

            if(active!=null && active.length()>0)
            {
                // The first entry with active "1" and a non-empty email wins; for ids "12"
                // (active) and "7" (active) the sender with id "12" is chosen.
                if(active.equals("1")){

                    activeemail = line.get("email");
                    if(activeemail!=null && activeemail.length()>0)
                    {
                        sendernamelbl.setText(line.get("name"));
                        senderemaillbl.setText(activeemail);
                        senderemaillbl.setVisibility(View.VISIBLE);

                        // Cia visi informaciju saugome sharedPreferencesuose
                        SharedPreferences.Editor editor = mSettings.edit();
                        // Stored under the same keys SenderNames uses, so onActivityResult and the
                        // send step read the same values.
                        editor.putString("sendername", line.get("name"));
                        editor.putString("senderemail", line.get("email"));
                        editor.commit();


                        // Stops after the first usable sender; if none matches, activeemail keeps
                        // its last value and the labels stay unchanged.
                        break;

                    }// emailas turi buti
                }  // aktyvus siuntejas
            } // active dalyka turi turet
        }

    }



    /**
     * Turns the server object, keyed by email, into a TreeMap keyed by sender id, each value
     * holding email, id, active and name.
     */
    public  Map<String, Map> resortsendersbyid(JSONObject senders) throws JSONException{


        // Rikiuojame pagal id mazejancia tvarka
        Map<String, Map> data = new TreeMap<String, Map>(Collections.reverseOrder(new Comparator<String>() {
            // Ids are numbers: a longer id is larger, ids of one length compare as text
            public int compare(String a, String b) {
                // Sorts by length first, then as text, which matches numeric order for ids without
                // leading zeros; reversed, "9", "10", "100" iterate as "100", "10", "9".
                return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            }
        }));

        // Each key of the reply is a sender email.
        Iterator iterator = senders.keys();

        while(iterator.hasNext()){
            String email = (String)iterator.next();

            JSONObject senderinfo = (JSONObject) senders.get(email);

            // Each sender object must contain id, active and name, or get throws and the whole
            // conversion fails.
            String id = senderinfo.get("id").toString();

            Map<String, String> items = new HashMap<String, String>();
            items.put("email", email);
            items.put("id", id);
            items.put("active", senderinfo.get("active").toString());
            items.put("name", senderinfo.get("name").toString());


            // Keyed by id, so two senders with the same id keep only the one read last.
            data.put(id, items);
        }



        return data;

    }



    /*FUNKCIJA GAUNA KIEK KAINUOS KAMPANIJA  */
    public void getSendingCost() {

        // The cost request runs only with a detected connection; otherwise a toast is shown and
        // isrunning stays false.
        if(ConnectionDetector.isConnectingToInternet()){
            new GetSendingCostthread().execute();
        }else{
            Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
        }

    }


    /**
     * Asks the server what sending to the chosen address book will cost, then routes the reply to
     * renderresultdata as "getCampaignCost".
     */
    public class GetSendingCostthread extends AsyncTask<Void, Integer, Void> {

        JSONObject rresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            // Set before the background work starts so repeated taps on the send button are
            // ignored until onPostExecute.
            isrunning = true;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {

            // adresu knyga, kurios siuntimo kaina norim gauti
            String abid = mSettings.getString("choosedabid", "");


            try {

                // Uses the address book id from preferences; an empty id is sent as is.
                rresult  = Request.getCampaignCost(abid);

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @SuppressWarnings({ "deprecation", "unchecked" })
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the reply is processed, so taps are accepted again while the confirm
            // dialog is open.
            isrunning = false;

            try {
                // hide refresh spiner
                swipeLayout.setRefreshing(false);
                // A null or empty reply is reported as a connection problem.
                if(rresult!=null && rresult.length()>0){

                    renderresultdata(rresult, "getCampaignCost");
                }
                else
                {
                    // Show toast message on screen for error
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), SendCampaign.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }




    /*NERA PINIGU**/////////////////////
    public void shownomoneyalert(){

        // Showing alert
        AlertDialog ad = new AlertDialog.Builder(SendCampaign.this).create();

        // A custom view is used so the top-up line can be a clickable text instead of a dialog
        // button.
        LinearLayout content = new LinearLayout(this);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(parms);
        content.setGravity(Gravity.CLIP_VERTICAL);
        content.setPadding(2, 2, 2, 2);


        // If we want canceluble alert nuo kabutes
        ad.setCancelable(false);

        ad.setTitle( getString(R.string.not_enough_money) );


        // Tapping this text opens the balance top-up page in a browser; the OK button only
        // dismisses the dialog.
        TextView fillbalancelbl = new TextView(this);
        fillbalancelbl.setText( getString(R.string.fillupbalance ));
        fillbalancelbl.setPadding(16, 16, 16, 16);
        fillbalancelbl.setTextColor(getResources().getColor(R.color.primary));

        fillbalancelbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFillbalanceUrl();

            }
        });

        content.addView(fillbalancelbl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ad.setView(content);

        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        ad.show();

    }

    /**
     * Opens the top-up page in a browser through an ACTION_VIEW intent, with the login details of
     * the current account in the query.
     */
    public void showFillbalanceUrl(){
        // atidarome balanso papildymo puslapi su prisijungimo informacija
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The email is URI-encoded so characters such as "@" and "+" keep their meaning in the
        // query string.
        String login = Uri.encode(account.get("email"));
        String passwd = account.get("password");

        try {
            passwd= Utils.MD5(passwd);
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }


        // The language code of the device locale is passed in the page request.
        String lang = Locale.getDefault().getLanguage();
        // utm_medium reiksme
        String ressource = "emailapp";

        String fullurl = "https://login.brivotix.com/members/login/index?login=" + login + "&pass=" + passwd + "&l="+lang+"&utm_source=androidapp&utm_medium="+ressource+"&utm_campaign=topup&rUrl=%2Fmembers%2Femailservice%2Fbilling%2F";

        Uri u = Uri.parse(fullurl);

        i.setData(u);
        startActivity(i);

    }
    // end no money




     public void confirmAndstartSend() {

        // The sending task starts only with a detected connection; otherwise only a toast is
        // shown.
        if(ConnectionDetector.isConnectingToInternet()){
           new Sendingthread().execute();
        }else{
            Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
        }

    }


    ////////////////////////

    /***************KAMPANIJOS SUKURIMAS IR SIUNTIMAS***********************************************/
    public class Sendingthread extends AsyncTask<Void, Integer, Void> {

        /**
         * Creates the campaign on the server from the template and the chosen fields, then routes
         * the reply to renderresultdata as "createCampaign".
         */
        JSONObject rresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            // Stays true until onPostExecute, so the send button does not start a new cost check
            // meanwhile.
            isrunning = true;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {


            // pasirinkta adresu knyga
            String list_id = mSettings.getString("choosedabid", "");
            // The campaign name is the templatebased string followed by the template's name.
            String template_name = getString(R.string.templatebased)+" "+template.get("template_name");
            String sender_name = sendernamelbl.getText().toString();
            String sender_email = senderemaillbl.getText().toString();
            String template_subject = subjectlbl.getText().toString();
            String template_body = template.get("body");

            // An empty send_date is passed when there is no stored time or it is no longer in the
            // future, so the campaign is created for instant sending.
            String send_date = "";
            String abcount = mSettings.getString("choosedabrecipiants", "");

            long senddatemillis = mSettings.getLong("sendeddate", 0);
            if(senddatemillis > 0){

                Date currdate = new Date();
                // The time is checked again here, because it may have passed between setsendeddate
                // and the tap on the button.
                Date sendDate = new Date(senddatemillis);
                // jei data didesne uz dabartine
                if(sendDate.after(currdate))
                {

                    // susitarkos sudedam data str
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // The server gets the time as "yyyy-MM-dd HH:mm", while the label uses the
                    // localized month format.
                    send_date = dateFormat.format(sendDate);
                }
            }

            // The event name depends on the user's tariff; see geteventname.
            String eventname = geteventname();

            try {
                //send_date ,template_attachments - optional params
                GAutils.sendEvent(eventname, eventname, Long.parseLong(abcount));

				/*tikrasis createCampaign kreipinys*/
                rresult = Request.createCampaign(template_name, sender_name, sender_email, template_subject, template_body, list_id, send_date, "");
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @SuppressWarnings({ "deprecation" })
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the reply is handled, so errors such as 711 or 704 let the user try
            // again.
            isrunning = false;

            try {
                // hide refresh spiner
                swipeLayout.setRefreshing(false);
                // A null or empty reply shows the connection toast instead of a result dialog.
                if(rresult!=null && rresult.length()>0){

                    renderresultdata(rresult, "createCampaign");
                }
                else
                {
                    // Show toast message on screen for error
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), SendCampaign.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }




    /**
     * Picks the analytics event name from the second space-separated word of the account's tarif;
     * only the id "200" switches to the other name.
     */
    public String geteventname()
    {
        // default eventname tiketina kai turi moketinu email value
        String eventname = "Отправка платных email";
        // Ziurim koks tarifas suaktyvintas
        String activetarif = account.get("tarif");
        // A tariff name of one word has no id, and its sending counts as paid
        String[] tarifwords = activetarif.split(" ");
        // For a tarif like "Plan 200" the id is "200"; for "Plan" alone it is "", and the default
        // name is kept.
        String tarifid = tarifwords.length > 1 ? tarifwords[1] : "";

        // Patikriname ar siuntimas mokamas ar nemokamas
        if(tarifid.equals("200")){
            // Chosen only when the tariff id is exactly "200".
            eventname = "Отправка бесплатных email";
        }

        return eventname;
    }





    /*FUNKCIJA KURI TIKRINA AR YRA IVESTU DUOMENU PRIES PALIEKANT EKRANA*/
    public boolean isfieldshavenydata()
    {

        // Decides whether leaving should ask for confirmation first.
        boolean rvalue= false;

        String subjectl =  subjectlbl.getText().toString();
        String abname =  abnamelbl.getText().toString();
        String sendername =  sendernamelbl.getText().toString();

        // A subject or an address book name always counts as entered data; a sender name counts
        // only while activeemail is empty, so a sender preselected from the server alone does not
        // trigger the question.
        if(subjectl.trim().length()>0 || abname.trim().length()>0 || (sendername.trim().length()>0 && activeemail.length()==0  ))
        {
            rvalue = true;
        }

        return rvalue;

    }



    /*Klausiame ar tikrai iseiti*/
    public void showixtalert(){
        // Showing alert
        AlertDialog ad = new AlertDialog.Builder(SendCampaign.this).create();

        // If we want canceluble alert nuo kabutes
        ad.setCancelable(false);

        // Confirming clears the temporary sending data before closing; cancel keeps the screen and
        // the data.
        ad.setTitle(getString(R.string.realyexit));

        ad.setMessage(getString(R.string.datanotsaved));

        // set positive button: Yes message
        ad.setButton(getString(R.string.yes),new DialogInterface.OnClickListener() {

            // Clearing happens before finish so the next campaign screen starts without the
            // abandoned choices.
            public void onClick(DialogInterface dialog,int which) {

                // Isvalome siuntimo temp data
                Utils.clearSendingTmpData(SendCampaign.this);

                // Closing dialog box
                dialog.dismiss();

                finish();
            }
        });


        // set negative button: No Message
        ad.setButton2(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Closing dialog box
                dialog.dismiss();


            }
        });

        // Showing Alert Message
        ad.show();

    }


// PUSH NOTIFIKACIJU DALYS

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; a dialog is shown only for errors the user
        // can resolve.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            // Without Play Services the notification question is skipped and the screen stays
            // open.
            return false;
        }
        return true;
    }



    /*Funkcija kuri klauso userio apie priminimus*/
    public void askUserForNotify() {
        // Showing alert
        AlertDialog ad = new AlertDialog.Builder(this).create();

        // If we want canceluble alert nuo kabutes
        ad.setCancelable(false);
        // Both answers record the user's choice for the account email in the database and then
        // close the screen.
        ad.setMessage(getString(R.string.askgettingnotifimessage));
        // set positive button: Yes message
        ad.setButton(getString(R.string.yes),new DialogInterface.OnClickListener() {

            // Yes starts registration in the background and stores status "1" for this account
            // email.
            public void onClick(DialogInterface dialog,int which) {
                // susiregistruojam
                Notifications.registerInBackground();
                // apie useri issaugome duombaziu
                Utils.setUserNotifistatus(SendCampaign.this, "1", account.get("email"));
                finish();
            }
        });
        // set negative button: No message
        ad.setButton2(getString(R.string.no),new DialogInterface.OnClickListener() {
            // No stores "1" as the registration id, so the id is no longer empty, and stores
            // status "0" for this account email.
            public void onClick(DialogInterface dialog,int which) {
                // issaugome kad user atsisako jo notifications
                Notifications.storeRegistrationId(SendCampaign.this, "1");
                // apie useri issaugome duombaziuje kad yra atsizades notifi
                Utils.setUserNotifistatus(SendCampaign.this, "0", account.get("email"));
                // Both answers close the screen after storing the choice.
                finish();
            }
        });

        // Showing Alert Message
        ad.show();

    }

}
