package com.brivotix.brivotix;

import Classes.GAutils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class About extends ActionBarActivity {
    public GAutils GAutils;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.helptitle));
        //Status bar color is available from API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }

        setversion();
        //Set Term and Policy links
        setLinks();
        
        GAutils = new GAutils(this);
        GAutils.setscreen("Экран О приложении");
    }
    
    public void setversion() {
        TextView version = (TextView) findViewById(R.id.version);
        String appversion = "";
		try {
			appversion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        version.setText(this.getString(R.string.app_name) + " " + appversion);
        
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        TextView copyright = (TextView) findViewById(R.id.textView4);
        copyright.setText("Copyright © " + year + " Mailservice Ltd.");
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow reports android.R.id.home and simply closes this screen; every other item
		// goes to the default handling.
		boolean b;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			finish();
			b = true;
			break;

		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
    
    public void setLinks(){
		// Both row listeners share this one ACTION_VIEW intent, and each click sets its own data
		// URI just before starting it.
		final Intent intent = new Intent(Intent.ACTION_VIEW);  
        // The language is read once, when the links are wired, not on each click. Only "en" drops
        // the language path segment; every other language gets "ru/".
        final String lang = Locale.getDefault().getLanguage();
        
        LinearLayout term = (LinearLayout) findViewById(R.id.termsrow);
        LinearLayout policy = (LinearLayout) findViewById(R.id.policyrow);
        term.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ln = "ru/";
				if(lang.equals("en"))
					ln ="";
				final String  url = "https://mailservice.example/"+ln+"nospam/"; 
				Uri uri = Uri.parse(url);
				
				intent.setData(uri);
				startActivity(intent);
			}
		});

        policy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                String ln = "ru/";
				if(lang.equals("en"))
						ln ="";
					final String  url = "https://mailservice.example/"+ln+"privacy/"; 
					Uri uri = Uri.parse(url);
					
					intent.setData(uri);
					startActivity(intent);
			}
		});

    }

}
