/*
 * Shows the statistics of one campaign, passed in as a string map in the fragment arguments, as
 * summary counters, a pie chart and a list for one of three tabs: opens by country, link
 * transitions by URL, and sending errors by status id. The field stattype (1 to 3) picks the tab,
 * and setsattype redraws the chart for it. It then either reattaches the list already loaded for
 * that tab or starts an AsyncTask. The task's onPostExecute passes the JSON to renderresultdata,
 * which sends it to the matching parse method to fill, sort and show the list. Tab clicks and the
 * two arrows only change stattype and call setsattype again. Clicking a country or error row opens
 * RecipiantsByFiltr filtered by that row.
 */
package Fragments;

import Classes.Request;
import Classes.Utils;

import Models.CountryStatListAdapter;
import Models.ErorsListAdapter;
import Models.LinksStatListAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.brivotix.brivotix.CampaignActivity;
import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.RecipiantsByFiltr;
import com.brivotix.brivotix.ScrollTabHolderFragment;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scroll callbacks received through the OnScrollListener interface are forwarded to
 * mScrollTabHolder together with this tab's position.
 */
public class CampaignStatFragment extends ScrollTabHolderFragment implements
		AbsListView.OnScrollListener {

	/**
	 * Request code for RecipiantsByFiltr; onActivityResult reads neither the request code nor the
	 * result code.
	 */
	protected static final int SHOW_BY_FILTR = 100;
	private static final String ARG_POSITION = "position";

	/**
	 * Tab position read from the arguments in onCreate; it is passed along with every forwarded
	 * scroll event.
	 */
	private int mPosition;
	private ListView mListView;
	private PieChart mChart;
	 LinearLayout stattab1;
	 LinearLayout stattab2;
	 LinearLayout stattab3;
TextView leftlistviewtext;
	int poluchatelicount =0;
	 /**
	  * 1 is opens by country, 2 is link transitions, 3 is errors; statleft and statright wrap
	  * within 1 to 3, so no other value is reached through them.
	  */
	 int stattype = 1;	
	/**
	 * Replaced in onCreate by the arguments entry "historyitem"; onCreateView calls size() on it,
	 * so the arguments are expected to hold that map. Keys read are id, sent, delivered,
	 * unsubscribe, complaint, open, link and error.
	 */
	public Map< String,String> historyitem = new HashMap< String,String>();
	/**
	 * Each entry is a count and its label, sorted largest first; labels with equal counts each
	 * keep their own entry.
	 */
	public  List<Map.Entry<Integer, String>> errorlist = new ArrayList<Map.Entry<Integer, String>>();
	/**
	 * Labels here are country codes, passed on as the filter when a row is clicked.
	 */
	public  List<Map.Entry<Integer, String>> countrylist = new ArrayList<Map.Entry<Integer, String>>();
	/**
	 * Labels here are link texts; rows of this list start no filter screen.
	 */
	public  List<Map.Entry<Integer, String>> linkslist = new ArrayList<Map.Entry<Integer, String>>();
	/**
	 * Compares b to a, so keys sort descending: counts 3, 10, 7 become 10, 7, 3. Collections.sort
	 * is stable, so equal counts stay in the order they were added.
	 */
	static final Comparator<Map.Entry<Integer, String>> LARGEST_FIRST = new Comparator<Map.Entry<Integer, String>>() {
		@Override
		public int compare(Map.Entry<Integer, String> a, Map.Entry<Integer, String> b) {
			return b.getKey().compareTo(a.getKey());
		}
	};
	 ErorsListAdapter erroradapter;	
	 LinksStatListAdapter linksadapter;
	 CountryStatListAdapter countryadapter;
	/**
	 * Colours for DrawPie's two slices: the teal one for the percentage and the grey one for the
	 * rest. prepereInterface adds both, and it runs once from onCreateView.
	 */
	ArrayList<Integer> gcolors  = new ArrayList<Integer>(); 
	 /**
	  * Rebuilt from scratch by each DrawErrorPie call, one colour per error slice, or one grey
	  * colour when there are no errors.
	  */
	 ArrayList<Integer> gecolors  = new ArrayList<Integer>(); 
	 static int statusid =-1;
	 static int currstatusid = -1;
	 static  boolean endoftask = false;
	/**
	 * This instance's inflated layout. Every findViewById in this class reads from it.
	 */
	View v;
Context context;
	 /**
	  * Only the position is put into the arguments here; onCreate also reads "historyitem" from
	  * the same bundle, so the caller has to add it.
	  */
	 public static Fragment newInstance(int position) {
	        CampaignStatFragment f = new CampaignStatFragment();
	        Bundle b = new Bundle();
	        b.putInt(ARG_POSITION, position);

	        f.setArguments(b);

	        return f;
	    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPosition = getArguments().getInt(ARG_POSITION);
		// Unchecked cast: the serializable stored under "historyitem" has to be a Map of strings.
		historyitem = (Map<String, String>) getArguments().getSerializable("historyitem");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 v = inflater.inflate(
				R.layout.campaign_statistic_fragment, null);
		 context = getActivity();
		mListView = (ListView) v.findViewById(R.id.listView);
		  mListView.setTag(1);
		  
		  
		  
		  
		  
		  /// for top info******************************
		  
		  View recipiantsheader = inflater.inflate(R.layout.campaingstatheader, null);
		  recipiantsheader.setBackgroundColor(0);
		leftlistviewtext  = (TextView)  recipiantsheader.findViewById(R.id.leftlistviewtext);
			
		  mListView.addHeaderView(recipiantsheader, null, false);
		 

		  // The seven summary counters are filled only when the map has entries; otherwise the
		  // layout's own text stays.
		  if (historyitem.size()>0){
		  prepreStatValues();
		  }
		  
		  // prepereInterface must run before setsattype, because setsattype uses the tab views and
		  // DrawPie uses gcolors, both set up there.
		  prepereInterface();
		  setsattype();
	      return v;
	}

	
	 /**
	  * Setting the listener replaces any earlier one, so calling this after every list load leaves
	  * one listener.
	  */
	 public void makeListviewclicable(){
	  mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 
		@SuppressLint("NewApi")
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        final int position, long id) {

		        // The circular reveal needs API 21; on older versions the row opens the filter
		        // screen at once.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		        {

		            int w = view.getWidth();
		            int h = view.getHeight();

		            // Half the view's diagonal, so the reveal from the centre covers the whole
		            // row. With integer division, w = 400 and h = 100 give 40000 + 2500 = 42500,
		            // and the radius is about 206.2.
		            float endRadius = (float) Math.sqrt(w * w / 4 + h * h / 4);

		            Animator anim = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2, 0, endRadius);

		            anim.addListener(new AnimatorListenerAdapter() {
		                @Override
		                public void onAnimationEnd(Animator animation) {
		                    super.onAnimationEnd(animation);
		                   // Navigation waits until the reveal has finished, so the animation is
		                   // seen before the new screen starts.
		                   showbyFilter(position);
		                }
		            });


		            anim.start();
		        }
		        else
		        {
		        	showbyFilter(position );
		        }
		        }


		    
		});
	 }
	 
		public void showbyFilter(int position){
			  // The links tab (2) ignores row clicks.
			  if(stattype!=2) {
			// Row 0 is the header view added in onCreateView, so it does nothing. Row n maps to
			// entry n-1 of the list, largest count first.
			if (position > 0) {
				position = position - 1;
			} else if (position == 0) {
				return;
			}
			Intent intent = new Intent(getActivity(),
					RecipiantsByFiltr.class);

			Bundle extras = new Bundle();

			extras.putSerializable("historyitem",
					(Serializable) historyitem);
			// When the current tab's list is empty, only historyitem goes into the extras and the
			// activity still starts.
			if (stattype == 1 && countrylist.size() > 0) {
				extras.putString("recipiants_type", "country");
				String cc = countrylist.get(position).getValue();
				extras.putString("recipiants_countrycode", cc);
			} else if (stattype == 3 && errorlist.size() > 0) {
				extras.putString("recipiants_type", "errors");
				
				String status = errorlist.get(position).getValue();
				
				extras.putString("recipiants_status", status);

			} 

			intent.putExtras(extras);
			startActivityForResult(intent, SHOW_BY_FILTR);
		}
		}
		  
	 
