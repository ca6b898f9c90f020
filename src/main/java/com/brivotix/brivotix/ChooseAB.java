/*
 * Lets the user pick one address book. startRequest fetches the books through
 * Request.getAddressbook on a background task, parseAddressboksData orders and caches them with
 * Utils.writeObject, and renderResultList shows them. When the fetch returns nothing, the list
 * cached from the last successful parse is shown instead. The search view filters addressbooks by
 * name into searchata, and a tap indexes into searchata when it holds matches, otherwise into
 * addressbooks. A tapped book that passes the subscriber-count check is saved as the chosen one in
 * the "Sendpulsesettings" preferences, and the screen closes.
 */
package com.brivotix.brivotix;

import Classes.Request;
import Classes.Utils;

import Models.AddressBookAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with adressbooks for campaign
 */
public class ChooseAB extends ActionBarActivity implements  SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {
	
	ListView listview;
	/**
	 * Full list in display order. parseAddressboksData or the cache read replaces it, and it is
	 * rendered again when the search view collapses.
	 */
	ArrayList<Map> addressbooks;
	AddressBookAdapter adapter;
    SwipeRefreshLayout swipeLayout;	
    /**
     * Name of the preferences file that the chosen book's details are written to.
     */
    public static final String APP_PREFERENCES = "Sendpulsesettings";
	SharedPreferences mSettings;	
	/**
	 * Matches from the last non-empty search. It is emptied when the search view collapses, and
	 * while it is empty, clicks index addressbooks.
	 */
	ArrayList<Map> searchata;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_ab);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.addrbook));
        addressbooks = new ArrayList<Map>();
        searchata = new ArrayList<Map>();

        // The list view must exist before the click listener is attached and before any request
        // result is rendered into it.
        prepereInterface();
        setaddrbookclicable();
        prepereSwipeDown();
        startRequest();
        
        
    }
    
    public void prepereInterface(){
    	listview = (ListView) findViewById(R.id.listView1);	
    	listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
    
    public void prepereSwipeDown() {
    	   swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    	   swipeLayout.setOnRefreshListener(this);
    	   swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
    	      android.R.color.holo_green_light, 
    	      android.R.color.holo_orange_light, 
    	      android.R.color.holo_red_light);
    	   swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
    	      .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
    	      .getDisplayMetrics()));
    	   // The pull gesture is turned off. The layout only shows its spinner while
    	   // GetAddressbooksthread runs.
    	   swipeLayout.setEnabled(false);
    	}

    public void onRefresh() {
    	// This only stops the spinner; no reload happens here.
    	swipeLayout.setRefreshing(false);
    }
  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptCreateSelect(item);
    }
    
    /**
     * handle the home button on the action bar
     */
    private boolean onOptCreateSelect(MenuItem item){
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }      
    
	public void setaddrbookclicable(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) { 
	        	Log.d("LOG", "cleced at addrbook "+position);	     
	        	ArrayList<Map> data = new ArrayList<Map>();
	        	
	        	// Positions follow the list last rendered: the filtered matches when a search
	        	// found any, otherwise the full list.
	        	if(searchata.size() > 0 ){
		        	data = (ArrayList<Map>) searchata.clone();
	        	}else{
		        	data = (ArrayList<Map>) addressbooks.clone();
	        	}
	        	
	        	Map<String,String> ab =  new HashMap<String,String>();
	        	// Each entry is a String map built by parseAddressboksData. Cached entries come
	        	// from that same list, so the cast fits both sources.
	        	ab = (Map<String, String>) data.get(position);
	        	
	        	if(ab.size()>0){
	        		// The counts were stored as the toString of their JSON values, so they are
	        		// parsed back to numbers below.
	        		String active_email_qty = ab.get("active_email_qty");
	        		String inactive_email_qty = ab.get("inactive_email_qty");
	        		Log.d("LOG", "active_email_qty: "+ active_email_qty + " inactive_email_qty: "+ inactive_email_qty);
	        		if(active_email_qty!= null && inactive_email_qty!=null && Integer.parseInt(active_email_qty)>0 || Integer.parseInt(inactive_email_qty)>0){
    					/*
    					 * Save data
    					 */
    					SharedPreferences.Editor editor = mSettings.edit();
    		        	// The chosen book's name, recipient count, id and variables go under the
    		        	// "choosedab" keys. commit writes them synchronously, before finish closes
    		        	// the screen.
    		        	editor.putString("choosedabname", ab.get("name"));
    		        	editor.putString("choosedabrecipiants", ab.get("all_email_qty"));
    		        	editor.putString("choosedabid", ab.get("id"));
    		        	editor.putString("choosedabvariables", ab.get("variables"));
    		        	editor.commit();
	        			finish();
	        		}else{
	                	// If the check fails, only this toast appears and the screen stays open.
	                	Utils.showToast(getString(R.string.norealrecipiants), ChooseAB.this);
	        		}
	        	}
       
	        }
	    });
	}

	public boolean onQueryTextChange(String query) {
		search(query);
       return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		search(query);
	  	return true;
	}
	
	public void search(String searchkeyword){
		//local search by address book name
		if(addressbooks != null && searchkeyword.length() !=0 && addressbooks.size()!=0){
			searchata = new ArrayList<Map>();
			for(int i =0;i<addressbooks.size();i++){
				Map<String,String> ab = new HashMap<String,String>();
				
				ab = (Map<String, String>) addressbooks.get(i);
				String name = ab.get("name");
				// Matching ignores case and accepts any substring, so the query "news" matches a
				// book named "Newsletter".
				if(name.toLowerCase().contains(searchkeyword.toLowerCase())){
					searchata.add(ab);
				}
			}
			if(searchata.size() == 0){
				Toast.makeText(this, getResources().getString(R.string.searchresultno), Toast.LENGTH_SHORT).show();
			}
			
			// Even an empty match list is rendered, so the list view goes blank after the
			// no-results toast.
			renderResultList(searchata);
			
		}

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.only_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    // The query text is turned white through the support SearchView's inner text field.
	    SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
	    theTextArea.setTextColor(Color.WHITE);
		searchView.setQueryHint(getString(R.string.search));
	    searchView.setOnQueryTextListener(this);

	    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
	        @Override
	        public boolean onMenuItemActionExpand(MenuItem item) {
	            return true;
	        }

	        @Override
	        public boolean onMenuItemActionCollapse(MenuItem item) {
	        	// Collapsing the search restores the full list and clears searchata, so clicks
	        	// index the full list again.
	        	renderResultList(addressbooks);
	        	searchata = new ArrayList<Map>();
	            return true;
	        }
	    });
		
		
		return true;
	}
    
	/*
	 * Thread for gettings addressbooks from API
	 */
	private class GetAddressbooksthread extends AsyncTask<Void, Integer, Void> {
		/**
		 * Assigned on the background thread and read in onPostExecute, which runs after
		 * doInBackground. It stays null if any of the caught exceptions occurs.
		 */
		JSONObject booksresult;

		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    swipeLayout.setRefreshing(true);
		}

		@Override
		protected Void doInBackground(Void... params) {     

				try {
					booksresult = Request.getAddressbook("");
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
		protected void onProgressUpdate(Integer... values) {
		    super.onProgressUpdate(values);
		}		
		
		@Override
		protected void onPostExecute(Void result) {     
		    super.onPostExecute(result);
		   
		    try {
		   
				swipeLayout.setRefreshing(false);
				// A null or empty response is treated as offline: a toast is shown, then the
				// cached list is loaded.
				if(booksresult!=null && booksresult.length()>0){
					renderresultdata(booksresult, "getAddressbook");
				}else{
	                	Utils.showToast(getResources().getString(R.string.nointernetconnection), ChooseAB.this);
	                	getAddressBooksFromCache();
		                return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		 public void renderresultdata(JSONObject jsonObject, String method) throws JSONException { 
			 
			 Log.d("LOG", "result: "+jsonObject);
		
				if(method.equals("getAddressbook")){
					    String error = "";
		                try {
		            		// A response without an "error" key throws here. The exception is
		            		// caught and error stays empty, which takes the success branch below.
		            		error = jsonObject.get("error").toString();
		                
		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}
		            	if(error.length()>0){
		            		// The literal "No addressbook" error is treated as an empty result and
		            		// shows the placeholder row. Any other error text gives the connection
		            		// toast and leaves the list as it was.
		            		if(error.equals("No addressbook")){
		            			setemptyRecipiantstoList();
		            		}else{
		                		Utils.showToast(getResources().getString(R.string.nointernetconnection), ChooseAB.this);
		                	}
		                	return;
		            	}else{
							// "result" is read as a JSON object whose keys are book ids, which is
							// how parseAddressboksData walks it.
							JSONObject result = (JSONObject) jsonObject.get("result");
			            	parseAddressboksData(result);
		            	}

				}
	
		    }

	}

	public void startRequest() {
		// Without a connection only a toast is shown. The cache is read only when a request that
		// did start comes back empty.
		if(MainActivity.ConnectionDetector.isConnectingToInternet()){
			new GetAddressbooksthread().execute();
        }else{
                Utils.showToast(getResources().getString(R.string.nointernetconnection), ChooseAB.this);
        }
	}

	public void parseAddressboksData(JSONObject result) throws JSONException {
		Log.d("LOG", "result_ab " + result );
		// The list is reset so that a repeated parse does not append to the old entries.
		addressbooks = new ArrayList<Map>();
		// newest address books first
	    Map<String,Map> sorted = new TreeMap<String,Map>(Collections.<String>reverseOrder());
	    
		JSONArray books = new JSONArray();
		
		@SuppressWarnings("unchecked")
		Iterator<String> x = result.keys();
		while (x.hasNext()) {
			String key = x.next();
			// Each book needs "name", the three counts, "creationdate" and "variables". A missing
			// key throws JSONException, which stops the parse before anything is rendered or
			// cached; onPostExecute only logs it.
			JSONObject book = (JSONObject)result.get(key); 
			
			Map<String,String> addressBook = new HashMap<String,String>();
			addressBook.put("id", key);   
			addressBook.put("name", book.get("name").toString());  
			addressBook.put("all_email_qty", book.get("all_email_qty").toString()); 
			addressBook.put("active_email_qty", book.get("active_email_qty").toString()); 
			addressBook.put("inactive_email_qty", book.get("inactive_email_qty").toString()); 
			addressBook.put("creationdate", book.get("creationdate").toString()); 
			
			String variables = book.getString("variables");
			if(variables!=null){
				addressBook.put("variables", variables);
			}
			// The id follows the date in the key, so books created in the same second each keep
			// their entry.
			sorted.put(book.getString("creationdate") + " " + key, addressBook);
		} 
		 
		 // Copying the values in iteration order gives addressbooks the descending-key order. The
		 // sort keys themselves are discarded.
		 for (Map.Entry<String, Map> entry : sorted.entrySet()) {
			 String key = entry.getKey();
			 Map<String,String> ab = entry.getValue();
			 addressbooks.add(ab);
		 }

		Log.d("LOG", "addressbooks: " + addressbooks);
        renderResultList(addressbooks);
        
		try {
			// The cache is written only after a parse completes, so getAddressBooksFromCache
			// always returns the last list that loaded fully.
			Utils.writeObject(this, "addressbooksList", addressbooks);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	 
	public void renderResultList(ArrayList<Map> data) {
		// A new adapter is built on every call, over whichever list is passed in: searchata or
		// addressbooks.
		adapter = new AddressBookAdapter(this, data);
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);   
        listview.setAdapter(adapter); 
	}   
	
	public void getAddressBooksFromCache(){
			try {
					// A null or empty cache leaves the list view as it was. Read failures are only
					// logged.
					addressbooks = (ArrayList<Map>) Utils.readObject(this, "addressbooksList");
		            if(addressbooks!=null && addressbooks.size()>0){
			            renderResultList(addressbooks);	
		            }
		            
	
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public void setemptyRecipiantstoList(){
		String[] values = new String[] { getString(R.string.emptydata)};	
		// The list's adapter is replaced with a single placeholder row. The adapter field still
		// refers to the previous AddressBookAdapter.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.empty_list_item, values);
		listview.setAdapter(adapter);
	}

}
