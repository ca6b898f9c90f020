/*
 * Collects recipients, either by ticking phone contacts or by typing entries. The chosen ones are
 * saved to the "SendpulsesettingsAB" preferences as a comma-joined "emails" string, with
 * "emails_type" set to "1" for contacts or "2" for typed input. Once the contacts permission is
 * available, prepereInterface and ToolBarInit build two tabs and open the one matching the stored
 * type, restoring its earlier selection. tabposition tracks the visible tab and decides which list
 * SetCountofrecipiant counts, which list donebuttonclic saves, and where the empty placeholder
 * goes. oninputemail and clearEmail are the edit callbacks for the typed list.
 */
package com.brivotix.brivotix;

import Classes.Utils;

import Models.RecipiantInputAdapter;
import Models.RecipiantsAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This screen contains 2 tabs
 * 1. From phone
 * 2. Manual input
 */
public class ChoseSubscribersDialog extends Activity {

	ListView clistview;
	ListView inputlistview;
	/**
	 * One String map per phone contact, holding a "phone" value and a "checked" flag that taps
	 * switch between "0" and "1".
	 */
	ArrayList<Map<String, String>> contactsdata = new ArrayList<Map<String, String>>();
	/**
	 * Phones ticked on the contacts tab; its size is the count shown while tab 0 is visible.
	 */
	ArrayList<String> contackchosedPhones;
	TextView dialogtitle;
	public int tabposition;
	 SharedPreferences mSettings;
	 SharedPreferences mSettingsmain;
	 /**
	  * Typed entries. Index 0 is an extra first slot, so the count shown is the size minus one.
	  */
	 ArrayList<String> inputPhones;
	private RecipiantsAdapter cAdapter;
	private RecipiantInputAdapter iAdapter;
	 protected static final int ADD_SUBSCRIBERS = 100;
	 /**
	  * Request code that onRequestPermissionsResult matches against.
	  */
	 private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	
	 public static final String APP_PREFERENCES = "SendpulsesettingsAB";
	 public static final String APP_PREFERENCES2 = "Sendpulsesettings";
	 @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chose_subscribers_dialog);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		 mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		 mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
		 contackchosedPhones = new ArrayList<String>();
		 contactsdata = new ArrayList<Map<String, String>>();
		 inputPhones = new ArrayList<String>();

		 
		 // On Android 6.0 and later, the views and tabs are built only once READ_CONTACTS is
		 // granted: right here if it is already held, otherwise in onRequestPermissionsResult.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//request permissions for readin contacts
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
	                != PackageManager.PERMISSION_GRANTED) {
		
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
			                PERMISSIONS_REQUEST_READ_CONTACTS);
			}
			else{
				prepereInterface();
				ToolBarInit();
			}
		 }else{
			 prepereInterface();
			 ToolBarInit();
		 }
		 
	}
	
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSIONS_REQUEST_READ_CONTACTS: {
	        	
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {	
	            	prepereInterface();
	    			ToolBarInit();
	            } else {
	            	
	            	// If the permission is denied, the views and tabs are never set up; only the
	            	// alert is shown.
	            	String error = getString(R.string.dontallowpermissionsforcontacts);
					Utils.showAlert(ChoseSubscribersDialog.this,"", error);

	            }
	            return;
	        }
	    }
	}
	
	public void prepereInterface(){
		 dialogtitle = (TextView) findViewById(R.id.dialogtitle);
		 clistview = (ListView) findViewById(R.id.contactslistview);
		 inputlistview = (ListView) findViewById(R.id.inputlistview);
		 // The adapter wraps inputPhones directly, so later edits to that list appear after
		 // notifyDataSetChanged.
		 iAdapter = new RecipiantInputAdapter(ChoseSubscribersDialog.this, inputPhones);
		 inputlistview.setAdapter(iAdapter);
	}
	
	public void renderContactList(){
    	cAdapter = new RecipiantsAdapter(ChoseSubscribersDialog.this, contactsdata);
    	clistview.setAdapter(cAdapter);
		clistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
              	onContactCheked(position);     
	        }
	    });
	}
	
	
	public void ToolBarInit(){
		
		TabHost tabs=(TabHost)findViewById(android.R.id.tabhost);
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("0");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getString(R.string.fromphone));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("1");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getString(R.string.vvod));
		tabs.addTab(spec);
			
		// No stored type, or "1", opens the contacts tab, and "2" opens the input tab. Any other
		// value loads neither list, and tabposition keeps its default of 0. The listener is
		// attached only after this, so setCurrentTab fires no tab-change callback, and the list is
		// loaded directly instead.
		String etype = mSettings.getString("emails_type", "");
		if(etype.equals("1") || etype.length()==0){
			tabs.setCurrentTab(0);
			getContactlist();
			tabposition = 0;
		}else if(etype.equals("2")){
			tabs.setCurrentTab(1);
			getInputList();
			tabposition = 1;
		}
		
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			   public void onTabChanged(String tabId) {
				   // The tab tags are "0" and "1", so the tag parses straight to the index kept in
				   // tabposition.
				   tabposition = Integer.parseInt(tabId);
				    switch (Integer.parseInt(tabId)) {
				        case 0: {	
				        	
							// Contacts already read are reused with their ticks intact. A fresh
							// read happens only while the list is empty.
							if(contactsdata != null && contactsdata.size() != 0){
								renderContactList();
							}else{
				        		getContactlist();
							}

	
				        }
				        	break;  
				        case 1: {
				       	 // The input list is built only once; later visits keep the typed entries.
				       	 if(inputPhones.size()==0){
				       		getInputList();
				       	 }
				        }
				        break;	
				    }
				    // The title counts the recipients of the tab now shown.
				    SetCountofrecipiant();
				} 
			});

	}
	
	public void getInputList(){

		 // The empty first slot is added before the stored entries. For example, a stored "a,b"
		 // gives ["", "a", "b"] and a count of 2.
		 if(inputPhones.size()==0){
			 inputPhones.add("");
		 }
		 String etype = mSettings.getString("emails_type", null);
		 String serialized = mSettings.getString("emails", null);	
		// Stored entries are restored only when they were saved from the input tab.
		if(serialized!=null && etype.equals("2")){
			List<String> clist = Arrays.asList(TextUtils.split(serialized, ","));
			Log.d("LOG", "clist "+clist);
			if(clist.size()>0){
				for(int i =0;i< clist.size();i++){
					inputPhones.add(clist.get(i));
				}	
			}
			SetCountofrecipiant();
		}
	
		Log.d("LOG", "inputPhones::  "+ inputPhones);
		 iAdapter = new RecipiantInputAdapter(ChoseSubscribersDialog.this, inputPhones);
		 inputlistview.setAdapter(iAdapter);
	}
	
	public void getContactlist(){
		clistview.setVisibility(View.VISIBLE);		
		// Contacts are read once per screen; later calls reuse the same list.
		if(contactsdata == null || (contactsdata!=null && contactsdata.size() ==0) ){
			contactsdata = Utils.getPhoneContacts(getContentResolver());
		}
				 
		if(contactsdata!= null && contactsdata.size()>0){
			 	String serialized = mSettings.getString("emails",null);	
			 	String etype = mSettings.getString("emails_type",null);	
			 	// Stored ticks are applied only to a contacts-tab selection. Each contact whose
			 	// "phone" is in the saved list gets "checked" set to "1", and its phone is added
			 	// to contackchosedPhones.
			 	if(serialized!=null && etype.equals("1")){
					List<String> clist = Arrays.asList(TextUtils.split(serialized, ","));
					Log.d("LOG", "clist "+clist);
					if(clist.size()>0){
						// The list is rebuilt from scratch, so repeated calls do not double the
						// selection.
						contackchosedPhones = new ArrayList<String>();
					 	 for(int i =0;i< contactsdata.size();i++){
					 		 
					 		Map<String,String> contact = new HashMap<String,String>();
							 
					 		contact = (Map<String, String>) contactsdata.get(i);
					 		
					 		String email = contact.get("phone");
					 		 
							 if(clist.contains(email)){
								contact.put("checked", "1");
								contackchosedPhones.add(email);
							 }
					 		 
					 	 }
					 	SetCountofrecipiant();
					 	Log.d("LOG", "contactsdata "+contactsdata);
					}
			 	}
			 	 renderContactList();		 
		}else{
                 // With no contacts, the placeholder row is shown in the list of the current tab.
                 setemptyRecipiantstoList();
		}

     
	}
	
	public void onContactCheked(int pos){
		if(contactsdata.size()!= 0){
			Map<String, String> contact = new HashMap<String, String>();
	    	contact = (Map<String, String>) contactsdata.get(pos);
	    	
			if(contact.size()!=0){
				// Any "checked" value other than "0" counts as ticked and becomes "0".
				if(contact.get("checked").equals("0")){
					contact.put("checked", "1");
				}else{
					contact.put("checked", "0");
				}
				
				cAdapter.notifyDataSetChanged();	
				
				// The phone list follows the tick: a phone already present is removed in every
				// copy, and an absent one is added.
				if(contackchosedPhones.contains(contact.get("phone"))){
					for(int i = 0;i<contackchosedPhones.size();i++){
						if(contackchosedPhones.get(i).equals(contact.get("phone"))){
							// Stepping back lets the entry that moves into i be compared too, so every copy goes.
							contackchosedPhones.remove(i--);
						}
					}
				}else{
					contackchosedPhones.add(contact.get("phone"));
				}
				
				SetCountofrecipiant();
			}
		}
	}
	
	public void SetCountofrecipiant(){
		if(tabposition==0){

			if(contackchosedPhones.size()>0){
				dialogtitle.setText(getString(R.string.add)+" ("+contackchosedPhones.size()+")");	
			}else{
				dialogtitle.setText(getString(R.string.add));
			}
		}else{
			// For example, ["", "a"] has size 2 and shows a count of 1, while the single empty
			// slot alone shows no count.
			if(inputPhones.size()-1>0){
				int count = inputPhones.size()-1;
				dialogtitle.setText(getString(R.string.add)+" ("+count+")");	
			}else{
				dialogtitle.setText(getString(R.string.add));
			}
		}
	}
	
	public void closewindow(View v){
		finish();
	}
	
	public void donebuttonclic(View v){
		Log.d("LOG", "inputPhones::: "+inputPhones);
		
    	if(tabposition==0){ 
    		// With every contact unticked, a selection stored from this tab is replaced too.
    		if(contackchosedPhones.size()>0 || mSettings.getString("emails_type", "").equals("1")){
        		 // Phones are joined with commas, so ["1", "2"] becomes "1,2", the same format
        		 // getContactlist splits back apart. An empty list stores an empty string.
        		 String emails = TextUtils.join(",", contackchosedPhones);
    		 	 SharedPreferences.Editor editor = mSettings.edit();
    		 	 editor.putString("emails_type", "1");
    		 	 editor.putString("emails", emails);
    		 	 editor.commit();
       		}
    	}else{
    		if(inputPhones.size()>0){
    			Log.d("LOG", "DEBUG inputPhones::  "+inputPhones);
    			// The list returned by Utils.removeemptyimtes is what gets joined and saved as the
    			// type "2" selection.
    			ArrayList<String> idata =  Utils.removeemptyimtes(inputPhones);
    			Log.d("LOG", "idata::  "+idata);
    			String emails = TextUtils.join(",", idata);
	    		SharedPreferences.Editor editor = mSettings.edit();
			 	 editor.putString("emails_type", "2");
			 	 editor.putString("emails", emails);
			 	 editor.commit();
    		}
    	
    	}
		// The dialog closes whether or not anything was saved.
		finish();
		
	}
	
	
	public void setemptyRecipiantstoList(){
		String[] values = new String[] { getString(R.string.noaddedrecipiants)};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.empty_list_item, values);
		// The placeholder goes into the list of the current tab.
		if(tabposition==0){ 
			clistview.setAdapter(adapter);
    	}else{
    		inputlistview.setAdapter(adapter);
    	}
	}
	
	//string update callback
	public void oninputemail(String value, int pos){
		
		// A pos above 0 overwrites that entry in place, while pos 0 appends the value as a new
		// entry and leaves slot 0 as it was. For example, ["", "a"] with ("b", 0) becomes ["",
		// "a", "b"], and with ("c", 1) becomes ["", "c"].
		if(pos > 0){
			inputPhones.remove(pos);
			inputPhones.add(pos, value);
		}else{
			inputPhones.add(value);
		}
	
		iAdapter.notifyDataSetChanged();
		Log.d("LOG", "inputPhones "+inputPhones);
		SetCountofrecipiant();
	}
	
	//string remove callback
	public void clearEmail(int pos){
		
		// pos must be a valid index into inputPhones. The title count is recomputed after the
		// removal.
		inputPhones.remove(pos);
		iAdapter.notifyDataSetChanged();
		Log.d("LOG", "inputPhones "+inputPhones);
		SetCountofrecipiant();

	}

}