/**
 * Styles the chart, adds the two DrawPie colours and wires the three tabs and both arrows. Each of
 * them only sets stattype and calls setsattype.
 */
public void prepereInterface(){
	preperePieGraph();	
	gcolors.add(Color .rgb(0, 163, 167));
	gcolors.add(Color.rgb(224, 224, 224));
	
	stattab1 = (LinearLayout) v.findViewById(R.id.stattab1);
	stattab2 = (LinearLayout) v.findViewById(R.id.stattab2);
	stattab3 = (LinearLayout) v.findViewById(R.id.stattab3);
	stattab1.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 stattype = 1;
			 setsattype();
		}
	});
	stattab2.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 stattype = 2;
			 setsattype();
		}
	});
	stattab3.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			 stattype = 3;
			
			 setsattype();
		}
	});
	
	ImageView  leftarrow = (ImageView) v.findViewById(R.id.lefarrow);
	ImageView rightarrow = (ImageView) v.findViewById(R.id.rightarrow);
	
	rightarrow.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			statright();
		}
	});
	leftarrow.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			statleft();
		}
		
	});
	
}
	

	/**
	 * Each adapter wraps the list object itself, so the parse methods only add to the list and
	 * call notifyDataSetChanged; no new adapter is needed. The placeholder row is shown after
	 * that.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		erroradapter = new ErorsListAdapter(getActivity(),
				errorlist);
		
		countryadapter = new CountryStatListAdapter(getActivity(),
				countrylist);
		linksadapter = new LinksStatListAdapter(getActivity(), 
				linkslist);
		setemptyRecipiantstoList();
	
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}

	}

	/**
	 * Passes mPosition so the holder knows which tab's list scrolled; nothing is forwarded while
	 * no holder is set.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollTabHolder != null){
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, mPosition);
			Log.d("LOG","work");}
			
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	
	   /**
	    * Turns off value text, labels, legend, rotation, touch and highlighting. setsattype calls
	    * this again before every redraw.
	    */
	   public void preperePieGraph(){
		      mChart = (PieChart) v.findViewById(R.id.chart);	
		   
		  
		    mChart.setDrawYValues(false);
	        mChart.setDescription("");
	       
	        mChart.setDrawXValues(false);
	       
	        mChart.setRotationEnabled(false);
	        mChart.setClickable(false);
	        mChart.setStartAngle(0.0f, 0.0f);
	        mChart.setDrawLegend(false);
	        mChart.setHighlightEnabled(false);
	        mChart.setUsePercentValues(false);
	        mChart.setTouchEnabled(false);
	        
	    }
	    
	   
