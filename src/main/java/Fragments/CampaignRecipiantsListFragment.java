/*
 * Shows one campaign's recipients as a paged list, loaded 20 at a time with
 * Request.getCampaignDeliveryStats and filtered by a delivery status picked from a dialog. A
 * background task reads the offset from limit and the status from currstatusid, then hands the
 * JSON reply to renderresultdata and parseRecipiants. Those methods fill recipiantsdata, update
 * the header count and set endoftask when no more rows come back. Scrolling to the last row asks
 * for the next page. Choosing a status or returning from a changed profile resets the list through
 * changestatuse, and running keeps at most one task started from here at a time.
 */
package Fragments;

import Classes.Request;
import Classes.Utils;

import Models.CampignRecipiantsAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotix.brivotix.CampaignActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.RecipiantProfile;
import com.brivotix.brivotix.ScrollTabHolderFragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignRecipiantsListFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener {

	/**
	 * Campaign entry passed in the arguments; its "id" value identifies the campaign in each
	 * request, and an empty map means nothing is fetched.
	 */
	public Map<String,String> historyitem = new HashMap<String, String>();
	
	private static final String ARG_POSITION = "position";
	private ListView mListView;
	private int mPosition;
	Context context;
	/**
	 * Total record count reported by the server in "count", shown in the header's left text.
	 */
	int poluchatelicount = 0;
	static View v;
	
	/**
	 * Loaded rows, each a map with "email", "status", "date" and an optional "variables"; a reset
	 * puts in a new list and a new adapter instead of clearing this one.
	 */
	ArrayList<Map> recipiantsdata =  new ArrayList<Map>();
	/**
	 * Status filter sent with each request; -1 means all recipients. Being static, it is shared by
	 * every instance and reset in onCreate.
	 */
	static int currstatusid = -1;
	
	CampignRecipiantsAdapter recipiantadapter;
	TextView recipiantleft,recipiantright;
	List<String> statusesspinerlist;
	protected static final int SHOW_PROFILE = 100;
	/**
	 * Offset for the next request, equal to the number of rows already loaded; 0 means the next
	 * reply replaces the list instead of adding to it.
	 */
	int limit = 0;
	
	/**
	 * Set from onPreExecute until onPostExecute ends, so scroll events and resets do not start a
	 * second task.
	 */
	boolean running = false;
	/**
	 * Static, so the end-of-data flag is shared by all instances; onCreate and changestatuse reset it.
	 */
	static boolean endoftask = false;
	/**
	 * Page size sent to the server; paging starts only once at least this many rows are loaded.
	 */
	int perpage = 20;
	public static Fragment newInstance(int position) {
		CampaignRecipiantsListFragment f = new CampaignRecipiantsListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPosition = getArguments().getInt(ARG_POSITION);
		historyitem = (Map<String, String>) getArguments().getSerializable("historyitem");
		// Both fields are static, so a new instance must clear what an earlier one left behind.
		currstatusid = -1;
		endoftask = false;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.campaign_recipiants_fragment, null);
		v.setBackgroundColor(Color.TRANSPARENT);
		
		context = getActivity();

		mListView = (ListView) v.findViewById(R.id.listView);
		mListView.setTag(2);
		
		// Fills the status names that the header's click dialog needs.
		prepereStatuseslists();
		
        View recipiantsheader = inflater.inflate(R.layout.campainglistheader, null);
        recipiantsheader.setBackgroundColor(getResources().getColor(R.color.graylistviewheader));
        recipiantleft = (TextView) recipiantsheader.findViewById(R.id.lefttext); 
        recipiantright = (TextView) recipiantsheader.findViewById(R.id.righttext); 
        recipiantright.setText(getString(R.string.allrecipiants));
        recipiantleft.setText(getString(R.string.records)+": "+poluchatelicount);
        // The header is not selectable, and it shifts every row's list position up by one.
        mListView.addHeaderView(recipiantsheader,null, false);
		
        // The first page is fetched only when a campaign was given and no task is running or has
        // reached the end.
        if(historyitem.size() > 0 && !running && !endoftask){
	    	if (CampaignActivity.ConnectionDetector.isConnectingToInternet()) {
	    		new GetRecipiantsDatathread().execute(currstatusid+"");
			} else {
				Utils.showToast(getResources().getString(R.string.nointernetconnection), getActivity());
			}
	    }
        
        recipiantsheader.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				showStatuesesDialog();
			}
        	
        });
        
        
		return v;
		
	}


	public void showrecipiantprofile(int position, View view){

		Map<String,String> rd;
		// position 0 is the list header
		if (position > 0){
			 position = position - 1;
		} else if (position == 0){
			return;
		}
		
		// While the list shows a placeholder row, recipiantsdata is empty, so clicking that row
		// opens nothing.
		if (recipiantsdata.size()!=0){
			
			rd = recipiantsdata.get(position);
			
			// The row map goes to the profile screen, and the result comes back to
			// onActivityResult under SHOW_PROFILE.
			Intent intent= new Intent(getActivity(),RecipiantProfile.class);
			Bundle extras = new Bundle();
			extras.putSerializable("recipiant", (Serializable) rd);
			extras.putString("recipiant_type", "mailing");
			intent.putExtras(extras);
			startActivityForResult(intent,SHOW_PROFILE);			
		}
		
	}
	

	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts with an empty list bound to the adapter; parseRecipiants later adds rows to this
		// same list unless limit is 0.
		recipiantsdata = new ArrayList<Map>();
		recipiantadapter = new CampignRecipiantsAdapter(getActivity(), recipiantsdata);
		mListView.setAdapter(recipiantadapter);
		

		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,final int position, long id) {
				
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			    	
				    int w=view.getWidth();
				    int h=view.getHeight();
				    
					// Half the row's diagonal, so the reveal from the center reaches the corners;
					// for w=400 and h=100 it is sqrt(40000+2500) ≈ 206.
					float maxRadius = (float)Math.sqrt(w*w/4+h*h/4);
					
					Animator anim =
					        ViewAnimationUtils.createCircularReveal(view, w/2, h/2, 0, maxRadius);
					anim.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							// The profile opens only after the reveal ends, so the animation is
							// seen first.
							showrecipiantprofile(position, view);
						}
					});
					anim.start();
					
			    } else {
			    	showrecipiantprofile(position, view);
			    }
			}	
        });
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			
				// A next page is asked for when the last adapter item, the header included, is
				// fully in view; with 20 rows the count is 21, and seeing position 20 fetches
				// offset 20.
				if(mListView.getAdapter()!=null && mListView.getAdapter().getCount()>0){
					
					
					if (recipiantsdata.size() >= perpage && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 &&
		                    mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {
						
						// Set even while a task runs; the size has not changed then, so the
						// running task's offset still matches.
						limit = recipiantsdata.size();
						
				    	if(!running && !endoftask){ 
				    		
							 new GetRecipiantsDatathread().execute(currstatusid+"");
				    	}
		            }
					
					
				}
			}

		});
		
		

	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Shared settings flags, rather than resultCode or data, tell this screen what happened in
		// the profile.
		String recipiantchanged = CampaignActivity.mSettings.getString("recipiantchanged", "");
		
		if (recipiantchanged.length() > 0 && recipiantchanged.equals("1")){
				
				// The reload asks for the first page again; a page still loading is dropped
				// when it comes back, and the first page asked for then.
				endoftask = false;
				limit = 0;
				if (CampaignActivity.ConnectionDetector.isConnectingToInternet()) {
			    	
			    	if(!running) new GetRecipiantsDatathread().execute(currstatusid+"");
				
				} else {
					Utils.showToast(getResources().getString(R.string.nointernetconnection), getActivity());
			    }

				
				// Clearing the flag makes the reload happen once per change.
				SharedPreferences.Editor editor = CampaignActivity.mSettings.edit();
				editor.putString("recipiantchanged", "");
				editor.commit();

		 }
		
		
		String abchosedforsend = CampaignActivity.mSettings.getString("abchosedforsend", "");
		
		// A value of "1" closes the whole activity instead of refreshing the list.
		if (abchosedforsend != null && abchosedforsend.equals("1")){
			
			Log.d("LOG", "sendingbybook");
			
			getActivity().finish();
		}
		
		
	}
	
	
	
	@Override
	public void adjustScroll(int scrollHeight) {

	    if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
	        return;
	    }	
	}

	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Scroll position goes to the tab holder with this page's position before the paging
		// check.
		if (mScrollTabHolder != null){
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
		}
		 
		Log.d("LOG",  "recipiantsdata.size: "+recipiantsdata.size()+" perpage: "+perpage);
		if(mListView.getAdapter()!=null && mListView.getAdapter().getCount()>0){
			
			// Same paging rule as the list's own scroll listener set in onActivityCreated.
			if (recipiantsdata.size() >= perpage && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 &&
                    mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {

				limit = recipiantsdata.size();

					if(!running && !endoftask){
						new GetRecipiantsDatathread().execute(currstatusid+"");

	    				
					}
	

            }
			
			
		}
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	
	
	/**
	 * Loads one page; offset and status are captured so the reply can be checked against the
	 * list's state when it returns.
	 */
	private class GetRecipiantsDatathread extends AsyncTask<String, Integer, Void> {
		
		JSONObject rresult;
		// The status and offset asked for; a reply that no longer matches the list's is dropped.
		String status;
		int offset;
		

		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

			running = true;
			// The snapshot is taken on the UI thread before the request, so a later change to
			// limit shows the reply is stale.
			offset = limit;
			
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	    	
	    	status = null;
	    	
	        if (params.length > 0){
	        	status = params[0]; 
	        }
	    		
			try {
				 // Any failure is only printed and leaves rresult null, which onPostExecute treats
				 // as an empty reply.
				 rresult = Request.getCampaignDeliveryStats(historyitem.get("id"), status, "", offset+"", perpage+"");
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
	        
	        // A status chosen or a reload started while this page loaded asks for its first page now.
	        if (isAdded() && (!status.equals(currstatusid+"") || offset != limit)) {
	        	// Cleared first so that changestatuse can start the new first-page task.
	        	running = false;
	        	changestatuse();
	        	return;
	        }
	        
	        // If the fragment is no longer attached, the reply is dropped without touching any
	        // views.
	        if (isAdded()) {
		        
	        ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			try {
				// With no reply and no rows, the list shows a "no added recipients" placeholder;
				// if rows exist, they stay as they are.
				if (rresult != null && rresult.length() > 0){
					renderresultdata(rresult, "getCampaignDeliveryStats");
				} else {
					
					if (recipiantsdata.size()==0){
				    	String[] values = {getString(R.string.noaddedrecipiants)};
				    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, android.R.id.text1,  values );
				    	mListView.setAdapter(adapter);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        }
	        
	        // Also cleared when the fragment is detached, so a later fetch is not blocked.
	        running = false;
	    }
	}
	
	
	
	/**
	 * A reply without an "error" key is a success; otherwise only error "803" on an empty,
	 * filtered list is handled.
	 */
	public void renderresultdata(JSONObject jsonObject, String method) throws org.json.JSONException{
		
		String error = "";
		
		try {
			// When the key is missing, get throws, and error stays empty, which selects the
			// success path.
			error = jsonObject.get("error").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(method.equals("getCampaignDeliveryStats")){
			
			if(error.length() > 0){
				
				// Error 803 means no recipients for the chosen status: the count drops to 0,
				// paging stops and the empty placeholder is shown.
				if (error.equals("803") && recipiantsdata.size() == 0 && currstatusid >= 0 ){
					Utils.showToast(getString(R.string.norecipiantsforstatus), getActivity());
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
				
				if(count.length() > 0){
					
					// The server total replaces the header count on every page, not a sum of the
					// pages.
					poluchatelicount = Integer.parseInt(count);
					recipiantleft.setText(getString(R.string.records)+": "+poluchatelicount);
					JSONArray result = (JSONArray) jsonObject.get("result");
					Log.d("LOG", "recipiant result json "+jsonObject);
					
					// An empty page after earlier rows ends paging; an empty first page instead
					// goes to the placeholder in parseRecipiants.
					if (result.length() == 0 && recipiantsdata.size() > 0 ){
						endoftask = true;
					}
					
					parseRecipiants(result);
					
				}
			}
		}
	}
	
	
	
	/**
	 * limit 0 replaces the list and adapter, while any other offset adds to the current rows and
	 * refreshes the adapter.
	 */
	public void parseRecipiants(JSONArray result) throws org.json.JSONException{
			    
			
			if (limit==0 ){
				recipiantsdata = new ArrayList<Map>();
				recipiantadapter = new CampignRecipiantsAdapter(getActivity(), recipiantsdata);
				mListView.setAdapter(recipiantadapter);
			}
		
			
			for (int i=0; i<result.length(); i++){
				Map<String,String> recipiant = new HashMap<String, String>();
				JSONObject item = (JSONObject) result.get(i);
				// Rows come as objects keyed "0", "1" and "2", mapped here to email, status and
				// date.
				String email = item.getString("0");
				String status = item.getString("1");
				String date = item.getString("2");
				
				
		        recipiant.put("email", email);
		        recipiant.put("status", status);
		        recipiant.put("date", date);
		        
		        // "variables" is stored only when present, so readers of the map must allow it to
		        // be absent.
		        String variables = item.optString("variables", null);
		        
		        if (variables != null){
		        	recipiant.put("variables", variables);
		        }
		        
		        recipiantsdata.add(recipiant);
			}
			
			// Still empty after a first page with no rows: the empty-data placeholder replaces the
			// adapter.
			if (recipiantsdata.size()==0){
				setemptyRecipiantstoList();
			}
			
			Log.d("LOG", "recipiantsdata "+recipiantsdata+" result "+result);
		
			recipiantadapter.notifyDataSetChanged();
	}
	
	
	
	public void showStatuesesDialog(){

		
		// Status ids map to dialog indexes: -1 to 0, 0 to 7 shift up by one, and 9 and above keep
		// their value; status 2 is checked at index 3.
		final int i;
		
		// list index 0 is "all recipients", status ids are shifted by one up to 8
		if (currstatusid == -1){
			i = 0;
		} else if (currstatusid <9){
			i = currstatusid+1;
		} else {
			i = currstatusid;
		}


		CharSequence[] charSequenceItems = statusesspinerlist.toArray(new CharSequence[statusesspinerlist.size()]);
		
		Log.d("LOG", "chekedindex: "+i+" currstatusid: "+currstatusid);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.status));
        builder.setSingleChoiceItems(charSequenceItems, i, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	
            	
            	// Choosing the row that is already checked only closes the dialog.
            	if (item!=i){
            		
            		Log.d("LOG", "item: "+item);
            		
		            // Inverse of the mapping above: index 3 gives status 2, and index 12 gives
		            // status 12.
		            if (item <9){
		            	currstatusid = item-1;
		            } else {
		            	currstatusid = item;
		            }
		            		            
		            String newstatus = statusesspinerlist.get(item);
		            
		            recipiantright.setText(newstatus);
		            
		            if (currstatusid == 8){
		            	currstatusid = 9;
		            }

        			// Resets paging and loads the first page for the new status.
        			changestatuse();
            	}
            	
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
		
	}
	
	
	/**
	 * Builds 19 entries: "all recipients", then the names senders0 to senders7 and senders9 to
	 * senders18, which is the order the dialog's index mapping relies on.
	 */
	public void prepereStatuseslists (){
		
		statusesspinerlist = new ArrayList<String>();
		
		statusesspinerlist.add(getActivity().getString(R.string.allrecipiants));
		
		for (int i = 0; i < 19; i++) {
			
			// status 8 is skipped
			if (i==8){
				i++;
			}
			
			int statid = getActivity().getResources().getIdentifier("senders" + i, "string", getActivity().getPackageName());
			statusesspinerlist.add(getActivity().getString(statid));
			
		}
	}
	
	
	/**
	 * Shows an empty adapter at once and then fetches the first page for currstatusid.
	 */
	public void changestatuse(){
		
		endoftask = false;
		limit = 0;
        recipiantsdata = new ArrayList<Map>();
		recipiantadapter = new CampignRecipiantsAdapter(getActivity(), recipiantsdata);
		mListView.setAdapter(recipiantadapter);
		recipiantadapter.notifyDataSetChanged();
		
	    Log.d("LOG", "currstatusid "+currstatusid);
		
		if (CampaignActivity.ConnectionDetector.isConnectingToInternet()) {
			// If a task is running, none starts here; that task sees the changed status or offset
			// when it returns and calls this method again.
			if(!running && !endoftask){
				new GetRecipiantsDatathread().execute(currstatusid+"");
				
			}
		} else {
			Utils.showToast(getResources().getString(R.string.nointernetconnection), getActivity());
		}
	}

	
	/**
	 * Replaces the adapter with one "empty data" row; the header stays, and clicks on that row
	 * open nothing because recipiantsdata is empty.
	 */
	public void setemptyRecipiantstoList(){
		
    	String[] values = {getString(R.string.emptydata)};
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, android.R.id.text1,  values );
    	mListView.setAdapter(adapter);
	}
	
	
}
