/*
 * Shows one subscriber's email activity in a list under a header that holds the subscriber's
 * email. The subscriber map comes in through the intent. If the device is online, an AsyncTask
 * calls Request.getEmailSentInfoByTasks off the UI thread while the swipe layout shows a spinner.
 * The JSON array is then turned into one map per entry and shown through
 * RecipiantsActivityDataAdapter. An empty or null-looking answer shows a single empty-data row
 * instead, and a failed request shows a no-connection toast.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.RecipiantsActivityDataAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipiantActivityData extends ActionBarActivity {

    TextView recipiantleft;

    /**
     * Subscriber fields from the intent. Its email value is both the header text and the request
     * parameter.
     */
    Map<String, String> recipiantsdata= new HashMap<>();
    /**
     * One map per JSON object in the response, in response order.
     */
    ArrayList<Map> activitydata=new ArrayList<>();

    ListView vlist;

    SwipeRefreshLayout swipeLayout;

    /**
     * Static and replaced on each onCreate. getEmailSentInfoByTasks reads it before any request is
     * made.
     */
    public static ConnectionDetector ConnectionDetector;
    public static final String APP_PREFERENCES = "Sendpulsesettings";

    SharedPreferences mSettings;

    public GAutils GAutils;

    RecipiantsActivityDataAdapter adapted;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipiant_activity_data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }

        ConnectionDetector =new ConnectionDetector(getApplicationContext());
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must run before prepereData, which writes to the header text view and list created here.
        prepereinterface();

        prepereData();

        GAutils = new GAutils(this);
        GAutils.setscreen("Экран Просмотра активности подписчика");
    }


    public void prepereinterface()
    {
        prepereSwipeDown();

        LayoutInflater inflater = getLayoutInflater();
        View recipiantsheader = inflater.inflate(R.layout.recipiants_list_header, null);

        recipiantleft = (TextView)recipiantsheader.findViewById(R.id.lefttext);
        recipiantleft.setTextSize(16);

        vlist=(ListView)findViewById(R.id.listview);
        // The header is added as non-selectable, so taps on the email row do nothing.
        vlist.addHeaderView(recipiantsheader, null, false);
        vlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void prepereSwipeDown()
    {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Pull-to-refresh is switched off; the layout serves only as the loading spinner that the
        // AsyncTask turns on and off.
        swipeLayout.setEnabled(false);

        // The spinner's end offset is 64 dp converted to pixels; at a density of 2.0 that is 128
        // px.
        swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources()
                        .getDisplayMetrics()));
    }

    public void prepereData()
    {
        // Precondition: the caller must put a serializable map under "recipiantdata". Without any
        // extras, getExtras() returns null and this line throws.
        recipiantsdata=(Map<String, String>)getIntent().getExtras().getSerializable("recipiantdata");

        Log.d("LOG", "recip " + recipiantsdata);

        // With an empty map the title stays unchanged and no request is made.
        if(recipiantsdata.size()>0)
        {
            getSupportActionBar().setTitle(getString(R.string.dataofsubscriber));

            recipiantleft.setText(recipiantsdata.get("email"));

            getEmailSentInfoByTasks();
        }
    }

    public void getEmailSentInfoByTasks()
    {
        // Offline, only a toast is shown and the list stays empty.
        if (ConnectionDetector.isConnectingToInternet()) {
            new getEmailSentInfoByTasksthread().execute();
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection),this);
        }
    }

    public void renderresultdata(JSONArray jsonObject, String method) throws JSONException {

        Log.d("LOG", "activitijsonObject " + jsonObject);

        // Text test on the whole array: "null" anywhere with no "date" anywhere counts as no data.
        // For example, [null] gets the empty-data row, while [{"date":null}] contains "date" and
        // goes on to parsing.
        if(jsonObject.toString().toLowerCase().contains("null") && !jsonObject.toString().toLowerCase().contains("date"))
        {
            Log.d("LOG", "error " + jsonObject.toString());

            String[] values = new String[] { getString(R.string.emptydata)};

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1, values);

            vlist.setAdapter(adapter);
        }else {

            // Only this method name is parsed; any other name leaves the list as it is.
            if(method.equals("getEmailSentInfoByTasks"))
            {
                if(jsonObject.length()>0)
                {
                    parseactivitydata(jsonObject);
                }
            }
        }
    }

    public void parseactivitydata(JSONArray result) throws JSONException
    {
        // Every element must be a JSON object, or the cast throws ClassCastException.
        for (int i=0; i<result.length(); i++) {
            JSONObject item = (JSONObject)result.get(i);

            Map<String, String> ad=JsonHelper.toStringMap(item);
            // Rows are appended, and the list is not cleared here, so a second load would add to
            // the first.
            activitydata.add(ad);

            String s = ad.get("date");
        }
        Log.d("LOG", "activitydata " + activitydata);

        // A new adapter is built on each parse, replacing whatever the list showed before.
        adapted=new RecipiantsActivityDataAdapter(this, activitydata);
        vlist.setAdapter(adapted);
    }


    private class getEmailSentInfoByTasksthread extends AsyncTask<Void, Integer, Void> {

        /**
         * Stays null when the request fails, so onPostExecute tells a failure from a subscriber
         * without sends.
         */
        JSONArray rresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request starts, so the spinner is visible while
            // doInBackground works.
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Failures are logged here. rresult stays null, and onPostExecute then says so.
            try {
                // The email key comes from the map set by prepereData.
                rresult= Request.getEmailSentInfoByTasks(recipiantsdata.get("email"));
            }catch (ClientProtocolException e) {
                e.printStackTrace();
            }catch (JSONException e)
            {
                e.printStackTrace();
            }catch (IOException e)
            {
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

            // The spinner is turned off for every outcome before the result is examined.
            swipeLayout.setRefreshing(false);

            try {
                // An empty result shows a single empty-data row instead of the activity list.
                if(rresult!=null && rresult.length()>0)
                {
                    renderresultdata(rresult,"getEmailSentInfoByTasks");
                }else if(rresult==null){
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), RecipiantActivityData.this);
                }else {
                    String[] values = new String[] { getString(R.string.emptydata)};

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(RecipiantActivityData.this,
                            android.R.layout.simple_list_item_1, android.R.id.text1, values);

                    vlist.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