/**
 * Draws one slice per errorlist entry, sized by its count and coloured by its status id. An empty
 * list gives a single grey slice of 100 so that the chart is not blank.
 */
private  void DrawErrorPie(){
	gecolors.clear();	
	  mChart.setHoleColor(Color.rgb(255, 255, 255));
		mChart.setHoleRadius(40f);
		mChart.setDrawCenterText(false);
		mChart.setDrawHoleEnabled(true);
		
		int count = errorlist.size();
		
		
		Log.d("LOG","DrawErrorPieerrorlist "+errorlist);
		
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        if (errorlist.size() > 0) {
        	
        	
			for (int i = 0; i < errorlist.size(); i++) {
				Integer key = errorlist.get(i).getKey();
				String statusid = errorlist.get(i).getValue();
				
				// The count becomes the slice value and the status id, parsed as an int, becomes
				// the entry's x index; an id that is not numeric throws NumberFormatException.
				yVals1.add(new Entry(Float.parseFloat(key + ""), Integer.parseInt(statusid)));
				
				
				// Only status ids 6, 7 and 9 to 18 add a colour, so each listed id adds exactly
				// one colour in list order.
				if(statusid.equals("6")){
					gecolors.add(Color.rgb(124, 166, 158));
				}
				if(statusid.equals("7")){
					gecolors.add(Color.rgb(137, 160, 88));
				}
				if(statusid.equals("9")){
					gecolors.add(Color.rgb(3, 101, 140));
				}
				if(statusid.equals("10")){
					gecolors.add(Color.rgb(54, 175, 178));
				}
				if(statusid.equals("11")){
					gecolors.add(Color.rgb(242, 140, 75));
				}
				if(statusid.equals("12")){
					gecolors.add(Color.rgb(242, 89, 74));
				}
				if(statusid.equals("13")){
					gecolors.add(Color.rgb(153, 153, 153));	
				}
				if(statusid.equals("14")){
					gecolors.add(Color.rgb(126, 111, 106));	
				}
				if(statusid.equals("15")){
					gecolors.add(Color.rgb(255, 197, 95));	
				}
				if(statusid.equals("16")){
					gecolors.add(Color.rgb(150, 101, 140));	
				}
				if(statusid.equals("17")){
					gecolors.add(Color.rgb(241, 62, 0));	
				}
				if(statusid.equals("18")){
					gecolors.add(Color.rgb(214, 89, 75));
				}
			}
			
		}else{
			 Log.d("LOG","1");
			// count is forced to 1 so that one empty x label goes with the single placeholder
			// slice.
			count =1;
			yVals1.add(new Entry(100,0));
			gecolors.add(Color.rgb(224, 224, 224));
		}
        
        
        
         
		ArrayList<String> xVals = new ArrayList<String>();
		// Every label is an empty string, so no text appears on the slices.
		for (int j = 0; j < count; j++) {
			xVals.add("");
		}
        
		// The data set label is never shown, because preperePieGraph turns the legend off.
		PieDataSet set1 = new PieDataSet(yVals1, "Election Results");
	    set1.setSliceSpace(0f);
		set1.setColors(gecolors);
        PieData data = new PieData(xVals, set1);
        mChart.setData(data);
        mChart.highlightValues(null);
        mChart.invalidate();
        mChart.animateXY(500, 500);
	      	
	        
}
	   
	   
	   
	    /**
	     * Shows the share of sent messages that were opened (tab 1) or had a link clicked (tab 2)
	     * as two slices and as centre text. Sent 200 and open 50 give 25.0 and 75 for the slices
	     * and "25.0%" in the centre. For any other tab proc stays 0.
	     */
	    private  void DrawPie(){
	    	
	    	  mChart.setHoleColor(Color.rgb(255, 255, 255));
	    		mChart.setHoleRadius(80f);
	    		mChart.setDrawCenterText(true);
	    		mChart.setDrawHoleEnabled(true);
	    		String centertextword = "";
	    		float proc = 0;
	    		String sent = historyitem.get("sent");
	    		if(stattype == 1){
	    			 centertextword = getResources().getString(R.string.open);
	    			String opened = historyitem.get("open");
	    			proc = Float.parseFloat(opened) * 100 /Float.parseFloat(sent);
	    		}else if(stattype == 2){
	    			 centertextword = getResources().getString(R.string.transitions);
	    			String link = historyitem.get("link");
	    			proc = Float.parseFloat(link) * 100 /Float.parseFloat(sent);
	    		}
	    		// 0 divided by 0, as with sent "0" and open "0", gives NaN, which is shown as 0.
	    		if(Double.isNaN(proc)){
	    			 proc =0;
	    		}
	    		// String.format uses the default locale, so the decimal separator can be a comma.
	    		String procstring = String.format("%.1f", proc );
	    		mChart.setCenterText(procstring+"% \n"+centertextword);
	    		mChart.setCenterTextSize(14);
	    		
	   
	    		
	            ArrayList<Entry> yVals1 = new ArrayList<Entry>();
	    		
	    		
	            yVals1.add(new Entry(proc, 0));   
	            yVals1.add(new Entry(100-proc, 1));
	    		 
	    		ArrayList<String> xVals = new ArrayList<String>();
	    		for (int i = 0; i < 3; i++) {
	    			xVals.add("");
	    		}
	            
	    		PieDataSet set1 = new PieDataSet(yVals1, "Election Results");
	    	    set1.setSliceSpace(0f);
	    		set1.setColors(gcolors);
	            PieData data = new PieData(xVals, set1);
	            mChart.setData(data);
	            mChart.highlightValues(null);
	            mChart.invalidate();
	            mChart.animateXY(500, 500);
	    }
	    

