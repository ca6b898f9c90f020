/*
 * Shows one campaign's recipients, filtered either by country code or by delivery status, and
 * loads them page by page from the server. prepereData reads the campaign record and the filter
 * from the intent extras, sets the title and starts the first fetch. GetCampaignStatsthread runs
 * each request in the background and hands the JSON to renderresultdata, which updates the count
 * header and passes rows to parseRecipiants. parseRecipiants appends them to recipiantsdata, the
 * list the adapter shows. The scroll listener asks for the next page once the last row is fully
 * visible, until endoftask is set, and a tapped row opens its profile.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import Models.RecipiantsListAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipiantsByFiltr extends ActionBarActivity   {
	/**
	 * Static, so it is shared by every instance of this activity; onCreate replaces it each time.
	 */
	public static ConnectionDetector ConnectionDetector;
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	SharedPreferences mSettings;
	protected static final int SHOW_PROFILE = 100;
	public GAutils GAutils;
	/**
	 * Static so the static getCountryNamebyCode can query it; onCreate must open it before
	 * prepereData looks up a country name.
	 */
	public static SQLiteDatabase database;
	SwipeRefreshLayout swipeLayout;
	
	ListView listview;
	/**
	 * Header text that shows the total record count reported by the server.
	 */
	TextView recipiantleft;
	public static String DB_PATH;
	public String DB_NAME = "Sendpulsedb.sqlite";
	ArrayList<Map> recipiants = new ArrayList<Map>();
	RecipiantsListAdapter adapter;
	/**
	 * Offset of the next page: 0 for the first request, then the number of rows already held, e.g.
	 * 20 after one full page.
	 */
	int limit = 0;
	/**
	 * Static, so a true value left by an earlier instance would stop paging; prepereinterface
	 * resets it.
	 */
	static boolean endoftask = false;
	/** Set while a page is being fetched, so scrolling never asks for the same page twice. */
	boolean running = false;
	/**
	 * cc and status are the two filters; prepereData sets only the one matching the recipient
	 * type, and the other is sent as "".
	 */
	String cc = "";
	String status = "";
	int perpage = 20; 
	ArrayList<Map> recipiantsdata = new ArrayList<Map>();
	public Map<String, String> historyitem = new HashMap<String, String>();
	/**
	 * Total count from the server's "count" field, shown in the header.
	 */
	int poluchatelicount = 0;
	

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipiants_by_country);	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
		}
		db dbOpenHelper = new db(this, DB_NAME);
		database = dbOpenHelper.openDataBase();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
			
		
		ConnectionDetector = new ConnectionDetector(getApplicationContext()); 
		
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// Runs before prepereinterface and prepereData because the scroll listener and the task's
		// onPreExecute both use swipeLayout.
		prepereSwipeDown();
		prepereinterface();
		GAutils = new GAutils(this);	
		GAutils.setscreen("Экран просмотр получателей по заданному фильтру");
		
		prepereData();
		
	
	}	
	/**
	 * Finishes the activity when there are no extras or the campaign map is missing or empty. When
	 * the type is neither "country" nor "errors", nothing is fetched and the list stays empty.
	 */
	public void prepereData(){
		Bundle bundle = getIntent().getExtras(); 
		if(bundle != null){
			historyitem = (Map<String, String>) bundle.getSerializable("historyitem");
			if(historyitem != null && historyitem.size() != 0){				
				String rtype = bundle.getString("recipiants_type");
				Log.d("LOG", "rtype: "+rtype+" status "+status);
				 if(rtype.equals("country")){
					 cc = bundle.getString("recipiants_countrycode");
					 if(cc != null && cc.length() > 0){
						 String cname = getCountryNamebyCode(cc);
						 RecipiantsByFiltr.this.getSupportActionBar().setTitle(cname);
						 // First page: limit is still 0 here.
						 getCampaignDeliveryStats();
					 }
				 }else if(rtype.equals("errors")){
					 status = bundle.getString("recipiants_status");
					 if(status != null && status.length() > 0){
						 // The title comes from a string resource named "senders" followed by the
						 // status value.
						 int statid = getResources().getIdentifier("senders"+status, "string", getPackageName());
						 RecipiantsByFiltr.this.getSupportActionBar().setTitle(getString(statid));
						 getCampaignDeliveryStats(); 
					 }		 				
				 }				
			}else{
				finish();
			}
		}else{
			finish();	
		}
	}
	/**
	 * Pull-to-refresh starts disabled; only the scroll listener turns it on, when the list sits
	 * exactly at its top. The spinner is drawn 64dp down from the top.
	 */
	public void prepereSwipeDown(){
		 swipeLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_container);		
 		 swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
 		           android.R.color.holo_orange_light, android.R.color.holo_red_light);
 		 swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
 		 swipeLayout.setEnabled(false);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Home finishes and reports the item as handled; other items go to the superclass.
	    boolean close = true;
	    switch (item.getItemId()) {
    	
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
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
        recipiantleft.setText(getString(R.string.records)+":");

		listview= (ListView)findViewById(R.id.listview);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		// The header is not selectable and occupies adapter position 0, so every data row's
		// position is one higher than its index in recipiantsdata.
		listview.addHeaderView(recipiantsheader, null, false);
		
		
		// Cleared together with the static endoftask so a new screen starts from an empty list
		// that can page.
		recipiantsdata.clear();
		endoftask = false;
		// The adapter is bound to recipiantsdata itself, so parseRecipiants only has to append and
		// call notifyDataSetChanged.
		adapter=new RecipiantsListAdapter(this, recipiantsdata);	
        listview.setAdapter(adapter);
		
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			 
			 
			   @Override
			   public void onScrollStateChanged(AbsListView v, int s) {
				   
			   }
			  
			   @Override
			   public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	                
		    	    // Paging needs at least one full page loaded, no end reached and no fetch
		    	    // running; if the first page holds fewer than perpage rows, no further request
		    	    // is made.
		    	    if (listview.getAdapter() != null && listview.getAdapter().getCount()>0 && recipiantsdata.size()>=perpage && endoftask == false && !running){
 		    	        // The adapter count includes the header, so count-1 is the last data row;
 		    	        // that row's bottom must also lie within the list. Example: header plus 20
 		    	        // rows gives count 21, so position 20 fully shown sets limit to 20.
 		    	        if (listview.getLastVisiblePosition() == listview.getAdapter().getCount() - 1 && listview.getChildAt(listview.getChildCount() - 1).getBottom() <= listview.getHeight()){
			    	    	limit = recipiantsdata.size();		    	   
			   	 			getCampaignDeliveryStats();	      
			   	 			
			    	    }
		    	    }
		    	    
		    	  
		    	    // The swipe gesture is enabled only when the first item's top is at offset 0,
		    	    // so pulling down mid-list scrolls instead of refreshing.
		    	    if (firstVisibleItem == 0) {
		    	        View view = listview.getChildAt(0);
		    	        int offset = (view == null) ? 0 : view.getTop();		    	       
		    	        if (offset == 0) {
		    	        	swipeLayout.setEnabled(true);
		    	        }
		    	        else {
		    	        	swipeLayout.setEnabled(false);
		    	        }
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
	                position = position-1;
	        	}else if(position == 0){  
	        		return;
	        	}
	        	if(recipiantsdata.size() !=0){	        	
	        		final Map<String, String> rd = recipiantsdata.get(position);
	        		Intent intent = new Intent(RecipiantsByFiltr.this, RecipiantProfile.class);
                	Bundle extras = new Bundle();
                	// The map is the HashMap built in parseRecipiants, so it can go into the
                	// bundle as Serializable.
                	extras.putSerializable("recipiant", (Serializable) rd);	
                	extras.putString("recipiant_type", "mailing");

     	 			intent.putExtras(extras);
	     	 		startActivityForResult(intent, SHOW_PROFILE);	 
	        	}
	        }

			
	      });      
	  }	 
	/**
	 * Returns "" when no row matches. If several rows match, the last one wins. Russian locales
	 * get ctrRuName, all others ctrName.
	 */
	public static String getCountryNamebyCode(String code){
		String cname = "";
		Cursor c2 = database.rawQuery("SELECT * FROM countryes WHERE ctrShortName=? ", new String[]{code});			
		if (c2 != null  ) {	
			if  (c2.moveToFirst()) {
				do {
					if(!Locale.getDefault().getLanguage().equals("ru")){
						cname = c2.getString(c2.getColumnIndex("ctrName"));
					}else{
						cname = c2.getString(c2.getColumnIndex("ctrRuName"));	
					}					
				}
				while (c2.moveToNext());
			}  
			c2.close();
		}
		return cname;
	}
	
	
	public void getCampaignDeliveryStats(){		
		// When offline, only a toast is shown; running stays false, so a later scroll can try
		// again.
		if (ConnectionDetector.isConnectingToInternet()) { 			 
	    	 new GetCampaignStatsthread().execute();
		}else{
			Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
		}
	}
	 /**
	  * Fetches one page off the UI thread and renders it in onPostExecute. Any exception leaves
	  * rresult null, which shows the empty-data item while no rows are shown.
	  */
	 private class GetCampaignStatsthread extends AsyncTask<Void, Integer, Void> { 
		 	/**
		 	 * Set in doInBackground and read in onPostExecute; it stays null when the request
		 	 * throws.
		 	 */
		 	JSONObject rresult;
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // Set on the UI thread before the background work starts, so the scroll listener
	            // sees it at once.
	            running = true;
	            swipeLayout.setRefreshing(true); 
	          
	         }
	       
	        protected Void doInBackground(Void... urls) {
	        	    Log.d("LOG","requestdata: id "+historyitem.get("id")+" status "+status+" cc "+cc+" LIMIt "+limit+" perpage "+perpage);
					try {
						// limit and perpage are sent as strings, e.g. "20" and "20" for the second
						// page.
						rresult = Request.getCampaignDeliveryStats(historyitem.get("id"), status, cc, limit+"", perpage+"");
						 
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
	            // Cleared before rendering so the next page can be requested even if rendering
	            // throws.
	            running = false;
	            swipeLayout.setRefreshing(false);
	            try {	          
		            // An empty JSON object is handled like a failed request.
		            if (rresult != null && rresult.length() > 0){  
		            	renderresultdata(rresult, "getCampaignDeliveryStats");
		            	
		            }else if(recipiantsdata.size() > 0){
		            	// A later page failed: the rows shown stay, and a scroll asks for it again.
		            	Utils.showToast(getResources().getString(R.string.nointernetconnection), RecipiantsByFiltr.this);
		            }else{
		            	// Only reached when no rows are shown yet; this swaps out the recipients
		            	// adapter for a single empty-data item.
		            	String[] values = {getString(R.string.emptydata)};		         	
		         		ArrayAdapter<String> adapter = new ArrayAdapter<String>(RecipiantsByFiltr.this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
		         		listview.setAdapter(adapter);
		            }
				} catch (JSONException e) {		
					e.printStackTrace();
				}	            
	      }
	 }
	
	 /**
	  * Only "getCampaignDeliveryStats" is handled. A response with no "error" key leaves error
	  * empty and is treated as success.
	  */
	 public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
	  	Log.d("LOG", "json "+jsonObject);		
	   	 
	   	 String error = "";
	   	 try {
	   	 	error = jsonObject.get("error").toString();					
		 } catch (JSONException e) {		
			e.printStackTrace();
		 }
	   

	   	 if(method.equals("getCampaignDeliveryStats")){
	   		if(error.length()>0){
	   		 	// Error 803 on the first page sets the count to 0, stops paging and shows the
	   		 	// empty item. Any other error, or 803 once rows exist, changes nothing on screen.
	   		 	if(error.equals("803") && recipiantsdata.size() == 0){
	   		 		Utils.showToast(getString(R.string.norecipiantsforstatus), this);
		         	poluchatelicount = 0;
		         	recipiantleft.setText(getString(R.string.records)+": "+poluchatelicount);
		         	endoftask = true;
		         	setemptyRecipiantstoList();
	   		 	}                	 	
	   		}else{
	   			String count = "";
	   			try {
			   	 	count = jsonObject.get("count").toString();					
				 } catch (JSONException e) {		
					e.printStackTrace();
				 }
	   			
	   			// A response without "count" renders nothing.
	   			if(count.length()>0){ 
		         	poluchatelicount = Integer.parseInt(count);
		         	recipiantleft.setText(getString(R.string.records)+": "+poluchatelicount);
		         	JSONArray result = (JSONArray)jsonObject.get("result");
		         	
		        	// An empty page after rows exist ends paging. An empty first page instead
		        	// reaches parseRecipiants, which shows the empty item.
		        	if(result.length() ==0  && recipiantsdata.size() >0){
		        		endoftask = true;
		        	}
		         	parseRecipiants(result); 	      	    	   
	   			}
	   		}
	   	 } 
	    }
	/**
	 * Each result item gives email, status and date under the keys "0", "1" and "2", plus
	 * "variables". A missing key throws JSONException, which reaches the caller.
	 */
	public void parseRecipiants(JSONArray result) throws JSONException{
		
		for(int i=0; i<result.length(); i++){			

			Map<String, String> recipiant = new HashMap<String, String>();			
			JSONObject item = (JSONObject)result.get(i);
			
			String email = item.getString("0");
			String status = item.getString("1");
			String date = item.getString("2");
			
			recipiant.put("email", email);
			recipiant.put("status", status);
			recipiant.put("date", date);
			
			String variables = item.getString("variables");
			if(variables != null){
				recipiant.put("variables",variables);
			}
			recipiantsdata.add(recipiant);
		}
		
		// Only an empty first page gets here with no rows; later empty pages keep the rows already
		// shown.
		if(recipiantsdata.size() == 0){
			setemptyRecipiantstoList();
		}
		adapter.notifyDataSetChanged();

	}
	/**
	 * Replaces the recipients adapter; the header view stays in the list.
	 */
	public void setemptyRecipiantstoList(){
		String[] values = {getString(R.string.emptydata)};		         	
 		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.empty_list_item, values);
 		listview.setAdapter(adapter);
	}
	
	/**
	 * Request and result codes are ignored; the activity closes only when the "abchosedforsend"
	 * setting equals "1".
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String abchosedforsend = mSettings.getString("abchosedforsend", "");
		if(abchosedforsend != null && abchosedforsend.equals("1")){
			finish();
		}
	}
}
