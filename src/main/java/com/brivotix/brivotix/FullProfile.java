/*
 * Shows one subscriber's profile: the email passed in the launching intent, the subscription date,
 * the send, open and link statistics, and the address books the subscriber belongs to, all filled
 * from a reply fetched in the background by GetEmailSentInfothread. Three more background tasks
 * block, unblock or remove the subscriber from every address book, and each hands its JSON reply
 * to renderresultdata with a method tag that decides how the screen reacts. The recipiantsdata
 * map, the adressbooks list and the blacklist value are shared state read by the tasks, the popup
 * menu and the list click handlers. Other screens learn of changes through the recipiantchanged
 * and abchanged preference flags, and onActivityResult fetches the profile again when abchanged is
 * set.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.FullRecipiantAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullProfile extends ActionBarActivity {

	public GAutils GAutils;
    FullRecipiantAdapter adapter;
    /**
     * Request code passed to startActivityForResult when an address book is opened;
     * onActivityResult does not check it.
     */
    protected static final int	VIEW_ADDRESBOOK	= 100;
    TextView profileemail,profiledate,sentvalue,openvalue,linkvalue;
    ListView listview;
    SwipeRefreshLayout swipeLayout;
    LinearLayout statview;
    Toolbar actionBar;
    /**
     * Set to true when the subscriber turns out to be removed, either from a 514 error on the
     * profile fetch or after a successful removal.
     */
    boolean isdeleting=false;
    /**
     * Static, so all instances share it; onCreate replaces it each time, and every network action
     * checks connectivity through it before starting a task.
     */
    public static ConnectionDetector ConnectionDetector;
	SharedPreferences mSettings;
	public static final String APP_PREFERENCES	= "Sendpulsesettings"; 
	/**
	 * Subscriber data keyed by strings such as email, aid and date; prepereData replaces this
	 * empty map with the one from the intent, and parseresult writes the date into it.
	 */
	Map<String, String> recipiantsdata = new HashMap<String, String>();
    /**
     * One map per address book row, with id, name and variables keys; the adapter is built over
     * this list, which parseresult and parseaddressbookdata clear and refill.
     */
    ArrayList<Map> adressbooks = new ArrayList<Map>(); 
    /**
     * The server's blacklist value, "0" until the first profile reply arrives; "1" turns the popup
     * toggle into the enable action.
     */
    String blacklist="0";

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_profile);
        // Order matters: the toolbar comes first so the support action bar exists, and the views
        // and ConnectionDetector must be ready before prepereData, which writes into profileemail
        // and checks connectivity through getRecipiantinfo.
        ToolBarInit();
        ConnectionDetector	= new ConnectionDetector(getApplicationContext());
		mSettings			= getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		
		// Status bar coloring needs API 21; older devices keep the theme color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(
						getResources().getColor(R.color.primarystatusbar));
		}
        prepereinterface();
        prepereData();

		GAutils = new GAutils(this);
		GAutils.setscreen("Экран Просмотра профиля подписчика");
    }


    public void prepereinterface(){
        // The swipe layout is set up first because the first fetch shows its spinner.
        prepereSwipeDown();
        // The header is inflated without a parent and added as a non-selectable header, so list
        // position 0 is this header and book rows start at position 1; showab relies on that
        // offset.
        View header = (View) getLayoutInflater().inflate(R.layout.recipiants_list_header, null);
		header.setBackgroundColor(Color.TRANSPARENT);
        TextView recipiantleft = (TextView) header.findViewById(R.id.lefttext);
        recipiantleft.setText(getString(R.string.inaddrbook));
		listview = (ListView) findViewById(R.id.listView);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.addHeaderView(header, null, false);
		profileemail= (TextView) findViewById(R.id.profileemail);
		profileemail.setGravity(Gravity.CENTER_HORIZONTAL);
		profiledate= (TextView) findViewById(R.id.profiledata);
        statview = (LinearLayout) findViewById(R.id.statview);
        sentvalue = (TextView) findViewById(R.id.sentvalue);
        openvalue = (TextView) findViewById(R.id.openvalue);
        linkvalue = (TextView) findViewById(R.id.linkvalue);
        // The adapter starts on the still-empty adressbooks list; setabtable later binds a new
        // one.
        adapter = new FullRecipiantAdapter(this, adressbooks);
        LinearLayout dataactivityrow = (LinearLayout)findViewById(R.id.dataactivityrow);

        listview.setAdapter(adapter);
        // Tapping the activity row opens RecipiantActivityData with the current subscriber map.
        dataactivityrow.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(final View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // get the center for the clipping circle
                int cx = (v.getLeft() + v.getRight()) / 4;
                // Each coordinate is a quarter of the edge sum, not the midpoint: a view spanning
                // left 0, right 400, top 200, bottom 300 gives cx = 100 and cy = 125.
                int cy = (v.getTop() + v.getBottom()) / 4;

                // get the start radius for the clipping circle
                int initialRadius = v.getWidth();

                // create the animator for this view (the end radius is zero)
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, 0);

                // start the animation
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The next screen opens only after the circle has shrunk to zero, so the
                        // animation plays before navigation.
                        super.onAnimationEnd(animation);
                        showalldataactivity();
                    }

                });
                anim.start();
            }else{
                    // Below API 21 there is no reveal animation, so the screen opens at once.
                    showalldataactivity();
                }
            }
        });
    }



    public void showalldataactivity(){
        // The map travels as a Serializable extra under the same recipiantdata key that
        // prepereData reads.
        Intent i = new Intent(this, RecipiantActivityData.class);
        Bundle b = new Bundle();
        b.putSerializable("recipiantdata", (Serializable)recipiantsdata);
        i.putExtras(b);
        startActivity(i);
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {

	        case android.R.id.home:
	        	this.finish();
	        	return true;
	        // This case has no return, so after the popup is shown control continues into default
	        // and returns the superclass result.
	        case R.id.action_settings:
	        	  showPopup(R.id.action_settings);
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

    public void prepereSwipeDown(){
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Places the spinner 64 dp below the top, converted to pixels for the current density; the
        // action tasks later move it to 24 dp and the profile fetch does not reset it.
        swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
        // Pull-to-refresh is disabled, so the spinner appears only when a task calls
        // setRefreshing.
        swipeLayout.setEnabled(false);
    }

	/**
	 * Anchors a popup to the toolbar's settings item; its two entries remove the subscriber or
	 * toggle the blacklist.
	 */
	public void showPopup(int id) {
        View menuItemView = findViewById(id);
        PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(),menuItemView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
	              			case R.id.delsubsr:
	              				showdelsubscrdialog();
	              				break;
	              			// The current blacklist value picks the direction: "1" unblocks
	              			// through delfromBlackList, any other value blocks through
	              			// addBlackList.
	              			case R.id.onoffsubsr:
		              			if(blacklist.equals("1"))
		              				delfromBlackList();
		              			else
		              				addBlackList();
		              			
		              			break;
		              }
                return true;
            }
        });

		popup.getMenuInflater().inflate(R.menu.drop_down_fullrecipiant, popup.getMenu());

        popup.show();
        // The title is changed on the shown menu; when blacklist is not "1" the item keeps the
        // title from the menu resource.
        MenuItem onoffsubsr = popup.getMenu().findItem(R.id.onoffsubsr);
        if(blacklist.equals("1")){
        	onoffsubsr.setTitle(getString(R.string.enablesubscriber));
        }
       
     }
     

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Reads recipiant_type from the extras, then inflates the same main menu that ToolBarInit
		 // inflates into the toolbar.
		 Bundle extras = getIntent().getExtras();
		 String recipiant_type =  extras.getString("recipiant_type");
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void ToolBarInit(){
		actionBar = (Toolbar) findViewById(R.id.actionBar);    
		
        setSupportActionBar(actionBar);   
       	Resources res 	= getResources();
		// The back arrow is tinted white with SRC_ATOP, which keeps its shape and replaces its
		// color.
		Drawable upArrow = res.getDrawable(R.drawable.white_back);
		upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		actionBar.setNavigationIcon(upArrow);
		actionBar.setTitleTextColor(getResources().getColor(R.color.white));
		
		// This listener is replaced by the one set further down, since a toolbar holds a single
		// menu item listener.
		actionBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
               
               return false;
            }
         });

         actionBar.setNavigationOnClickListener(new View.OnClickListener() {
    		 @Override
    		    public void onClick(View v) {
    		        FullProfile.this.finish();
    		    }
    		});
         actionBar.inflateMenu(R.menu.main);		
		// The title is emptied; the subscriber's email is shown in profileemail instead.
		getSupportActionBar().setTitle("");

		// Any toolbar menu item, whatever its id, opens the settings popup.
		actionBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
		     @Override
		        public boolean onMenuItemClick(MenuItem menuItem) {
		         showPopup(R.id.action_settings);
		         return true;
		        }
		   });
	}

	public void prepereData(){
		// The extra must be present; an empty map leaves the email blank and sends no request.
		recipiantsdata = (Map<String, String>) getIntent().getExtras().getSerializable("recipiantdata");
		Log.d("LOG","recip " + recipiantsdata);
		if(recipiantsdata.size() > 0){
            profileemail.setText(recipiantsdata.get("email"));
			getRecipiantinfo();
		}

	}

	public void setdate(){
		String sentdate = recipiantsdata.get("date");

		// Converts the stored value from yyyy-MM-dd to dd.MM.yyyy; DateFormat.parse reads from the
		// start and ignores trailing text, so a value with a time after the date still parses.
		SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd");
		String strSendDate = null;
		try {
			
			Date date = inputformat.parse(sentdate);
			SimpleDateFormat outupformat = new SimpleDateFormat("dd.MM.yyyy");
			strSendDate = outupformat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// On a ParseException strSendDate stays null and the date label is cleared.
		if(strSendDate != null && strSendDate.length() > 0){
			profiledate.setText(getString(R.string.subscriberfrom)+" "+ strSendDate);
		}else{
			profiledate.setText("");
		}
	}
	
	public void getRecipiantinfo(){
		// Starts the profile fetch when online, otherwise only shows a toast; this is also the
		// refresh path after blacklist changes and in onActivityResult.
		if (ConnectionDetector.isConnectingToInternet()) {
					new GetEmailSentInfothread().execute();
	        }else{
				Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
			}
	}
	
	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
		profileemail.setGravity(Gravity.CENTER_HORIZONTAL);
		Log.d("LOG","jsonObject " + jsonObject);

		String error="";
		
		 // A reply without an error key makes get throw, which is caught and leaves error empty;
		 // any value present, even 0, counts as an error below.
		 try{
			 error =  jsonObject.get("error").toString();
		 } catch (JSONException e) {
		     e.printStackTrace();
		 }

        // Profile fetch: error 514 marks the subscriber as removed, other error codes change
        // nothing, and a non-empty reply without error is parsed.
        if(method.equals("getEmailSentInfo")){
            if(error.length() > 0){
                if(error.equals("514")){
                    isdeleting = true;
                    setsubsrisdeleting();
                }
            }else{
                if(jsonObject.length()>0){
                    parseresult(jsonObject);
                }
            }
        }else if (method.equals("delEmailFromAllABooks")){
            if(error.length() > 0){
                Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
            }else{
                isdeleting = true;
                String aid = recipiantsdata.get("aid");
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("recipiantchanged", "1");
                //если получателя удатяли он него конкретно
                if(aid != null && aid.length() > 0){
                    editor.putString("abchanged", "1");
                }
                // commit writes synchronously, so the flags are stored before the screen changes.
                editor.commit();
                setsubsrisdeleting();
            }
        }else if(method.equals("addBlackList")){
            if(error.length() > 0){
                Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
            }else{
                String aid = recipiantsdata.get("aid");
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("recipiantchanged", "1");
                if(aid != null && aid.length() > 0){
                    editor.putString("abchanged", "1");
                }
                editor.commit();
                getRecipiantinfo();
            }
        }




	}
	
	public void parseresult(JSONObject jsonObject) throws JSONException{
		// The list is emptied and the adapter told at once; getString, getJSONObject and get throw
		// JSONException when blacklist, statistics, add_date or adressbooks is missing, leaving
		// the later steps undone and the exception to the caller.
		adressbooks.clear();
		adapter.notifyDataSetChanged();
		blacklist = jsonObject.getString("blacklist");
		Map<String, String> statistic  = JsonHelper.toStringMap(jsonObject.getJSONObject("statistics"));
		
		if(statistic.size() > 0){
			setstatdata(statistic);
		}
		
		String add_date = jsonObject.getString("add_date");
		if(add_date != null && add_date.length() > 0){
			// The date is stored in recipiantsdata first because setdate reads it from there; this
			// also updates the map later sent to RecipiantActivityData.
			recipiantsdata.put("date", add_date);
			setdate();
		}
		
		JSONArray abooks = (JSONArray) jsonObject.get("adressbooks");
		Log.d("LOG","statistic " +  statistic);
		Log.d("LOG","abooks " +  abooks);
		
		// An empty array shows the placeholder row instead of book rows.
		if(abooks.length() > 0){
			parseaddressbookdata(abooks);
		}else{
			setemptyList();
		}
		
	}

	public void setstatdata(Map<String, String> statistic){
		// A missing key gives null, which TextView shows as empty text.
		sentvalue.setText(statistic.get("sent"));
		openvalue.setText(statistic.get("open"));
		linkvalue.setText(statistic.get("link"));
	}
	
	public void parseaddressbookdata(JSONArray abooks) throws JSONException{
		adressbooks.clear();
		for (int i = 0; i < abooks.length(); i++) {
			Map<String, String> ab;
			 ab  = new HashMap<String, String>();
	         JSONObject item = (JSONObject) abooks.get(i);
	         String name =  item.getString("abook_name");
	         String id =  item.getString("id");
	         ab.put("id", id);
	         ab.put("name", name);
		 	 // variables is turned into its JSON text so an empty array "[]" or null can be
		 	 // recognised before reading it as an object.
		 	 String v=  item.get("variables").toString();

			Log.d("LOG","V " + v);
	         if(v.equals("[]") || v == null || v.equals("null") ){
	        	 ab.put("variables", "");
	         }else{
		         // For variables {"a":"1","b":"2"} the loop builds a: <b>1</b>, b: <b>2</b>; the
		         // order follows HashMap key iteration, not the JSON order, and the bold markup
		         // stays in the string.
		         Map<String, String> variables = new HashMap<String, String>();
		         variables  = JsonHelper.toStringMap(item.getJSONObject("variables"));
		        
		         // An object with no keys leaves the row map without a variables entry.
		         if(variables.size() > 0){
		        	 String vstr = "";
		             Set<String> keys = variables.keySet() ;
		             String[] datakeys = keys.toArray(new String[keys.size()]);
		             // koma becomes ", " from the second entry on, so no separator precedes the
		             // first pair.
		             String koma = "";
		         	for(int position=0; position < variables.size(); position++){
		        		 if(position > 0)
		        			 koma = ", ";
	
		        		 final String key = datakeys[position];
		        		 String value = variables.get(key);
		        		 vstr+=koma+key+": "+"<b>"+value+"</b>";
	
		        	 }
		         ab.put("variables",vstr);
		        }
	         }
		 	 
	         adressbooks.add(ab);
          }

   	    // Books present go to setabtable; an empty result falls back to the placeholder row.
   	    if(adressbooks.size()> 0){
   	    	setabtable();
   	    }else{
   	    	setemptyList();
   	    }
		Log.d("LOG","addkressbook activity " +  adressbooks);
	}

	public void setabtable(){
        // A fresh adapter is bound over the same list, then the list view is resized to the summed
        // height of its rows.
        adapter = new FullRecipiantAdapter(this, adressbooks);
        listview.setAdapter(adapter);
        updateListViewHeight(listview);
        // Item clicks are attached here because setemptyList removes them.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Lollipop (Android 5.0) and above
                  // Same quarter-sum reveal center as the activity row; the book opens after the
                  // circle closes.
                  int cx = (view.getLeft() + view.getRight()) / 4;
                  int cy = (view.getTop() + view.getBottom()) / 4;
                  int initialRadius = view.getWidth();
                  Animator anim =
                      ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);

                  anim.addListener(new AnimatorListenerAdapter() {
                      @Override
                      public void onAnimationEnd(Animator animation) {
                          super.onAnimationEnd(animation);
                          showab(position,view);
                      }

                  });
                  anim.start();
               }else{
                   showab(position,view);
               }
            }
        });
	}
	
	@SuppressLint("NewApi")
	public void showab(int position,View v){
		
		// Position counts the header row, so position 3 maps to adressbooks index 2; position 0 is
		// the header and opens nothing.
		if(position > 0){
			position = position - 1;
		}else if(position == 0){
			return;
		}
		
		Map<String, String> ab = adressbooks.get(position);
		
		Log.d("LOG","ab " +  ab);
		if(ab.size()>0){
	     	// The row map is sent under HashMapadressbook, and the return is handled in
	     	// onActivityResult.
	     	Intent intent = new Intent(FullProfile.this, AddressBook.class);   
	    	Bundle bundle = new Bundle();
	    	bundle.putSerializable("HashMapadressbook", (Serializable) ab);
	    	intent.putExtras(bundle);
	      
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            // On API 21 and above the tapped row is a shared element named robot in the
	            // transition.
	            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(FullProfile.this,v, "robot");
	           	startActivityForResult(intent, VIEW_ADDRESBOOK,options.toBundle());
	        } else {
	   	    	startActivityForResult(intent, VIEW_ADDRESBOOK);
	        }
		}
	}

	public void setemptyList(){
		// The placeholder row uses a plain ArrayAdapter, and the book rows' item click listener is
		// removed, so a tap on it opens no book.
		String[] values = new String[] { getString(R.string.emptydata)};
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	       android.R.layout.simple_list_item_1, android.R.id.text1, values);
	    listview.setAdapter(adapter);
	    listview.setOnItemClickListener(null);
        // The height is recomputed for the single placeholder row.
        updateListViewHeight(listview);
	}
	
    public void showdelsubscrdialog(){

	      // Not cancelable, so only OK or Cancel closes it; OK starts removal from all books when
	      // online, and the dialog is dismissed in both cases.
	      AlertDialog ad = new AlertDialog.Builder(this).create();  
	      ad.setCancelable(false); 
	      ad.setTitle(getString(R.string.removesubscriber)+"?");
	      ad.setMessage(getString(R.string.realydelsubscriber));
	      ad.setButton("OK", new DialogInterface.OnClickListener() {  
	          @Override
	          public void onClick(DialogInterface dialog, int which) { 
	        	  if(ConnectionDetector.isConnectingToInternet()){
	        		  new delFromallAbthread().execute();
	        	  }else{
		 				Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
		 			}
	              dialog.dismiss();    
	        } });  
	      ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
	          @Override
	          public void onClick(DialogInterface dialog, int which) { 
	              dialog.dismiss();    
	        }});  
	        
	      ad.show();  
	      
	      
	}

    //set data if subscriber is deleting
    public void setsubsrisdeleting(){
        // INVISIBLE keeps the list's space in the layout, while the statistics block is removed
        // with GONE.
        listview.setVisibility(View.INVISIBLE);
        profiledate.setText(getString(R.string.recipiantremoved));
        // Clearing the toolbar menu removes the entry point to the popup, so no further delete or
        // blacklist action can be started from it.
        actionBar.getMenu().clear();
        statview.setVisibility(View.GONE);
    }


    
    public void addBlackList(){
		if(ConnectionDetector.isConnectingToInternet()){
			// Blocking runs in disablesubscriberthread; the reply returns through renderresultdata
			// under addBlackList.
			new disablesubscriberthread().execute();
     	}else{
			Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
		}
    }
    
  public void delfromBlackList(){
    	if(ConnectionDetector.isConnectingToInternet()){
    		// Unblocking runs in enablesubscriberthread, which also reports under addBlackList.
    		new enablesubscriberthread().execute();
     	}else{
			Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
		}
    }
  
  
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Request and result codes are ignored; only the preference flags decide what happens.
    	String serialized	=	mSettings.getString("abchanged", "");
        if(serialized != null && serialized.equals("1")){
            getRecipiantinfo();
            SharedPreferences.Editor editor = mSettings.edit();
            // abchanged is cleared after the fetch is started, so the next return does not fetch
            // again.
            editor.putString("abchanged", "");
            editor.commit();
        }

        String abchosedforsend = mSettings.getString("abchosedforsend", "");
        if(abchosedforsend != null){
            // When abchosedforsend is "1" this screen closes; the flag is not reset here.
            if(abchosedforsend.equals("1")){
                this.finish();
            }
        }
    }
  
    
    private class GetEmailSentInfothread extends
	AsyncTask<Void, Integer, Void> {
    	 
    	JSONObject rresult;
    	
     @Override
     protected void onPreExecute() {
         super.onPreExecute();
         // The spinner shows at the offset last set, 64 dp at first or 24 dp after an action task.
         swipeLayout.setRefreshing(true);
     }

     @Override
     protected Void doInBackground(Void... params) {
    		try {
    			// Any exception leaves rresult null, and onPostExecute then does nothing, with no
    			// toast.
    			rresult = Request.getEmailSentInfo(recipiantsdata.get("email"));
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
         swipeLayout.setRefreshing(false);
         try {
        	// Null or empty replies are skipped; JSONExceptions thrown while rendering are caught
        	// here.
        	if(rresult != null)
 	        	if(rresult.length() > 0)
 	        		renderresultdata(rresult,"getEmailSentInfo");
			
         } catch (JSONException e) {
				e.printStackTrace();
		}
     }

    }
  
  public class disablesubscriberthread extends
  AsyncTask<Void, Integer, Void> {

	JSONObject	delbooksresult;

	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is moved to 24 dp for the action, and the value stays for later fetches.
			swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
			swipeLayout.setRefreshing(true);
		}
	
		@Override
		protected Void doInBackground(Void... params) {
		 try {
				delbooksresult = Request
						.addBlackList(recipiantsdata.get("email"));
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
			try {
				swipeLayout.setRefreshing(false);
				// A null reply from a failed request and an empty reply both show the
				// no-connection toast.
				if (delbooksresult != null) {
	        	   		if(delbooksresult.length() > 0){
	        	   			renderresultdata(delbooksresult, "addBlackList");
                        }else{
                            Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
                        }
				   }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
  
  
  
  public class enablesubscriberthread extends
	AsyncTask<Void, Integer, Void> {

	JSONObject	delbooksresult;
	
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
			swipeLayout.setRefreshing(true);
		}
	
		@Override
		protected Void doInBackground(Void... params) {
		 try {
				// Calls delBlackList for the subscriber's email; exceptions leave the result null.
				delbooksresult = Request
						.delBlackList(recipiantsdata.get("email"));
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
			try {
				swipeLayout.setRefreshing(false);
				if (delbooksresult != null) {
	        	   		if(delbooksresult.length() > 0){
                        // The reply is routed with the addBlackList tag, so unblocking shares the
                        // flag and fetch handling of blocking.
                        renderresultdata(delbooksresult, "addBlackList");
                        }else{
                            Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
                        }
				   }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
  
  
  public class delFromallAbthread extends
  AsyncTask<Void, Integer, Void> {

	 JSONObject	delbooksresult;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
			swipeLayout.setRefreshing(true);
		}
	
		@Override
		protected Void doInBackground(Void... params) {
		 try {
				// Removes the email from every address book; exceptions leave the result null.
				delbooksresult = Request
						.delEmailFromAllABooks(recipiantsdata.get("email"));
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
			try {
				swipeLayout.setRefreshing(false);
 	        	if (delbooksresult != null) {
	        	   		if(delbooksresult.length() > 0){
                        // Routed to the removal branch of renderresultdata, which switches the
                        // screen to the removed state on success.
                        renderresultdata(delbooksresult, "delEmailFromAllABooks");
                        }else{
                            Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
                        }
				   }else{
                    Utils.showToast(getResources().getString(R.string.nointernetconnection), FullProfile.this);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateListViewHeight(ListView myListView) {
		// getAdapter returns the header-wrapping adapter when headers exist, so the header row is
		// measured and counted too.
		ListAdapter myListAdapter = myListView.getAdapter();
		// A list without an adapter keeps its current height.
		if (myListAdapter == null) {
			return;
		}
		else {
			int totalHeight = 0;
			int adapterCount = myListAdapter.getCount();
			for (int size = 0; size < adapterCount; size++) {
				// Each row is built without a recycled view and measured with unspecified size
				// limits.
				View listItem = myListAdapter.getView(size, null, myListView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			int aheight = getSupportActionBar().getHeight();
			
			ViewGroup.LayoutParams params = myListView.getLayoutParams();

			// Rows plus one divider between each pair: three rows of 48 px with a 2 px divider
			// give 144 + 2 × 2 = 148 px.
			params.height = totalHeight
					+ (myListView.getDividerHeight() * (adapterCount - 1));
			Log.d("LOG","aheight " + params.height);
			myListView.setLayoutParams(params);
		}
	}

}