/**
 * Copies seven counters from historyitem into the summary text views without changing them.
 */
public void prepreStatValues(){
	 TextView sendvalue = (TextView) v.findViewById(R.id.sendvalue);
	 TextView deliveredvalue = (TextView) v.findViewById(R.id.deliveredvalue);
	 TextView unsbscrvalue = (TextView) v.findViewById(R.id.unsbscrvalue);
	 TextView complvalue = (TextView) v.findViewById(R.id.complvalue);
	 TextView opensvalue = (TextView) v.findViewById(R.id.opensvalue);
	 TextView clicsvalue  = (TextView) v.findViewById(R.id.clicsvalue);
	 TextView errorsvalue = (TextView) v.findViewById(R.id.errorsvalue);
	 
	sendvalue.setText(historyitem.get("sent"));
	deliveredvalue.setText(historyitem.get("delivered"));
	unsbscrvalue.setText(historyitem.get("unsubscribe"));
	complvalue.setText(historyitem.get("complaint"));
	opensvalue.setText(historyitem.get("open"));
	clicsvalue.setText(historyitem.get("link"));
	errorsvalue.setText(historyitem.get("error"));
	
}




/**
 * Resets all three tab backgrounds, then marks the selected one. It redraws the chart at once, and
 * loads the list only while that tab's list is still empty. A tab whose request returned no rows
 * therefore asks the server again each time it is chosen.
 */
