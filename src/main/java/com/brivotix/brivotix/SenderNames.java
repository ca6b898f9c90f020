/*
 * Shows the sender addresses of the account passed in the "HashMapaccount" extra, and lets the
 * user add, activate and delete them, or pick one. A cached copy of the list is shown first, then
 * a background fetch replaces it. Each server call runs in its own AsyncTask, and every response
 * goes to renderresultdata, which branches on the method name and may start the next task: an
 * added sender gets an activation-code request, and a successful delete or activation reloads the
 * list. The tasks share the running and drunning flags, the sendernames rows, the removelist
 * selection and emailtoactivation. With a non-empty "type" extra the screen becomes a picker:
 * tapping an active sender stores it in preferences and closes the screen.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.SenderNamesAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SenderNames extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Pull-to-refresh container. Each task turns its spinner on in onPreExecute and off in
     * onPostExecute.
     */
    SwipeRefreshLayout swipeLayout;
    /**
     * Name of the private preferences file that receives the picked sender and the
     * "senderschanged" flag.
     */
    public static final String APP_PREFERENCES = "Sendpulsesettings";
    /**
     * Static, and assigned again on each onCreate. The add, activate, code-request and delete
     * paths check it before starting a task.
     */
    public static ConnectionDetector ConnectionDetector;
    /**
     * Used here only to call setscreen once in onCreate.
     */
    public GAutils GAutils;
    SharedPreferences mSettings;
    ListView listview;
    EditText username;
    TextView currencylbl;
    TextView countrylbl;
    /**
     * The open selection action mode, or null when there is none. The add button works only while
     * this is null, and the onPostExecute of every task finishes it.
     */
    public ActionMode amode;
    /**
     * True while selection mode is open. Row taps then toggle the selection instead of picking or
     * activating a sender, and pull-to-refresh only stops the spinner.
     */
    public boolean cab = false;
    /**
     * Rebuilt on each renderResultList. Selection taps call notifyDataSetChanged on it.
     */
    SenderNamesAdapter  adapter;
    /**
     * Rows shown in the list. Click positions and removelist entries index into it. It is
     * replaced, never edited in place, whenever data is parsed or loaded from cache, and emptied
     * when the empty placeholder shows.
     */
    ArrayList<Map> sendernames= new ArrayList<Map>();
    /**
     * Positions in sendernames chosen for deletion, kept in tap order. A tap on a row that is
     * already in the list removes it, so the list never holds the same position twice.
     */
    ArrayList<Integer> removelist = new ArrayList<Integer>();
    /**
     * Static. It is filled from the intent extra, and only its size and its "email" value are read
     * here.
     */
    static  Map<String, String> account = new HashMap<String,String>();
    /**
     * Set from onPreExecute to onPostExecute of the list, add, activate and code-request tasks.
     * While it is true, startRequest starts no new fetch.
     */
    boolean running=false;
    /**
     * Busy flag for delthread only, tested before the reload that follows a delete.
     */
    boolean drunning=false;
    /**
     * Address of the sender just added. Addsenderthread writes it in the background, and a
     * successful add passes it to Activatesenderthread. It is cleared on add or code-request
     * errors and after every code request.
     */
    String emailtoactivation="";
    static JsonHelper jsonhelper = new JsonHelper();
    /**
     * Sets up the views before anything touches listview or swipeLayout, then shows the cached
     * senders and starts a fresh fetch.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_names);
        // setStatusBarColor exists only from API 21, hence this guard and the NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }
        ConnectionDetector = new ConnectionDetector(getApplicationContext());
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sender_adresses));

        final  Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            // Missing extras or an empty account call finish(). finish() only schedules the close,
            // so onCreate returns at once.
            account = (Map<String, String>)bundle.getSerializable("HashMapaccount");
            Log.d("LOG","account is"+(account==null ? null : account.get("email")));
            if(account==null || account.size()==0){
                finish();
                return;
            }
        }else{
            finish();
            return;
        }


        // The order matters: these calls assign listview and swipeLayout, and getSenderssFromCache
        // and startRequest use both.
        prepereInterface();
        prepereSwipeDown();
        GAutils = new GAutils(SenderNames.this);
        GAutils.setscreen("Экран Адреса отправителя");
        // Cached rows appear at once; the fetch started next replaces them when it returns.
        getSenderssFromCache();
        startRequest();
    }
    /**
     * While selection mode is open, the refresh is refused, so the positions in removelist keep
     * pointing at the rows the user sees.
     */
    @Override
    public void onRefresh() {
        if(cab==false){
            // After one second the spinner is hidden, then startRequest runs; its task's
            // onPreExecute shows the spinner again.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    swipeLayout.setRefreshing(false);
                    startRequest();
                }
            }, 1000);
        }else{
            swipeLayout.setRefreshing(false);
        }
    }


    /**
     * The Up arrow closes the screen and reports the item as handled; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret=false;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();

                ret=true;
                break;
            default:
                ret=super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    /**
     * Sets the refresh spinner's colours and its resting offset. 24 dp is converted to pixels for
     * the screen density, so at density 3.0 the spinner travels from 0 to 72 px.
     */
    public void prepereSwipeDown(){
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getResources().getDisplayMetrics());
        swipeLayout.setProgressViewOffset(false, 0, pixels);

    }
    /**
     * Starts the list in single-choice mode with the normal tap listener. The add button opens an
     * empty add form, but only outside selection mode.
     */
    public void prepereInterface() {
        listview=(ListView)findViewById(R.id.listView);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setaddrbookclicable();

        final FloatingActionButton addsenderfab = (FloatingActionButton) findViewById(R.id.add_fab);
        addsenderfab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(amode==null){
                    showaddsednerform("","");
                }
            }
        });


        // getExtras() is not null here, because onCreate returns before this call when it is. A
        // non-empty "type" means picker mode, which hides the add button.
        String type=getIntent().getExtras().getString("type");
        if(type!=null && type.length()>0){
            addsenderfab.setVisibility(View.GONE);
        }


    }
    /**
     * Starts a list fetch only when online and when no other task holds running. Offline it shows
     * a toast; when busy it quietly does nothing. Connectivity is checked through MainActivity's
     * static detector.
     */
    public void startRequest(){
        if(MainActivity.ConnectionDetector.isConnectingToInternet()){
            if(running==false){
                new GetSenderNamesthread().execute();
            }


        }else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
        }
    }
    /**
     * Handles every task response, branching on the method name. The "error" value is read as a
     * string. When the key is absent, get throws, the exception is caught and error stays "",
     * which counts as success. For example, {"error":"906"} from addSender shows the
     * existsenderuseremail alert and clears emailtoactivation, while {"result":"1"} starts the
     * activation-code request.
     */
    public void renderresultdata(JSONObject result,String method ) throws JSONException {
        Log.d("LOG","result: "+result);

        String error="";
        try{
            error=result.get("error").toString();
        } catch (JSONException e){
            e.printStackTrace();
        }


        if(method.equals("getSenderInfo")){

            // For the list fetch, only error "1901" changes the screen, by showing the empty
            // placeholder. Other errors leave the current rows in place.
            if(error.length()>0){
                if(error.equals("1901")){
                    setemptyRecipiantstoList();
                }
            }
            else{
                // On success, "result" must be a JSON object keyed by email address; parseData
                // sorts it and shows it.
                JSONObject dataresult =(JSONObject) result.get("result");
                parseData(dataresult);
            }
        }
        if(method.equals("delSender")){
            // The flag is written before the error check, so it is set even when the server
            // rejects the delete. The same holds for add and activate.
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("senderschanged","1");
            editor.commit();
            if(error.length()>0){
                Log.d("LOG","error: "+error);
                if(error.equals("1204")){

                }

            }
            else{
                // A successful delete reloads the list, but only if delthread is no longer marked
                // running.
                if(drunning==false){
                    startRequest();
                }
            }
        }
        if(method.equals("addSender")){

            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("senderschanged","1");
            editor.commit();
            if(error.length()>0){
                if(error.equals("905")){
                    Utils.showAlert(SenderNames.this, "", getString(R.string.maxlimitsendererror));
                }
                else if (error.equals("906")){
                    Utils.showAlert(SenderNames.this, "", getString(R.string.existsenderuseremail));
                }
                emailtoactivation="";

                Log.d("LOG","error: "+error);
            }
            else{
                // Here "result" is read as a string. Only "1" moves on to requesting an activation
                // code for the address just added, and only when online.
                String status = result.getString("result");
                if(status!=null && status.length()>0){
                    if(status.equals("1")){
                        if(ConnectionDetector.isConnectingToInternet()){
                            new Activatesenderthread().execute(emailtoactivation);
                        }else {
                            Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                        }
                    }
                }
            }

        }
        if(method.equals("getSenderActivateCode")){

            if(error.length()>0){

                // Error "1001" or "1002" gives one alert and "1003" another; any other code is
                // only logged.
                if(error.equals("1002") || error.equals("1001")){
                    Utils.showAlert(SenderNames.this, "", getString(R.string.nocorrectemailaddress));
                }
                else
                if(error.equals("1003")) {
                    Utils.showAlert(SenderNames.this, "", getString(R.string.activationcodealreadysended));
                }
                emailtoactivation="";
                Log.d("LOG","error: "+error);
            }
            else{
                String status = result.getString("result");
                if(status!=null && status.length()>0){
                    if(status.equals("1")){
                        Utils.showAlert(SenderNames.this, "", getString(R.string.activationcodesended));
                    }
                }
                // Activatesenderthread clears running before it calls this method, so the reload
                // starts unless another task has begun in the meantime.
                if(running==false){
                    startRequest();
                }
            }

        }
        if(method.equals("activateSender")){
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("senderschanged","1");
            editor.commit();


            if(error.length()>0){

                // These codes show the incorrect-code alert. Any other error is only logged and
                // the list is not reloaded.
                if(error.equals("1104") || error.equals("1104")
                        || error.equals("1105")) {
                    Utils.showAlert(SenderNames.this, "", getString(R.string.activate_code_nocorrect));
                }
                Log.d("LOG","error: "+error);
            }
            else{
                Utils.showAlert(SenderNames.this, "", getString(R.string.sender_activated));
                if(running==false){
                    startRequest();
                }
            }




        }


    }


    /**
     * Turns the server object, keyed by email, into a map of id to row. Each row is a string map
     * holding email (taken from the JSON key), id, active and name. The TreeMap uses the reverse
     * of natural string order, so ids compare as text: "9", "10" and "100" come out as "9", "100",
     * "10". Two entries with the same id keep only the one read last.
     */
    public Map<String, Map> resortsendersbyid(JSONObject result) throws JSONException {
        Map<String, Map>  data = new TreeMap<String,Map>(Collections.reverseOrder());

        // JSONObject key order is not fixed, so the rows are sorted by the TreeMap rather than by
        // the order the keys are read in.
        Iterator x = (result).keys();
        JSONObject item;
        while (x.hasNext()){
            String key = (String) x.next();
            item =(JSONObject) result.get(key);
            String id=item.get("id").toString();
            Map<String, String> item2 = new HashMap<String, String>();
            item2.put("email",key);
            item2.put("id",id);
            item2.put("active",item.get("active").toString());
            item2.put("name",item.get("name").toString());
            data.put(id, item2);

        }
        return data;




    };
    /**
     * Replaces sendernames with the rows in the order resortsendersbyid gives, and shows them. The
     * result is also cached for the next start.
     */
    public void parseData(JSONObject result) throws JSONException {

        Map<String, Map>data = resortsendersbyid(result);
        Log.d("LOG","resort data "+data);
        sendernames = new ArrayList<Map>();
        for (Map.Entry<String, Map> entry : data.entrySet()) {
            String key = entry.getKey();
            Map<String, String> sender = entry.getValue();
            sendernames.add(sender);
        }
        Log.d("LOG","sendernames "+sendernames);



        // An empty result is not rendered, but the empty list is still cached.
        // getSenderssFromCache then shows nothing on the next start.
        if(sendernames.size()>0){
            renderResultList(sendernames);
        }
        try {
            Utils.writeObject(SenderNames.this, "sendernamesList",sendernames);
        } catch (IOException e) {
            e.printStackTrace();
        }



    }
    /**
     * Builds a new adapter over the given list each time and switches the list to multiple choice.
     * Long-pressing a row opens selection mode, except in picker mode, when there are fewer than
     * two rows, or when selection mode is already open.
     */
    public void renderResultList(ArrayList<Map> data){

        adapter = new SenderNamesAdapter(SenderNames.this, data);
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


        listview.setAdapter(adapter);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View abv, int position, long id) {
                String type=getIntent().getExtras().getString("type");
                if(type!=null && type.length()>0){

                }
                else{
                    if(sendernames.size()<=1 || cab==true){
                    }else{
                        startSupportActionMode(abCallback);
                    }
                }
                return false;
            }
        });


    }
    /**
     * Adds a sender. The single parameter is the list [email, name], as packed by addsender.
     * Request.addSender receives them in the reverse order, name first.
     */
    public class Addsenderthread extends AsyncTask<ArrayList<String>, Integer, Void>{
        JSONObject addresult;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running=true;
        }
        @Override
        protected Void doInBackground(ArrayList<String>... params) {

            ArrayList<String>  newdata = new ArrayList<String>();
            if(params.length>0) {
                newdata = params[0];
            }
            // Both get calls assume the list has two entries. addsender always passes two.
            String email=newdata.get(0).toString();
            String name=newdata.get(1).toString();
            // Written on the background thread and read in onPostExecute. AsyncTask makes the
            // writes in doInBackground visible to onPostExecute.
            emailtoactivation=email;


            try {
                // If the request throws, the exception is only logged and addresult stays null.
                // onPostExecute then shows the no-internet toast.
                addresult = Request.addSender(name,email);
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
            // Any open selection mode is closed when the task ends. That clears removelist through
            // onDestroyActionMode.
            if(amode!=null){
                amode.finish();
            }
            try {
                running=false;
                swipeLayout.setRefreshing(false);
                // A null result and an empty JSON object are both reported as lost connectivity.
                if(addresult!=null && addresult.length()>0){
                    renderresultdata(addresult,"addSender");
                }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }


        }


    }


    /**
     * Activates a sender with the code the user typed. The parameter is the list [email, code],
     * and the response is handled as "activateSender".
     */
    public class ActivatesenderByCodethread extends AsyncTask<ArrayList<String>, Integer, Void>{
        JSONObject activateresult;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running=true;
        }
        @Override
        protected Void doInBackground(ArrayList<String>... params) {

            ArrayList<String> newdata = new ArrayList<String>();
            if(params.length>0) {
                newdata = params[0];
            }
            String email=newdata.get(0).toString();
            String code=newdata.get(1).toString();
            // Overwrites emailtoactivation with the address being activated. This task never
            // clears it.
            emailtoactivation=email;


            try {
                activateresult = Request.activateSender(code,email);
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
            if(amode!=null){
                amode.finish();
            }
            try {
                running=false;
                swipeLayout.setRefreshing(false);
                if(activateresult!=null && activateresult.length()>0){
                    renderresultdata(activateresult,"activateSender");
                }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }


        }


    }

    /**
     * Asks the server to send an activation code to one address. An empty string is used when no
     * parameter is given. It runs after a successful add and from the "request code again" button,
     * and its response is handled as "getSenderActivateCode".
     */
    public class Activatesenderthread extends AsyncTask<String, Integer, Void>{
        JSONObject activateresult;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running=true;
        }
        @Override
        protected Void doInBackground(String... params) {

            String email="";
            if(params.length>0) {
                email = params[0];
            }
            try {
                activateresult = Request.getSenderActivateCode(email);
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
            if(amode!=null){
                amode.finish();
            }
            try {
                running=false;
                swipeLayout.setRefreshing(false);
                // Cleared before dispatch, so the address kept from an add is used for only one
                // code request.
                emailtoactivation="";
                if(activateresult!=null && activateresult.length()>0){
                    renderresultdata(activateresult,"getSenderActivateCode");
                }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }


        }


    }
    /**
     * Fetches the full sender list. Its response is handled as "getSenderInfo", which either shows
     * the rows or shows the empty placeholder.
     */
    public class GetSenderNamesthread extends AsyncTask<Void, Integer, Void>{
        JSONObject sendersresult;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running=true;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                sendersresult = Request.getSenderInfo("0","1000");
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
            // The rows are replaced, so a selection made on the old ones ends.
            if(amode!=null){
                amode.finish();
            }

            try {
                running=false;
                swipeLayout.setRefreshing(false);
                if(sendersresult!=null && sendersresult.length()>0){
                    renderresultdata(sendersresult,"getSenderInfo");
                }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }


        }


    }
    /**
     * Sends one delete request per row selected when the delete starts, one after another.
     * delresult keeps only the last response, and that is the only one passed to renderresultdata.
     */
    public class delthread extends AsyncTask<Void, Integer, Void>{
        JSONObject delresult;
        /**
         * Snapshot of removelist taken on the UI thread in onPreExecute.
         */
        ArrayList<Integer> positions;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            drunning=true;
            // A copy, as taps on the rows still change removelist while the requests run.
            positions = new ArrayList<Integer>(removelist);
        }
        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<Map> savedata = new ArrayList<Map>();
            // A shallow copy of the current rows. The snapshot positions are looked up in it on
            // the background thread.
            ArrayList<Map> data = (ArrayList<Map>)sendernames.clone();
            if(positions.size()>0){

                // Requests go out one at a time, in tap order: positions [2, 0] delete row 2
                // first, then row 0. If a request throws, it is logged, the loop goes on, and
                // delresult keeps the previous response.
                for (int i =0;i<positions.size();i++){
                    Map<String, String> position= data.get(positions.get(i));
                    String email = position.get("email");

                    try {
                        delresult = Request.delSender(email);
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
            if(amode!=null){
                amode.finish();
            }
            try {
                drunning=false;
                swipeLayout.setRefreshing(false);
                // A null or empty last response is reported as lost connectivity, even when
                // earlier deletes succeeded.
                if(delresult!=null && delresult.length()>0){
                    renderresultdata(delresult,"delSender");
                }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }


        }


    }
    /**
     * Asks for confirmation before deleting the selected rows. The dialog cannot be dismissed with
     * Back. OK starts delthread when online; its onPreExecute runs inside execute(), so it copies
     * removelist before the action mode ends.
     */
    public void deletesenders(){
        AlertDialog ad =  new AlertDialog.Builder(SenderNames.this).create();
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.remsendename));
        ad.setMessage(getString(R.string.realyremsendename));
        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(ConnectionDetector.isConnectingToInternet()){
                    new delthread().execute();
                }else {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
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
     * Installs the normal tap listener. It runs from prepereInterface and again from
     * onDestroyActionMode, because onCreateActionMode replaces it with the selection listener.
     */
    public void setaddrbookclicable(){


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check skips taps on the empty placeholder row, since sendernames is
                // empty while the placeholder is shown.
                if(cab==false && position<sendernames.size()){
                    Map<String, String> sendernamedata = new HashMap<String,String>();

                    sendernamedata=sendernames.get(position);

                    String active=sendernamedata.get("active");
                    // In picker mode, only a sender whose "active" is "1" is stored, as name and
                    // email, before the screen closes. Taps on other senders do nothing.
                    String type=getIntent().getExtras().getString("type");
                    if(type!=null && type.length()>0){
                        if(active!=null && active.length()>0 && active.equals("1")){
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("sendername",sendernamedata.get("name"));
                            editor.putString("senderemail",sendernamedata.get("email"));
                            editor.commit();
                            finish();
                        }
                    }
                    else if(active!=null && active.length()>0 && active.equals("0")){
                        // Outside picker mode, a sender whose "active" is "0" opens the activation
                        // form. Taps on active senders do nothing.
                        showactivationform(sendernamedata);
                    }
                }
            }
        });
    }
    /**
     * Shows the rows cached by parseData under "sendernamesList". If reading throws, the exception
     * is logged and sendernames stays the empty list set above.
     */
    public void getSenderssFromCache(){
        sendernames = new ArrayList<Map>();

        try {
            sendernames = (ArrayList<Map>) Utils.readObject(SenderNames.this, "sendernamesList");
            if(sendernames!=null && sendernames.size()>0){
                renderResultList(sendernames);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Add-sender dialog. The presets refill the fields when the user comes back from a validation
     * alert.
     */
    public void showaddsednerform(String presetName, final String presetEmail){
        AlertDialog ad =  new AlertDialog.Builder(SenderNames.this).create();
        ad.setTitle(getResources().getString(R.string.addsender));
        LinearLayout  layout = new LinearLayout(SenderNames.this);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(parms);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2,2, 2);
        final EditText nameet = new EditText(SenderNames.this);
        final EditText emailet = new EditText(SenderNames.this);
        emailet.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailet.setText(presetEmail);
        nameet.setText(presetName);
        layout.addView(emailet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(nameet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        emailet.requestFocus();

        emailet.setHint(getString(R.string.sendername_email));
        nameet.setHint(getString(R.string.sendername));
        ad.setView(layout);
        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newemail=emailet.getText().toString().trim();
                String sendername=nameet.getText().toString().trim();
                        if(Utils.isValidEmail(newemail)){
                            if(sendername.length()>0){
                                addsender(newemail,sendername);
                            }else{
                                showWrongNumberAlert("1",newemail,sendername);
                            }
                        }
                        else{
                            showWrongNumberAlert("0",newemail,sendername);
                        }
                        // The keyboard was raised with SHOW_FORCED, so it is hidden explicitly on
                        // each button.
                        InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailet.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(nameet.getWindowToken(), 0);


                dialog.dismiss();
            }
        });

        ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailet.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(nameet.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        ad.show();
        // Focus is requested again after show(), and the keyboard is forced up so typing can start
        // at once.
        emailet.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    };
    /**
     * Validation alert. Type "0" uses the email-format title; any other type uses the name title.
     * "Repeat" reopens the add form with the values the user entered; note that showaddsednerform
     * takes the name first.
     */
    public void showWrongNumberAlert(String type, final String presetEmail,final String presetName){
        String title="";


        if(type.equals("0")){
            title=getString(R.string.emailformatwrong);
        }else{
            title=getString(R.string.wrongsendername);
        }

        AlertDialog ad2 =  new AlertDialog.Builder(SenderNames.this).create();
        ad2.setCancelable(false);
        ad2.setTitle(title);
        ad2.setButton(getString(R.string.repeat), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                showaddsednerform(presetName,presetEmail);
                dialog.dismiss();
            }
        });
        ad2.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad2.show();
    }
    /**
     * Packs [email, name] in the order Addsenderthread reads them.
     */
    public void addsender(String newemail,String sendername){
        ArrayList<String>  newdata = new ArrayList<String>();
        newdata.add(newemail);
        newdata.add(sendername);
        if(ConnectionDetector.isConnectingToInternet()){
            new Addsenderthread().execute(newdata);
        }else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
        }
    }
    /**
     * Activation dialog for one sender, shown only when the row has a non-empty email. OK sends
     * the trimmed code without checking it, so an empty code is sent too. The third button
     * requests a new code for the same address.
     */
    public void showactivationform(Map<String, String> sender){
        Log.d("LOG","sender "+sender);
        final String email=sender.get("email");
        if(email!=null && email.length()!=0){
            AlertDialog ad =  new AlertDialog.Builder(SenderNames.this).create();

            ad.setTitle(getResources().getString(R.string.activate_sende_name)+" "+email);
            LinearLayout  layout = new LinearLayout(SenderNames.this);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(parms);
            layout.setGravity(Gravity.CLIP_VERTICAL);
            layout.setPadding(2, 2,2, 2);
            final EditText codeet = new EditText(SenderNames.this);
            codeet.setText("");
            layout.addView(codeet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            codeet.setHint(getString(R.string.code));
            ad.setView(layout);
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String code=codeet.getText().toString().trim();
                    activateSender(email,code);

                    InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(codeet.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(codeet.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            // This button starts the task itself instead of dismissing the dialog first; the
            // dialog closes as a normal button press.
            ad.setButton3(getString(R.string.requestcodeagain), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(ConnectionDetector.isConnectingToInternet()){
                        new Activatesenderthread().execute(email);

                    }else {
                        Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
                    }
                }

            });
            ad.show();
            codeet.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Packs [email, code] in the order ActivatesenderByCodethread reads them.
     */
    public void activateSender(String email,String code){
        ArrayList<String>  data = new ArrayList<String>();
        data.add(email);
        data.add(code);
        if(ConnectionDetector.isConnectingToInternet()){
            new ActivatesenderByCodethread().execute(data);
        }else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection),SenderNames.this);
        }
    }
    /**
     * Shows the placeholder that error "1901" from the list fetch selects.
     */
    public void setemptyRecipiantstoList(){

        // Replaces the sender adapter with a single placeholder row, and the rows with none, so the
        // placeholder is neither picked nor selected as a sender.
        sendernames = new ArrayList<Map>();
        String[] values = new String[] { getString(R.string.emptydata) };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.empty_list_item, values);
        listview.setAdapter(adapter);
    }
    /**
     * Callbacks for the selection mode that a long press opens. While it is open, taps toggle rows
     * in removelist, and the trash item starts deletion.
     */
    public ActionMode.Callback abCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            String selected = getResources().getString(R.string.selected).toLowerCase();
            // The title shows the selection count followed by the lowercased "selected" text,
            // forced to white by the font markup. Here the count is fixed at 1; the tap listener
            // later writes removelist.size().
            mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + 1 + " "+selected+"</font>"));
            amode = mode;
            cab = true;

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving selection mode clears the selection and repaints the rows. getChildCount
            // covers only the rows on screen, so only those are set back to white. The normal tap
            // listener is then restored.
            cab = false;
            removelist = new ArrayList<Integer>();
            Log.d("LOG","close removelist "+removelist);
            int count = listview.getChildCount();
            for (int i = 0; i < count; i++) {
                View vv = listview.getChildAt(i);
                vv.setBackgroundColor(getResources().getColor(R.color.white));
            }
            amode = null;
            setaddrbookclicable();
        }

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            // cab is set here so that row taps made while the mode is open are treated as
            // selection toggles.
            amode = mode;
            cab = true;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cap_menu, menu);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View abv,
                                        final int position, long id) {

                    if (cab == true) {
                        // Each tap toggles the row: a position already selected is removed and
                        // painted white, and a new one is added and painted with the selected
                        // colour.
                        if (removelist.contains(position)) {
                            // The loop finds the index of the entry. removelist.remove(position)
                            // would call remove(int) and remove by index, not by value. The ==
                            // compares the unboxed Integer with the int.
                            for (int i = 0; i < removelist.size(); i++) {
                                if (removelist.get(i) == position) {
                                    removelist.remove(i);
                                    abv.setBackgroundColor(getResources().getColor(R.color.white));
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            removelist.add(position);
                            abv.setBackgroundColor(getResources().getColor(R.color.selecetd));
                            adapter.notifyDataSetChanged();
                        }
                        // For example, after three rows are selected the title shows 3 followed by
                        // the lowercased "selected" text.
                        String selected = getResources().getString(R.string.selected).toLowerCase();
                        mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + removelist.size() + " "+selected+"</font>"));

                        Log.d("LOG", "removelist " + removelist);
                    }
                  


                }
            });
            return true;
        }


        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;
            switch (item.getItemId()){
                case R.id.trash:
                    // With nothing selected, the trash item does nothing. The method always
                    // returns false.
                    if(removelist.size()>0){
                        deletesenders();
                    }
                    break;
            }
            return ret;
        }
    };

}
