/*
 * Shows one history entry: onCreate builds the WebView, then prepereData reads a String map passed
 * in the intent extras under "historyitem", puts its "subject" in the action bar and renders its
 * "body" as HTML. prepereinterface must run first, because prepereData uses the myWebView field
 * that it assigns. The action bar's home button closes the screen.
 */
package com.brivotix.brivotix;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CampaignWebReview extends ActionBarActivity {

	WebView myWebView;
	public Map<String,String> historyitem = new HashMap<String,String>();


    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_web_review);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Order matters here: prepereData dereferences myWebView, which is only assigned inside
        // prepereinterface.
        prepereinterface();
        try {
			prepereData();
		} catch (UnsupportedEncodingException e) {
			// A failure here is only logged; the page then stays blank and the title stays
			// unchanged.
			e.printStackTrace();
		}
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
    
    public void prepereData() throws UnsupportedEncodingException {
    	// The extras must hold a Serializable map under "historyitem". A null or empty map skips
    	// all rendering, which leaves the default title and an empty page.
    	historyitem = (Map<String,String>) getIntent().getExtras().getSerializable("historyitem");
    	Log.d("LOG", "historyitem "+ historyitem);
		if(historyitem!= null && historyitem.size()>0){
    		getSupportActionBar().setTitle(historyitem.get("subject"));
    		// The "body" entry is Base64 text. Its bytes are read as UTF-8 and passed to loadData
    		// Base64-encoded with a matching charset, so non-ASCII characters render correctly and a
    		// '%' or '#' in the HTML stays text.
    		byte[] data = Base64.decode(historyitem.get("body"), Base64.DEFAULT);
    		String decodedbody = new String(data, "UTF-8");
    		
    		// Overview mode together with a wide viewport zooms the page out, so HTML laid out for
    		// a wide screen fits the width of the view.
    		myWebView.getSettings().setLoadWithOverviewMode(true);
    		myWebView.getSettings().setUseWideViewPort(true);
    		myWebView.loadData(Base64.encodeToString(decodedbody.getBytes("UTF-8"), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    	}
    }
    
    public void prepereinterface(){
    	myWebView = (WebView) findViewById(R.id.webView);
		myWebView.setWebViewClient(new WebViewClient(){
			@Override
			
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
		    // Returning true cancels every navigation, so tapping a link in the body opens nothing
		    // and the loaded HTML stays on screen.
		    return true;
		}
		});
		// With both flags off, the WebView cannot take focus from the rest of the screen.
		myWebView.setFocusableInTouchMode(false);
		myWebView.setFocusable(false);
    }


}