public void setsattype(){
	
	stattab1.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_tab_selected));
	stattab2.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_tab_selected));
	stattab3.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_tab_selected));
	
	
	preperePieGraph();
	
	if(this.stattype == 1){
		leftlistviewtext.setText(getString(R.string.openedbycountry));
		stattab1.setBackgroundDrawable(getResources().getDrawable(R.drawable.opnes_tab_selected));
		DrawPie();
		
		if(countrylist.size() == 0){
			getCountryStats();
		}else{
			mListView.setAdapter(countryadapter);
		   countryadapter.notifyDataSetChanged();
		   makeListviewclicable();
		}
		
	}else if(this.stattype == 2){
		leftlistviewtext.setText(getString(R.string.translitionsbyUrl));
		stattab2.setBackgroundDrawable(getResources().getDrawable(R.drawable.translitions_tab_selected));
		DrawPie();
		
		if(linkslist.size() == 0){
			getlinkStats();
		}else{
			mListView.setAdapter(linksadapter);
			linksadapter.notifyDataSetChanged();
			 makeListviewclicable();
		}
		
		
	}
	else if(this.stattype == 3){
		leftlistviewtext.setText(getString(R.string.errorsofsending));
		stattab3.setBackgroundDrawable(getResources().getDrawable(R.drawable.errors_tab_selected));
		DrawErrorPie();
		if(errorlist.size() == 0){
			getCampaignStats();
		}else{
			mListView.setAdapter(erroradapter);
			erroradapter.notifyDataSetChanged();
			 makeListviewclicable();
		}
		
		
	}
}

/**
 * Requests error statistics only when CampaignActivity's detector reports a connection; otherwise
 * it shows a toast and keeps the current list.
 */
public void getCampaignStats(){
	
	if (CampaignActivity.ConnectionDetector.isConnectingToInternet()) {
		GetCampaignStatsthread gcsthread = new GetCampaignStatsthread();
		gcsthread.execute();
	}else{
		Utils.showToast(getResources().getString(R.string.nointernetconnection), getActivity());
	}
}

/**
 * Reads "error" first. If the key is missing, the caught JSONException leaves error empty, which
 * counts as success. A non-empty error does nothing, so the placeholder row set in onPreExecute
 * stays. getCampaignStats expects "result" to be an object, the other two methods expect an array.
 */
public void renderresultdata(JSONObject jsonObject ,String method) throws JSONException{
	
	String error ="";
	 try {
		 error = jsonObject.get("error").toString();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	 if(method.equals("getCampaignStats")){
		 if(error.length()>0){
			 
		 }else{
			JSONObject result =  (JSONObject) jsonObject.get("result");
			if(result.length() >0){
				parseErrorslist(result);
			}
		 }
		 
	 }else if(method.equals("getCampaignStatsByCountries")){
		 if(error.length()>0){
			 
		 }else{
			 JSONArray result =  (JSONArray) jsonObject.get("result");
				if(result.length() >0){
					parseCountries(result);
				}
		 }
	 }
	 
	 else if(method.equals("getCampaignStatsByReferrals")){

		 if(error.length()>0){
			 
		 }else{
			
			JSONArray result =  (JSONArray) jsonObject.get("result");
			
			
			
				if(result.length() >0){
					parseLinks(result);
				}
			 
		 }
		 
		 
	 }
}

/**
 * Each item is a two-element array of code and count, with the count as text. For example
 * [["DE","12"],["FR","5"]] becomes entries (12, DE) and (5, FR), largest first. Entries are
 * appended to the existing list.
 */
public void parseCountries(JSONArray result) throws JSONException{
	for (int i = 0; i < result.length(); i++) {
		JSONArray item = (JSONArray) result.get(i);
		String cc = item.get(0).toString();
		Integer value = Integer.parseInt(item.get(1).toString());
		countrylist.add(new AbstractMap.SimpleEntry<Integer, String>(value, cc));
	}
	Collections.sort(countrylist, LARGEST_FIRST);
	Log.d("LOG", "countrylist " + countrylist);
	mListView.setAdapter(countryadapter);
	countryadapter.notifyDataSetChanged();
	makeListviewclicable();
	
	
	
	/*rating*/
	if(!Utils.isAppRated(context)) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			showRateDialog();
			}
		}, 5000);
	}
}
/**
 * Same pair format as parseCountries, with the link text as label; it shows the list but schedules
 * no rating dialog.
 */
