/*
 * Shows the subscribers of one address book as a paged list, with a total in the list header.
 * onCreate builds the swipe layout and the list before prepereData starts the first load.
 * getAddresses runs GetAddressesthread, whose onPostExecute hands the JSON reply to
 * renderresultdata and parseRecipiants; these fill recipiantsdata, the list the rows adapter
 * shows. limit, running and endoftask are shared by the scroll listener and the task, and together
 * decide when the next page is requested. Results of the profile screen come back as flags in the
 * shared settings.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import Models.ABRecipiantsAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the addresses of one address book, passed under "HashMapadressbook". Rows load in pages
 * of perpage (20) as the list is scrolled to its end. A tap opens the subscriber's profile.
 */
public class ABSubscribers extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Static, and replaced by every onCreate; getAddresses asks it whether a connection exists.
	 */
	public static ConnectionDetector ConnectionDetector;
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	SharedPreferences mSettings;
	/**
	 * Request code of the profile screen; onActivityResult never compares it.
	 */
	protected static final int SHOW_PROFILE = 100;
	public GAutils GAutils;
	SwipeRefreshLayout swipeLayout;

	ListView listview;
	TextView recipiantleft;
	/**
	 * Needs "id" for every request and for each row's "aid"; "name" becomes the title.
	 */
	Map<String, String> ab = new HashMap<String, String>();
	/**
	 * The rows adapter holds this same list, so it is only cleared and appended in place, never
	 * reassigned; a new list would leave the adapter showing the old one.
	 */
	ArrayList<Map> recipiantsdata = new ArrayList<Map>();
	ABRecipiantsAdapter adapter;
	/**
	 * Offset of the next page, always equal to the rows already loaded: 0, then 20, then 40 and so
	 * on.
	 */
	int limit = 0;
	int perpage = 20;
	/**
	 * True from onPreExecute to onPostExecute of a load; refresh and scroll paging do nothing
	 * while it is set.
	 */
	boolean running = false;
	/**
	 * Set by a short page or an error reply, and reset only by startRequest.
	 */
	boolean endoftask = false;
	/**
	 * Total taken from the reply's "total" and shown in the header.
	 */
	int poluchatelicount = 0;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_absubscribers);
		// setStatusBarColor exists only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Created before prepereData, whose load reaches getAddresses, which calls it. The swipe
		// layout and the list must also exist by then, because the load sets the spinner and later
		// fills the list and header.
		ConnectionDetector = new ConnectionDetector(getApplicationContext());
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		prepereSwipeDown();
		prepereinterface();
		GAutils = new GAutils(this);
		GAutils.setscreen("Экран Подписчики адр. книги");

		prepereData();
	}

	public void prepereData(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// The book's "id" is sent with every request, so a missing or empty map closes the
			// screen.
			ab = (Map<String, String>) bundle.getSerializable("HashMapadressbook");
			if(ab != null && ab.size() != 0){
				getSupportActionBar().setTitle(ab.get("name"));
				startRequest();
			}else{
				finish();
			}
		}else{
			finish();
		}
	}

	public void prepereSwipeDown(){
		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		// Moves the spinner's end point 64 dp down, converted to pixels for this screen's density.
		swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
		// onScroll enables it only while the list sits at its top.
		swipeLayout.setEnabled(false);
	}

	@Override
	public void onRefresh() {
		// A pull during a running load only stops the spinner it started, so two tasks never fetch
		// at once.
		if(running == false){
			startRequest();
		}else{
			swipeLayout.setRefreshing(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen and reports the item as handled; every other item goes to the
		// superclass.
		boolean close = true;
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				break;

			default:
				close = super.onOptionsItemSelected(item);
		}

		return close;
	}

	public void prepereinterface(){

		LayoutInflater inflater = getLayoutInflater();
		View recipiantsheader = inflater.inflate(R.layout.recipiants_list_header, null);
		recipiantleft = (TextView)recipiantsheader.findViewById(R.id.lefttext);
		// Shown without a number until a reply with "total" arrives.
		recipiantleft.setText(getString(R.string.records)+":");

		listview = (ListView)findViewById(R.id.listView);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The header takes position 0, so every data row is shifted by one in click positions.
		listview.addHeaderView(recipiantsheader, null, false);

		recipiantsdata.clear();
		adapter = new ABRecipiantsAdapter(this, recipiantsdata);
		listview.setAdapter(adapter);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView v, int s) {

			}

			@Override
			public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The next page is asked for once a full page has arrived and the last row is fully
				// on screen. The offset is the count of rows already loaded.
				if (listview.getAdapter() != null && listview.getAdapter().getCount()>0 && recipiantsdata.size()>=perpage && !endoftask && !running){
					// getAdapter() returns the header-wrapped adapter, so its count is rows + 1
					// and the last position equals the row count. With 20 rows the test is: last
					// visible position 20, and that row's bottom within the list's height.
					if (listview.getLastVisiblePosition() == listview.getAdapter().getCount() - 1 && listview.getChildAt(listview.getChildCount() - 1).getBottom() <= listview.getHeight()){
						// Example: after one full page limit becomes 20 and the task sends start
						// 20; a second full page makes it 40 the next time the end is reached. The
						// size>=perpage test means a first page shorter than 20 never pages.
						limit = recipiantsdata.size();
						getAddresses();
					}
				}

				// Pull-to-refresh only when the first row's top is at 0.
				if (firstVisibleItem == 0) {
					View view = listview.getChildAt(0);
					// With no child yet, the list counts as being at its top.
					int offset = (view == null) ? 0 : view.getTop();
					swipeLayout.setEnabled(offset == 0);
				}
				else{
					swipeLayout.setEnabled(false);
				}
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if(position>0){
					// Example: the third row arrives as position 3 and reads recipiantsdata index
					// 2.
					position = position-1;
				}else if(position == 0){
					return;
				}
				// While the empty-data item is shown recipiantsdata is empty, so tapping it opens
				// nothing. The bound check also drops positions past the loaded rows.
				if(recipiantsdata.size() != 0 && position < recipiantsdata.size()){
					Map<String, String> rd = recipiantsdata.get(position);
					Intent intent = new Intent(ABSubscribers.this, RecipiantProfile.class);
					Bundle extras = new Bundle();
					// The row map carries "aid" (this book's id), "email", "status", "date" and
					// "variables"; the profile is opened as type "addressbook".
					extras.putSerializable("recipiant", (Serializable) rd);
					extras.putString("recipiant_type", "addressbook");
					intent.putExtras(extras);
					// The result comes back in onActivityResult, which may reload this list or
					// close the screen.
					startActivityForResult(intent, SHOW_PROFILE);
				}
			}
		});
	}

	/**
	 * Loads again from the first page.
	 */
	public void startRequest(){
		// limit 0 makes the task's start 0, and that tells renderresultdata to replace the rows
		// instead of appending to them.
		limit = 0;
		endoftask = false;
		getAddresses();
	}

	/**
	 * When offline, nothing is requested and only a toast is shown.
	 */
	public void getAddresses(){
		// The offline branch also stops a spinner a pull may have started, and leaves running and
		// limit unchanged.
		if (ConnectionDetector.isConnectingToInternet()) {
			new GetAddressesthread().execute();
		}else{
			swipeLayout.setRefreshing(false);
			Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
		}
	}

	/**
	 * Fetches one page off the UI thread and renders it in onPostExecute. running stays set until
	 * then, so scrolling never asks for the same page twice.
	 */
	private class GetAddressesthread extends AsyncTask<Void, Integer, Void> {
		/**
		 * Stays null when the request throws; onPostExecute then shows the no-connection toast.
		 */
		JSONObject rresult;
		int start;

		protected void onPreExecute() {
			super.onPreExecute();
			running = true;
			// The offset is copied on the UI thread when the task starts, so doInBackground and
			// renderresultdata use the same start even if limit changes in the meantime.
			start = limit;
			swipeLayout.setRefreshing(true);
		}

		protected Void doInBackground(Void... params) {
			Log.d("LOG","requestdata: id "+ab.get("id")+" start "+start+" perpage "+perpage);
			try {
				// start and perpage are sent as decimal strings, for example "20" and "20" for the
				// second page.
				rresult = Request.getAddresses(ab.get("id"), start+"", perpage+"", "", "");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before rendering, so scroll events caused by the new rows can already ask
			// for the next page.
			running = false;
			swipeLayout.setRefreshing(false);
			try {
				// A reply that is null or has no keys is treated as a lost connection.
				if (rresult != null && rresult.length() > 0){
					renderresultdata(rresult, start);
				}else{
					Utils.showToast(getResources().getString(R.string.nointernetconnection), ABSubscribers.this);
				}
			} catch (JSONException e) {
				// A JSONException from rendering is only logged; the spinner is already off and
				// running already false, so the list can be refreshed again.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A reply without "error" carries "total" (all addresses of the book) and "result", the page
	 * of addresses. A first page replaces the rows, later pages are appended. An error, or a page
	 * shorter than perpage, ends the paging.
	 */
	public void renderresultdata(JSONObject jsonObject, int start) throws JSONException{
		Log.d("LOG", "json "+jsonObject);

		String error = "";
		try {
			// get throws when the key is absent; error then stays empty and the success branch
			// runs.
			error = jsonObject.get("error").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This clearing happens for an error reply too, so a reload that fails empties the list.
		if(start == 0){
			recipiantsdata.clear();
		}

		if(error.length()>0){
			Log.d("LOG", "error: " + error);
			endoftask = true;
			// On a later page, an error keeps the rows already shown and only stops paging.
			if(recipiantsdata.size() == 0){
				poluchatelicount = 0;
				recipiantleft.setText(getString(R.string.records)+": "+poluchatelicount);
				setemptyRecipiantstoList();
			}
		}else{
			String total = "";
			try {
				// A missing "total" leaves the header count unchanged.
				total = jsonObject.get("total").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(total.length()>0){
				poluchatelicount = Integer.parseInt(total);
				recipiantleft.setText(getString(R.string.records)+": "+poluchatelicount);
			}

			JSONArray result = jsonObject.getJSONArray("result");
			// Example: 20 requested and 7 returned means this is the last page, and scrolling asks
			// for no more.
			if(result.length() < perpage){
				endoftask = true;
			}
			if(start == 0){
				// The first page may follow the empty-data item, so the rows adapter is put back.
				listview.setAdapter(adapter);
			}
			parseRecipiants(result);
		}
	}

	/**
	 * Appends one page. Each item needs "email", "status" and "add_date"; "variables" is an object
	 * of variable values, or an empty array when the address has none.
	 */
	public void parseRecipiants(JSONArray result) throws JSONException{

		for(int i=0; i<result.length(); i++){

			Map<String, String> recipiant = new HashMap<String, String>();
			JSONObject item = result.getJSONObject(i);

			recipiant.put("aid", ab.get("id"));
			// getString throws JSONException for a missing key, which ends the loop at that item;
			// rows added before it stay in recipiantsdata.
			recipiant.put("email", item.getString("email"));
			recipiant.put("status", item.getString("status"));
			recipiant.put("date", item.getString("add_date"));

			// The row shows the variables as "name: <b>value</b>, ..." (sorted by name).
			String vstr = "";
			// opt returns null for an absent key, which leaves vstr empty, just as an array does.
			Object vars = item.opt("variables");
			if(vars instanceof JSONObject){
				// A TreeMap orders by key. Example: {"city":"Lviv","age":30} becomes "age:
				// <b>30</b>, city: <b>Lviv</b>".
				Map<String, String> variables = new TreeMap<String, String>();
				JSONObject varsobject = (JSONObject) vars;
				Iterator<String> keys = varsobject.keys();
				while(keys.hasNext()){
					String key = keys.next();
					// toString turns numbers and nested values into text.
					variables.put(key, varsobject.get(key).toString());
				}
				// koma is empty before the first pair and ", " before every later one.
				String koma = "";
				for(Map.Entry<String, String> var : variables.entrySet()){
					vstr += koma+var.getKey()+": "+"<b>"+var.getValue()+"</b>";
					koma = ", ";
				}
			}
			recipiant.put("variables", vstr);

			recipiantsdata.add(recipiant);
		}

		// Reached only when the first page had no items; an empty later page leaves the earlier
		// rows in place.
		if(recipiantsdata.size() == 0){
			setemptyRecipiantstoList();
		}
		// Called even after the empty-data adapter is set, on the rows adapter, which is then
		// detached from the list.
		adapter.notifyDataSetChanged();
	}

	public void setemptyRecipiantstoList(){
		String[] values = {getString(R.string.emptydata)};
		ArrayAdapter<String> emptyadapter = new ArrayAdapter<String>(this, R.layout.empty_list_item, values);
		// Replaces the rows adapter but keeps the header; renderresultdata puts the rows adapter
		// back on the next first page.
		listview.setAdapter(emptyadapter);
	}

	/**
	 * Neither code is checked; the settings flags decide. A book chosen for sending closes this
	 * screen. A subscriber removed or changed in the profile reloads the list and marks the book
	 * as changed under "abrecipiantschanged" for AddressBook. "abchanged" is left for the books
	 * list, which clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This flag is read here but not cleared.
		String abchosedforsend = mSettings.getString("abchosedforsend", "");
		if(abchosedforsend != null && abchosedforsend.equals("1")){
			finish();
			return;
		}

		String abchanged = mSettings.getString("abchanged", "");
		String recipiantchanged = mSettings.getString("recipiantchanged", "");
		if(abchanged.equals("1") || recipiantchanged.equals("1")){
			// commit writes synchronously, so the flags are stored before the reload starts.
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("abrecipiantschanged", "1");
			// recipiantchanged is consumed here, so a later return reloads only if the profile
			// sets it again.
			editor.putString("recipiantchanged", "");
			editor.commit();

			// Reloads from offset 0, replacing the rows.
			startRequest();
		}
	}
}
