/*
 * Shows a template's preview image under its name and offers a button that opens SendCampaign with
 * the same template. onCreate sets up the views and a swipe layout that shows a spinner from the
 * start. It then reads the template map from the intent extras and passes its preview path and the
 * views to ImageManager.fetchPreviewImage. When the sending screen returns, the activity closes if
 * the shared "returntomain" setting is non-empty.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.ImageManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Template extends ActionBarActivity  {
	public static ConnectionDetector ConnectionDetector;
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	SharedPreferences mSettings; 
	public GAutils GAutils;
	protected static final int SHOW_SENDING = 100;
	ScrollView sc;
	ImageView timage;
	/**
	 * Holds the map from the intent extras; its "template_name" and "full_preview_path" are read,
	 * and the whole map is forwarded to SendCampaign.
	 */
	Map<String, String> template = new HashMap<String, String>();
	SwipeRefreshLayout swipeLayout;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
		}
		ConnectionDetector = new ConnectionDetector(getApplicationContext()); 
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	
				
		// Order matters: prepereData passes timage, sc and swipeLayout to fetchPreviewImage, so the
		// views and the swipe layout must be set up first.
		prepereinterface();
		prepereSwipeDown();
		prepereData();
		
		GAutils = new GAutils(this);	 
		GAutils.setscreen("Экран Просмотра шаблона");
	}
	/**
	 * The layout cannot be pulled, since it stays disabled, but setRefreshing(true) shows the
	 * spinner while the preview loads. The spinner sits 24dp down from the top.
	 */
	public void prepereSwipeDown(){
		 swipeLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_container);		
 		 swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
 		           android.R.color.holo_orange_light, android.R.color.holo_red_light);
 		 swipeLayout.setEnabled(false);
 		 swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
 		 swipeLayout.setRefreshing(true);
 		
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
	/**
	 * When the template map is null or empty, no title is set and no image is requested.
	 */
	public void prepereData(){
		Bundle bundle = getIntent().getExtras();
		template = (Map<String, String>) bundle.getSerializable("template");
		Log.d("LOG", "1template "+template);
		 
		if( template != null && template.size()>0){
			getSupportActionBar().setTitle(template.get("template_name"));
		    String imageurl = template.get("full_preview_path");
		    Log.d("LOG", "1imageurl "+imageurl);
			ImageManager.fetchPreviewImage(imageurl, timage, sc, swipeLayout);
		}
	}
	public void prepereinterface(){		
		timage = (ImageView)findViewById(R.id.timage);
		sc = (ScrollView)findViewById(R.id.scrollView1);		
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		    FrameLayout.LayoutParams.MATCH_PARENT,
		    FrameLayout.LayoutParams.WRAP_CONTENT);
		// The scroll view fills the width and takes the height of its content, the preview image.
		sc.setLayoutParams(params);
		
		
		
		FloatingActionButton sending = (FloatingActionButton)findViewById(R.id.allow_fab);
		sending.setIcon(R.drawable.ic_done_white_24dp);
		sending.setSize(0); 

		sending.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.d("LOG", "templatetemplate "+template);
				Intent intent = new Intent(Template.this, SendCampaign.class);
				Bundle extras = new Bundle();
				// Forwards the template map held when the button is pressed.
				extras.putSerializable("template", (Serializable) template);
				intent.putExtras(extras);
		        startActivityForResult(intent, SHOW_SENDING);
			}
		});
	}
	/**
	 * Reads the preference through MainActivity's static mSettings, not this activity's own. Any
	 * non-empty value closes the screen, whatever the request or result code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String returntomain = MainActivity.mSettings.getString("returntomain", "");
		if(returntomain != null && returntomain.length()>0){
			finish();
		}
	}

 
}