public void parseLinks(JSONArray result) throws JSONException{
	

	for (int i = 0; i < result.length(); i++) {
		JSONArray item = (JSONArray) result.get(i);
		String link = item.get(0).toString();
		Integer value = Integer.parseInt(item.get(1).toString());
		linkslist.add(new AbstractMap.SimpleEntry<Integer, String>(value, link));
	}
	Collections.sort(linkslist, LARGEST_FIRST);
	Log.d("LOG", "linkslist " + linkslist);
	mListView.setAdapter(linksadapter);
	linksadapter.notifyDataSetChanged();
	makeListviewclicable();
}

public void parseErrorslist(JSONObject result) throws JSONException{
	// Reads statistics.errors_list, an object of status id to count, into errorlist as count and
	// status id entries.
	JSONObject errors = result.getJSONObject("statistics").getJSONObject("errors_list");
	Log.d("LOG", "errors " + errors);
	Iterator<String> x = errors.keys();
	while (x.hasNext()) {
		String statusid = x.next();
		// Counts arrive as strings, so a value that is not numeric throws NumberFormatException
		// and ends the parse.
		Integer value = Integer.parseInt(errors.getString(statusid));
		errorlist.add(new AbstractMap.SimpleEntry<Integer, String>(value, statusid));
	}
	Collections.sort(errorlist, LARGEST_FIRST);
	Log.d("LOG", "errorlist " + errorlist);

// setsattype drew the grey placeholder pie before the request, so the pie is drawn again now that
// there are errors to show.
if(errorlist.size() > 0){
	DrawErrorPie();
}
	mListView.setAdapter(erroradapter);
	erroradapter.notifyDataSetChanged();
	makeListviewclicable();
}

/**
 * Steps down 3, 2, 1 and wraps from 1 to 3; statright is its mirror image.
 */
public void statleft(){
	
	
	if (this.stattype == 1) {
		this.stattype = 3;
	}else{
		this.stattype--;
	}
	setsattype();
	
}

public void statright(){
	if (this.stattype == 3) {
		this.stattype = 1;
	}else {
		this.stattype++;
	}
	setsattype();
}




public void getCountryStats(){
	if (CampaignActivity.ConnectionDetector.isConnectingToInternet()) {
	GetCountryStatsthread gcsthread = new GetCountryStatsthread();
	gcsthread.execute();
	}else{
		Utils.showToast(getResources().getString(R.string.nointernetconnection), getActivity());
	}
}

public void getlinkStats(){
	if (CampaignActivity.ConnectionDetector.isConnectingToInternet()) {
		getlinkStatsthread getlinkstats = new getlinkStatsthread();
		getlinkstats.execute();
	}else{
		Utils.showToast(getResources().getString(R.string.nointernetconnection), getActivity());
	}
}

/**
 * Shows a single row with the empty data text; it uses the context saved in onCreateView, so it
 * needs that method to have run.
 */
public void setemptyRecipiantstoList(){

	 String[] values = new String[] { getString(R.string.emptydata) };

	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
	      R.layout.empty_list_item, values);
	
			mListView.setAdapter(adapter);

}


/**
 * Loads link statistics for historyitem's "id". The network call runs in doInBackground; the
 * result is read in onPostExecute on the main thread.
 */
private class getlinkStatsthread extends AsyncTask<String, Integer, Void> {

