/*
 * Shows one recipient's details in a screen opened with the extras "recipiant_type" and a
 * serializable "recipiant" map. onCreate sets up the toolbar and views, then prepereData branches
 * on the type. A "mailing" recipient is drawn straight from the passed map. An "addressbook"
 * recipient is drawn from the map first, then refreshed from the server by a background task whose
 * result parseresult merges into recipiantsdata before redrawing. The shared recipiantsdata,
 * variables and variablestype maps are what the full-profile and variable-editor screens receive.
 * Removal goes through a confirmation dialog and a second background task, and preference flags
 * decide what happens when a child screen returns.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import Models.VariablesAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipiantProfile extends ActionBarActivity {
    /**
     * Name of the private preferences file that holds the "abchanged", "recipiantchanged" and
     * "abchosedforsend" flags read and written here.
     */
    public static final String APP_PREFERENCES = "Sendpulsesettings";
    SharedPreferences mSettings;
    public String DB_NAME = "Sendpulsedb.sqlite";
    public static String DB_PATH;
    /**
     * Static, so each new instance of this screen replaces the handle held here, and onDestroy
     * closes whichever handle is current at that moment.
     */
    public static SQLiteDatabase database;
    /**
     * Request codes for the two child screens; onActivityResult receives them but does not branch
     * on them.
     */
    private static final int SHOW_EDITOR = 100;
    protected static final int SHOW__FULL_PROFILE = 200;
    TextView recipiant_name;
    Button editvars;
    TextView statuslbl;
    TextView datelbl;
    ListView vlist;
    VariablesAdapter vadapter;
    LinearLayout varslayout;
    TextView titlelbl2;
    public static ConnectionDetector ConnectionDetector;
    public GAutils GAutils;
    SwipeRefreshLayout swipeLayout;
    /**
     * Recipient fields as strings. The keys read here are "email", "status", "date", "variables"
     * and "aid", and parseresult overwrites "date" and "status" with server values.
     */
    Map<String, String> recipiantsdata = new HashMap<String, String>();
    /**
     * A TreeMap keeps the variables sorted by name, which is the order the adapter receives them
     * in.
     */
    Map<String, String> variables = new TreeMap<String, String>();
    /**
     * Filled only from the server response, so it stays empty for a "mailing" recipient when it is
     * passed to the editor.
     */
    Map<String, String> variablestype = new TreeMap<String, String>();
    Toolbar actionBar;

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before super.onCreate and setContentView add any
        // content to the window, otherwise requestFeature throws.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Explode());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipiant_profile);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }
        ToolBarInit();
        db dbOpenHelper = new db(this, DB_NAME);
        database = dbOpenHelper.openDataBase();
        ConnectionDetector = new ConnectionDetector(getApplicationContext());
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        recipiantsdata = new HashMap<String, String>();
        // prepereinterface must run before prepereData, because prepereData writes into the views
        // that prepereinterface looks up.
        prepereinterface();
        prepereData();
        GAutils = new GAutils(this);
        GAutils.setscreen("Экран Просмотра ифнормации о получателе");
    }

    @Override
    protected void onDestroy() {
        // This screen never reads the database it opens, so it is closed with the screen.
        database.close();
        super.onDestroy();
    }

    /**
     * The swipe layout is used only as a progress spinner for the two background tasks. The
     * spinner sits 64dp down, and setEnabled(false) blocks the pull gesture while setRefreshing
     * still shows the spinner.
     */
    public void prepereSwipeDown() {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources()
                        .getDisplayMetrics()));
        swipeLayout.setEnabled(false);
    }

    /**
     * The variables block starts hidden and only showvars reveals it. A "mailing" recipient with
     * an empty map closes the screen. An empty "addressbook" map leaves the screen unfilled, and
     * any other type does nothing. A missing "recipiant_type" makes the equals call throw.
     */
    public void prepereData() {
        Bundle bundle = getIntent().getExtras();
        varslayout.setVisibility(View.GONE);
        if (bundle != null) {
            String recipiant_type = bundle.getString("recipiant_type");
            recipiantsdata = (Map<String, String>) bundle.getSerializable("recipiant");
            if (recipiant_type.equals("mailing")) {
                Log.d("LOG", "recipiantsdata " + recipiantsdata);
                if (recipiantsdata.size() > 0) {
                    recipiant_name.setText(recipiantsdata.get("email"));
                    setRecipiantInfo();
                } else {
                    finish();
                }
            } else if (recipiant_type.equals("addressbook")) {
                Log.d("LOG", "recipiantsdata " + recipiantsdata);
                if (recipiantsdata.size() > 0) {
                    recipiant_name.setText(recipiantsdata.get("email"));
                    // The local fields are shown first so the screen is filled while the server
                    // request is running.
                    setsubscriberinfo();
                    getEmailInfoFromABook();
                }
            }
        }
    }

    /**
     * The listener set before inflateMenu is replaced by the one set after it, so every toolbar
     * menu tap ends in showPopup. The navigation icon closes the screen.
     */
    public void ToolBarInit() {
        actionBar = (Toolbar) findViewById(R.id.actionBar);

        setSupportActionBar(actionBar);
        Drawable upArrow = getResources().getDrawable(R.drawable.white_back);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setNavigationIcon(upArrow);
        actionBar.setTitleTextColor(getResources().getColor(R.color.white));
        actionBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                return false;
            }
        });
        actionBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.inflateMenu(R.menu.main);
        // Cleared so the toolbar shows no title and the recipient's e-mail appears only in
        // recipiant_name.
        getSupportActionBar().setTitle("");
        actionBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showPopup(R.id.action_settings);
                return true;
            }
        });
    }

    /**
     * The options menu, and with it the removal entry, is inflated only for address-book
     * recipients.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String recipiant_type = getIntent().getExtras().getString("recipiant_type");
        if (recipiant_type.equals("addressbook")) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            // Opens the removal popup and then still passes the item on to the superclass, whose
            // return value becomes the result.
            case R.id.action_settings:
                showPopup(R.id.action_settings);
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Anchors a popup on the view with the given id. Its only handled entry, removesubscriber,
     * opens the confirmation dialog, and every tap is reported as consumed.
     */
    public void showPopup(int itemId) {
        final View view = findViewById(itemId);
        PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.removesubscriber:
                        showremovefromabdialog();
                        break;
                }
                return true;
            }
        });

        popup.getMenuInflater().inflate(R.menu.drop_down_removefromab, popup.getMenu());
        popup.show();
    }

    /**
     * Looks up all views and wires the full-profile button. It must run after setContentView, and
     * it ends by configuring the swipe layout.
     */
    public void prepereinterface() {
        recipiant_name = (TextView) findViewById(R.id.recipiant_name);
        editvars = (Button) findViewById(R.id.editvars);
        vlist = (ListView) findViewById(R.id.varslistView);
        vlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        FloatingActionButton sending = (FloatingActionButton) findViewById(R.id.full_profile_fab);
        sending.setIcon(R.drawable.ic_account_box_white_24dp);
        sending.setSize(0);
        sending.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            public void onClick(final View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // shrink the button from its centre, then open the full profile
                    int cx = (v.getLeft() + v.getRight()) / 2;
                    int cy = (v.getTop() + v.getBottom()) / 2;
                    // The reveal runs from the button's full width down to radius 0, so the button
                    // shrinks to a point. For a 56px button with left 300 and right 356, cx = (300
                    // + 356) / 2 = 328.
                    int initialRadius = v.getWidth();

                    // The full profile is opened only after the animation ends. Below Lollipop,
                    // which has no circular reveal, it opens at once.
                    Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            showfullprofile(v);
                        }
                    });
                    anim.start();
                } else {
                    showfullprofile(v);
                }
            }
        });
        varslayout = (LinearLayout) findViewById(R.id.varslayout);
        statuslbl = (TextView) findViewById(R.id.statuslbl);
        datelbl = (TextView) findViewById(R.id.datelbl);
        titlelbl2 = (TextView) findViewById(R.id.titlelbl2);
        editvars.setPadding(20, 0, 20, 0);
        prepereSwipeDown();
    }

    @SuppressLint("NewApi")
    public void showfullprofile(View v) {
        Intent intent = new Intent(this, FullProfile.class);
        Bundle bundle = new Bundle();
        // The same recipiantsdata map is sent under the key "recipiantdata", which differs from
        // the "recipiant" key this screen reads.
        bundle.putSerializable("recipiantdata", (Serializable) recipiantsdata);
        intent.putExtras(bundle);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // "robot1" is the shared-element name, which must match a transition name in the
            // target screen for the shared element to animate.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, v, "robot1");
            startActivityForResult(intent, SHOW__FULL_PROFILE, options.toBundle());
        } else {
            startActivityForResult(intent, SHOW__FULL_PROFILE);
        }
    }

    /**
     * The "variables" field is a JSON string. Any parse failure is swallowed and leaves variables
     * empty, so the block stays hidden. The status must name an existing string resource: status
     * "3" reads R.string.senders3.
     */
    public void setRecipiantInfo() {
        String statusid = recipiantsdata.get("status");
        String varsobject = recipiantsdata.get("variables");
        variables = new TreeMap<String, String>();
        if (varsobject != null && varsobject.length() > 0) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(varsobject);
                if (obj != null && obj.length() > 0) {
                    variables = JsonHelper.toStringMap(obj);
                }
            } catch (Throwable t) {
            }
            Log.d("LOG", "variables " + variables);
            if (variables != null && variables.size() > 0) {
                showvars();
            }
        }
        int statid = getResources().getIdentifier("senders" + statusid, "string", this.getPackageName());
        statuslbl.setText(statid);
        String sentdate = recipiantsdata.get("date");
        Date date;
        SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outupformat;
        String strSendDate = null;
        // Converts "yyyy-MM-dd HH:mm:ss" into "dd.MM.yyyy HH:mm". On a ParseException strSendDate
        // stays null and the date label is set to null.
        try {
            date = inputformat.parse(sentdate);
            outupformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            strSendDate = outupformat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        datelbl.setText(strSendDate);
    }

    /**
     * Labels the date as the date the recipient was added, and looks up the status among the
     * "address" strings: status "1" reads R.string.address1. It runs once with the intent data and
     * again after parseresult.
     */
    public void setsubscriberinfo() {
        titlelbl2.setText(getString(R.string.added));
        String statusid = recipiantsdata.get("status");
        int statid = getResources().getIdentifier("address" + statusid, "string", this.getPackageName());
        statuslbl.setText(statid);
        String sentdate = recipiantsdata.get("date");
        // An empty or missing date leaves the date label unchanged. The input has no time part, so
        // the output shows only "dd.MM.yyyy".
        if (sentdate != null && sentdate.length() > 0) {
            Date date;
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outupformat;
            String strSendDate = null;
            try {
                date = inputformat.parse(sentdate);
                outupformat = new SimpleDateFormat("dd.MM.yyyy");
                strSendDate = outupformat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            datelbl.setText(strSendDate);
        }
    }

    /**
     * When the device is offline the toast appears even if "aid" is missing. When it is online
     * without an "aid", nothing is requested.
     */
    public void getEmailInfoFromABook() {
        if (ConnectionDetector.isConnectingToInternet()) {
            String aid = recipiantsdata.get("aid");
            if (aid != null && aid.length() > 0) {
                new GetEmailInfoFromABookthread().execute();
            }
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
        }
    }

    /**
     * A missing "error" key throws inside the try, which leaves error empty. Any value present
     * under "error", even false or 0, turns into a non-empty string and counts as an error.
     */
    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
        Log.d("LOG", "jsonObject " + jsonObject);
        String error = "";
        try {
            error = jsonObject.get("error").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (method.equals("getEmailInfoFromABook")) {
            if (error.length() <= 0 && jsonObject.length() > 0) {
                parseresult(jsonObject);
            }
        } else if (method.equals("delEmail")) {
            if (error.length() > 0) {
                Log.d("LOG", "error: " + error);
            } else {
                finish();
            }
            // Written whether removal succeeded or failed, and after finish() has been called,
            // because finish() does not stop the rest of this method.
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("abchanged", "1");
            editor.commit();
        }
    }

    /**
     * getString and getJSONObject throw if "add_date", "status", "variables_type" or "variables"
     * is missing or has the wrong type. The exception reaches the task's catch, so a missing
     * variables object leaves date and status updated but no variables shown.
     */
    public void parseresult(JSONObject jsonObject) throws JSONException {
        String date = jsonObject.getString("add_date");
        String status = jsonObject.getString("status");
        if (date != null && date.length() > 0) {
            recipiantsdata.put("date", date);
        }
        if (status != null && status.length() > 0) {
            recipiantsdata.put("status", status);
        }
        setsubscriberinfo();

        // The types are read before the values because both maps are passed to the editor
        // together.
        variablestype = JsonHelper.toStringMap(jsonObject.getJSONObject("variables_type"));
        variables = JsonHelper.toStringMap(jsonObject.getJSONObject("variables"));

        Log.d("LOG", "recipiantsdata " + recipiantsdata);
        Log.d("LOG", "variables " + variables);

        // The edit button becomes visible only here, so variables can be edited only for
        // address-book recipients that have at least one variable.
        if (variables != null && variables.size() > 0) {
            showvars();
            editvars.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh adapter over the current variables map on every call, then fixes the list
     * height so all rows are shown.
     */
    public void showvars() {
        varslayout.setVisibility(View.VISIBLE);
        vadapter = new VariablesAdapter(this, variables);
        vlist.setAdapter(vadapter);
        updateListViewHeight(vlist);
    }

    /**
     * Sums the height of each row and adds a divider between each pair of rows. Three rows of 48px
     * with a 2px divider give 144 + 2 × 2 = 148.
     */
    public void updateListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int adapterCount = myListAdapter.getCount();
        for (int size = 0; size < adapterCount; size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports the size
            // it wants when nothing constrains it.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        getSupportActionBar().getHeight();
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * (adapterCount - 1));
        Log.d("LOG", "aheight " + params.height);
        myListView.setLayoutParams(params);
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside, so the user must choose OK or
     * cancel. OK starts the removal only when the device is online, and both buttons close the
     * dialog.
     */
    public void showremovefromabdialog() {
        AlertDialog ad;
        ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.removesubscriber) + "?");
        ad.setMessage(getString(R.string.realydelsubscriber));
        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (ConnectionDetector.isConnectingToInternet()) {
                    new delAbthread().execute();
                } else {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),
                            RecipiantProfile.this);
                }
                dialog.dismiss();
            }
        });
        ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Removes the recipient from its address book. The request runs on a background thread, and
     * the result is handled on the UI thread in onPostExecute.
     */
    public class delAbthread extends AsyncTask<Void, Integer, Void> {
        JSONObject delbooksresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Moves the spinner up to 24dp for this task, and the offset is not reset afterwards.
            swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                            .getDisplayMetrics()));
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Network and JSON exceptions are printed and leave delbooksresult null, which
            // onPostExecute reports with the no-connection toast.
            try {
                delbooksresult = Request.delEmail(recipiantsdata.get("aid"), recipiantsdata.get("email"));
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
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                swipeLayout.setRefreshing(false);
                // Only a non-empty response is passed on, and renderresultdata decides between
                // finishing the screen and logging the error.
                if (delbooksresult != null && delbooksresult.length() > 0) {
                    renderresultdata(delbooksresult, "delEmail");
                } else {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),
                            RecipiantProfile.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the three shared maps to the editor. Its return is handled in onActivityResult through
     * the preference flags, not through the result intent.
     */
    public void editvars(View v) {
        Intent intent = new Intent(this, VariablesEditor.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("variables", (Serializable) variables);
        bundle.putSerializable("variablestype", (Serializable) variablestype);
        bundle.putSerializable("recipiant", (Serializable) recipiantsdata);
        intent.putExtras(bundle);
        startActivityForResult(intent, SHOW_EDITOR);
    }

    /**
     * Both request codes land here and neither requestCode nor resultCode is checked. Only the
     * preference flags decide what happens. "recipiantchanged" set to "1" reloads an address-book
     * recipient and is left for the screen below, which reloads its list and clears it.
     * "abchosedforsend" set to "1" closes this screen and is not cleared here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recipient type is read again from the intent that launched this screen, because it
        // is not kept in a field.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String recipiant_type = bundle.getString("recipiant_type");
        Log.d("LOG", "!!recipiantsdata " + recipiantsdata);
        String abchanged = mSettings.getString("recipiantchanged", "");
        if (abchanged.length() > 0 && abchanged.equals("1") && recipiant_type.equals("addressbook")) {
            getEmailInfoFromABook();
        }
        // The flag is checked after any reload has started, so a screen that is still loading can
        // close.
        String abchosedforsend = mSettings.getString("abchosedforsend", "");
        if (abchosedforsend != null && abchosedforsend.equals("1")) {
            finish();
        }
    }

    /**
     * Fetches the current data for the address-book recipient. The request passes email before
     * aid, the reverse of the order used by delEmail. An empty or null response is dropped with no
     * message.
     */
    private class GetEmailInfoFromABookthread extends AsyncTask<Void, Integer, Void> {
        JSONObject rresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                rresult = Request.getEmailInfoFromABook(recipiantsdata.get("email"), recipiantsdata.get("aid"));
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

        /**
         * The spinner stops before the rendering step. A JSONException from parseresult is caught
         * here and leaves whatever had already been drawn.
         */
        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            swipeLayout.setRefreshing(false);
            try {
                if (rresult != null && rresult.length() > 0) {
                    renderresultdata(rresult, "getEmailInfoFromABook");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