	JSONObject rresult;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		((ActionBarActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(true);

		// The placeholder row replaces whatever list was showing until the response arrives.
		setemptyRecipiantstoList();
		
	}

	@Override
	protected Void doInBackground(String... params) {

		// Any failure is only printed, which leaves rresult null and leads to the placeholder row
		// in onPostExecute.
		try {
			
			rresult =   Request.getCampaignStatsByReferrals(historyitem.get("id"));
			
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
// After the fragment is detached, getActivity can be null, so nothing touches the UI unless the
// fragment is still added.
if(isAdded()){
		try {
			((ActionBarActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(false);

			if (rresult != null && rresult.length() > 0) {
				renderresultdata(rresult ,"getCampaignStatsByReferrals");

			} else {
				
				 String[] values = new String[] { getString(R.string.emptydata) };

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				      android.R.layout.simple_list_item_1, android.R.id.text1, values);
				
						// This placeholder uses the platform list item layout rather than
						// empty_list_item.
						mListView.setAdapter(adapter);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	}
}



/**
 * Same flow as getlinkStatsthread for country statistics; a response ends in parseCountries.
 */
private class GetCountryStatsthread extends AsyncTask<String, Integer, Void> {

	JSONObject rresult;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		((ActionBarActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(true);

		setemptyRecipiantstoList();
		
	}

	@Override
	protected Void doInBackground(String... params) {

		try {
			
			rresult =   Request.getCampaignStatsByCountries(historyitem.get("id"));
			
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
if(isAdded()){

		try {
			((ActionBarActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(false);

			if (rresult != null && rresult.length() > 0) {
				renderresultdata(rresult ,"getCampaignStatsByCountries");

			} else {
				
				 String[] values = new String[] { getString(R.string.emptydata) };

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				      android.R.layout.simple_list_item_1, android.R.id.text1, values);
				
						mListView.setAdapter(adapter);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	}
}



/**
 * Same flow for error statistics; its onPostExecute hides the progress indicator outside the try
 * block, and a response ends in parseErrorslist.
 */
private class GetCampaignStatsthread extends AsyncTask<String, Integer, Void> {

	JSONObject rresult;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		((ActionBarActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(true);

		setemptyRecipiantstoList();
		
	}

	@Override
	protected Void doInBackground(String... params) {

		try {
			
			rresult =   Request.getCampaignStats(historyitem.get("id"));
			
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
if(isAdded()){
		((ActionBarActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(false);
		
		try {
			if (rresult != null && rresult.length() > 0) {
				renderresultdata(rresult ,"getCampaignStats");

			} else {
				
				 String[] values = new String[] { getString(R.string.emptydata) };

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				      android.R.layout.simple_list_item_1, android.R.id.text1, values);
				
						mListView.setAdapter(adapter);
			}

		        
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	}
}



/**
 * Runs for any result, whatever its code. When the "abchosedforsend" setting in CampaignActivity's
 * preferences is "1", the host activity is closed.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	final SharedPreferences mSettings = CampaignActivity.mSettings;
			String abchosedforsend =	mSettings.getString("abchosedforsend", "");
			if(abchosedforsend != null && abchosedforsend.equals("1")){
				Log.d("LOG","sendingbybook");
				getActivity().finish();
			}
	
	}
	
	/**
	 * The dialog cannot be cancelled, so one of its three buttons has to be pressed.
	 */
	public void showRateDialog(){

	    if(isAdded()) {
            AlertDialog ad = new AlertDialog.Builder(context).create();
            ad.setCancelable(false);
            ad.setTitle(getString(R.string.ratetitle));
            ad.setMessage(getString(R.string.ratetext));

            // Stores rated as "1" before opening the store page for this app, so the dialog is not
            // offered again.
            ad.setButton(getString(R.string.ratebtn1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = MainActivity.mSettings.edit();
                    editor.putString("rated", "1");
                    editor.commit();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.brivotix.brivotix"));
                    startActivity(intent);
                    dialog.dismiss();

                }
            });
            // Stores rated as "0" and today's date as rateday in yyyy-MM-dd form.
            ad.setButton2(getString(R.string.ratebtn2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Date d = new Date();
                    String strDate = new SimpleDateFormat("yyyy-MM-dd").format(d);

                    SharedPreferences.Editor editor = MainActivity.mSettings.edit();
                    editor.putString("rated", "0");
                    editor.putString("rateday", strDate);
                    editor.commit();

                    dialog.dismiss();
                }
            });

            // Stores rated as "1" without opening anything.
            ad.setButton3(getString(R.string.ratebtn3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = MainActivity.mSettings.edit();
                    editor.putString("rated", "1");
                    editor.commit();
                    dialog.dismiss();
                }
            });

            ad.show();
        }
	}

}
