/*
 * Shows one recipient's variables as editable rows and sends any changed values to the server. The
 * recipient data, variable values and variable types arrive as serializable maps in the intent
 * extras. Values and types are kept in TreeMaps, so rows follow sorted key order. Done compares
 * the on-screen rows with the stored values; if one differs and no save is running, Editvarsthread
 * sends each change, and renderresultdata then shows an error alert or records "recipiantchanged"
 * in the preferences. If a row still differs after a successful save, the recipient is fetched
 * again and parseresult rebuilds the maps and the adapter.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.EditVariablesAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class VariablesEditor extends ActionBarActivity
{
	SwipeRefreshLayout swipeLayout;
	EditVariablesAdapter vadapter;
	ListView vlist;
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	SharedPreferences mSettings;
	public static ConnectionDetector ConnectionDetector;
	/**
	 * Recipient fields taken from the intent; the code reads only its "email" and "aid" keys.
	 */
	Map<String, String> recipiantsdata = new HashMap<String, String>();
	/**
	 * Last known value per variable name. It is sorted so that row positions match the key order
	 * used when reading the list.
	 */
	Map<String, String> variables  = new TreeMap<String, String>();
	/**
	 * Variable types by name. Its sorted keys give the row order that checkifchengeddata and
	 * Editvarsthread walk.
	 */
	Map<String, String> variablestype = new TreeMap<String, String>();
	
	
	    @SuppressLint("NewApi")
	@Override
		    protected void onCreate(Bundle savedInstanceState) 
	    {
	    	    super.onCreate(savedInstanceState);
	    	    setContentView(R.layout.activity_variables_editor);
	    	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	    {	
		    	    	getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
	    	    }
	    	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    	getSupportActionBar().setHomeButtonEnabled(true);
		    	ConnectionDetector = new ConnectionDetector(getApplicationContext());
		    	mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    	    // Must run after prepereinterface, because prepereData sets an adapter on vlist.
	    	    prepereinterface();
	    	    prepereData();
		    	getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
	    }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) 
	    {
	        // Inflate the menu; this adds items to the action bar if it is present.
	    	MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.done, menu);
	        return true;
	    }
	   
	    /**
	     * The swipe layout serves only as a busy indicator. Pulling is disabled, and the save and
	     * reload tasks toggle setRefreshing. The spinner rests 64 dp from the top, converted to
	     * pixels for the screen, for example 128 px at density 2.
	     */
	    public void prepereSwipeDown()
	    {
	    		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		        swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
			swipeLayout.setEnabled(false);
	    }
	    
	    public void prepereData()
	    {
	    		Bundle bundle = getIntent().getExtras();
			// These casts are unchecked, so the extras must hold Map<String, String> values under
			// these keys.
			recipiantsdata = (Map<String, String>) bundle.getSerializable("recipiant");
			Map<String, String> mapv = (Map<String, String>) bundle.getSerializable("variables");
	    		variables = new TreeMap<String, String>(mapv);
	    		Map<String, String> map = (Map<String, String>) bundle.getSerializable("variablestype");
	    		variablestype = new TreeMap<String, String>(map);
	    		Log.d("LOG", "recipiantsdata "+recipiantsdata);
	    		Log.d("LOG", "variables "+variables);
	    		Log.d("LOG", "variablestype "+variablestype);
	    		// Without recipient data or variables, no adapter is set and the list stays empty.
	    		if(recipiantsdata.size() > 0 && variables.size() > 0)
	    		{
	    			getSupportActionBar().setTitle(recipiantsdata.get("email"));
	    			vadapter = new EditVariablesAdapter(this,  variables, variablestype);
	    			vlist.setAdapter(vadapter);
	    			vlist.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
	    		}
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	    	    boolean rsrl = false;
	    	    switch(item.getItemId())
	    	    {
		    	    // Home leaves without sending any edits.
		    	    case android.R.id.home:
		    	    		rsrl = true;
		    	    		finish();
		    	    		break;
		    	    // Done may start a save; the value returned comes from the superclass.
		    	    case R.id.donebtn:
		    	    	doneaction();
		    	    	rsrl = super.onOptionsItemSelected(item);
		    	    	break;
		    	    default:
		    	    	rsrl = super.onOptionsItemSelected(item);
		    	        break;
	    	    }
	    return rsrl;
	    }
	    
	    public void doneaction()
	    {
	    		// isrunning blocks a second save while one is in flight, and nothing is sent when
	    		// no row has changed.
	    		if(checkifchengeddata() && !isrunning)
	    		{
	    			startEditVariables();
	    		}
	    }
	    
	    // Compares each row's edited value with the stored one; true as soon as one differs.
	    // Only rows on screen have a view; a row off screen shows its stored value when it is
	    // drawn again, so it holds no edit.
	    public boolean checkifchengeddata()
	    {
	    		boolean rslt = true;
	    		Set<String> keys = variablestype.keySet();
		        String dataset[] = keys.toArray(new String[keys.size()]);
		        for(int i = 0; i < variablestype.size(); i++)
		        {
				String key = dataset[i];
		    		// Converts a list position to a child index: with first visible position 3,
		    		// row 5 is child 2. getChildAt returns null for indices outside the visible
		    		// children.
		    		LinearLayout vnamevalcont = (LinearLayout) vlist.getChildAt(i - vlist.getFirstVisiblePosition());
		    		if(vnamevalcont == null) continue;
		    		// Child 1 of each row is the value field.
		    		EditText edittext = (EditText) vnamevalcont.getChildAt(1);
		    		String newvalue = edittext.getText().toString();
		    		String oldvalue = variables.get(key);
		    		// A change is either a non-empty value for a variable with no stored value, or
		    		// any different value for one that has a stored value. Clearing "Anna" to ""
		    		// counts as a change; leaving a null value empty does not.
		    		if((newvalue != null && newvalue.length() > 0 && oldvalue == null) || (newvalue != null && oldvalue!= null && !oldvalue.equals(newvalue)))
		    		{
		    			rslt = true;
		    			return rslt;
		    		}
		        }
	    		rslt = false;
	    		return rslt;
	    }
	    
	    public void prepereinterface()
	    {
	    		prepereSwipeDown();
	    		vlist = (ListView) findViewById(R.id.listView);
	    		// Lets the EditTexts inside the rows take focus within the list.
	    		vlist.setItemsCanFocus(true);
	    }
	    
	    public void startEditVariables()
	    {
		    	// Without a connection only a toast is shown, and the edits stay on screen.
		    	if(ConnectionDetector.isConnectingToInternet())
		    	{
		    		new Editvarsthread().execute();
		    	}
		    	else
		  		{
			    		Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
		  		}
	    }
	    /**
	     * Set in onPreExecute and cleared in onPostExecute, both on the UI thread.
	     */
	    public boolean isrunning = false;
	    private class Editvarsthread extends AsyncTask<Void, Integer, Void> 
  	    {
			JSONObject rresult;
		    @Override  
		    protected void onPreExecute() 
		    {   
		    		super.onPreExecute();   
		    		swipeLayout.setRefreshing(true);
		    		isrunning = true;
		    }  
		    
		    @Override  
		    protected Void doInBackground(Void... params) 
			{
		    		try 
		    		{
		    			Set<String> keys = variablestype.keySet();
				        String dataset[] = keys.toArray(new String[keys.size()]);
				        for(int i = 0; i < variablestype.size(); i++)
				        {
				        		String key = dataset[i];
				        		// Row i's view, if it is on screen, as in checkifchengeddata.
				        		LinearLayout vnamevalcont = (LinearLayout) vlist.getChildAt(i - vlist.getFirstVisiblePosition());
				        		if(vnamevalcont == null) continue;
				        		EditText edittext = (EditText) vnamevalcont.getChildAt(1);
					    		String newvalue = edittext.getText().toString();
					    		String oldvalue = variables.get(key);
					    		if((newvalue != null && newvalue.length() > 0 && oldvalue == null) || (newvalue != null && oldvalue!= null && !oldvalue.equals(newvalue)))
					    		{
					    			Log.d("LOG", "key "+key+" old "+oldvalue+" new "+newvalue);
					    			// The first error response is kept, so a later success does not
					    			// hide it. An exception ends the loop, and later keys are not
					    			// sent.
					    			JSONObject reply = Request.editVariableValue(recipiantsdata.get("aid"), recipiantsdata.get("email"), key, newvalue);
					    			if(rresult == null || !rresult.has("error")) rresult = reply;
					    			// The stored value is updated whatever the reply says, so a
					    			// later Done does not resend this row unless it is edited
					    			// again.
					    			variables.put(key, newvalue);
					    		}
							}
					} 
		    		catch (ClientProtocolException e) 
					{
						 e.printStackTrace();
						 // null marks the whole save as failed for onPostExecute, even when
						 // earlier keys were already sent.
						 rresult = null;
					} 
		    		catch (JSONException e) 
					{
						e.printStackTrace();
						rresult = null;
					} 
		    		catch (IOException e) 
					{
						e.printStackTrace();
						rresult = null;
					}
				return null;
			}
		    
		    @Override  
		    protected void onProgressUpdate(Integer... progress) 
		    {   
		    		super.onProgressUpdate(progress);
		    }  

		    @Override  
		    protected void onPostExecute(Void result) 
		    {  
		    		super.onPostExecute(result);
		    		swipeLayout.setRefreshing(false);
		    		isrunning = false;
		    		try
		    		{
			    		// doneaction starts this only with a changed row, so rresult is null when a
			    		// request threw. The save is then reported as failed, and the values not
			    		// yet sent stay on screen for another Done.
			    		if(rresult != null)
			    		{
			    			// An empty reply object is ignored.
			    			if(rresult.length() > 0)
			    			{
			    				renderresultdata(rresult, "editVariableValue");
			    			}
		    			}
			    		else
			    		{
			    			Utils.showToast(getResources().getString(R.string.nointernetconnection), VariablesEditor.this);
			    		}
		    		} 
		    		catch (JSONException e) 
		    		{
					e.printStackTrace();
				}
		    }  
	    }
	    
	    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException
	    {
	    		Log.d("LOG", "jsonObject "+jsonObject);
	    		// Stays empty when the reply has no "error" key, because get throws and the
	    		// exception is caught here.
	    		String error = "";
	    		try 
	    		{
	    			error = jsonObject.get("error").toString();
	    		} 
	    		catch (JSONException e) 
	    		{
				e.printStackTrace();
			}
	    		if(method.equals("getEmailInfoFromABook"))
	    		{
	    			// An error or an empty reply leaves the current rows unchanged.
	    			if(error.length() > 0 || jsonObject.length() <= 0)
		    		{
	    				
		    		}
	    			else
	    			{
	    				parseresult(jsonObject);
	    			}
	    		}
	    		else if(method.equals("editVariableValue"))
	    		{
	    			// Only the three listed codes raise an alert; any other error is only logged.
	    			if(error.length() > 0)
		    		{
		    			Log.d("LOG", "error: "+error);
		    			if(error.equals("530"))
		    			{
		    				Utils.showAlert(VariablesEditor.this, "", getString(R.string.varsediterr1));
		    			}
		    			else if(error.equals("531"))
		    			{
		    				Utils.showAlert(VariablesEditor.this, "", getString(R.string.varsediterr2));
		    			}
		    			else if(error.equals("532"))
		    			{
		    				Utils.showAlert(VariablesEditor.this, "", getString(R.string.varsediterr3));
		    			}
		    		}
		    		else
		    		{
		    			// Records in the shared preferences that this recipient was changed;
		    			// commit writes it before the check below.
		    			SharedPreferences.Editor editor = mSettings.edit();
				    	editor.putString("recipiantchanged", "1");
				    	editor.commit();
				    	// Reloads from the server only when a visible row still differs from the
				    	// stored values.
				    	if(checkifchengeddata())
				    	{
				    		getEmailInfoFromABook();
				    	}
		    		}
	    		}
	    }
	    
	    public void getEmailInfoFromABook()
	    {
	    		if(ConnectionDetector.isConnectingToInternet())
	    		{
	    			new GetEmailInfoFromABookthread().execute();
	    		}
	    		else
	    		{
		    		Utils.showToast(getResources().getString(R.string.nointernetconnection), this);
	    		}
	    }
	    
	    private class GetEmailInfoFromABookthread extends AsyncTask<Void, Integer, Void> 
    	    {
    			JSONObject rresult;
    		    @Override  
    		    protected void onPreExecute() 
    		    {  
    		    		super.onPreExecute();   
    		    		swipeLayout.setRefreshing(true);
    		    }  
    		    
    		    @Override  
    		    protected Void doInBackground(Void... params) 
    			{
    		    		try 
    		    		{
    		    			// Exceptions are only printed and leave rresult null, and
    		    			// onPostExecute then does nothing.
    		    			rresult = Request.getEmailInfoFromABook(recipiantsdata.get("email"), recipiantsdata.get("aid"));
    					} 
    		    		catch (ClientProtocolException e) 
    					{
    						 e.printStackTrace();
    					} 
    		    		catch (JSONException e) 
    					{
    						e.printStackTrace();
    					} 
    		    		catch (IOException e) 
    					{
    						e.printStackTrace();
    					}
    				return null;
    			}
    		    
    		    @Override  
    		    protected void onProgressUpdate(Integer... progress) 
    		    {   
    		    		super.onProgressUpdate(progress);
    		    }  

    		    @Override  
    		    protected void onPostExecute(Void result) 
    		    {  
    		    		super.onPostExecute(result);
    		    		// Unlike Editvarsthread, this task never touches isrunning.
    		    		swipeLayout.setRefreshing(false);
    		    		try
    		    		{
    			    		if(rresult != null)
    			    		{
    			    			if(rresult.length() > 0)
    			    			{
    			    				renderresultdata(rresult, "getEmailInfoFromABook");
    			    			}
    		    			}
    		    		} 
    		    		catch (JSONException e) 
    		    		{
    					e.printStackTrace();
    				}
    		    }  
    	    }
	    
	    public void parseresult(JSONObject jsonObject) throws JSONException
	    {
	    		// The old maps are emptied and then replaced by new TreeMaps built from the
	    		// reply's "variables_type" and "variables" objects. Both keys must be present, or
	    		// getJSONObject throws to the caller.
	    		variables.clear();
	    		variablestype.clear();
	    		Map<String, String> map = JsonHelper.toStringMap(jsonObject.getJSONObject("variables_type"));
	    		variablestype = new TreeMap<String, String>(map);
	    		Map<String, String> mapv = JsonHelper.toStringMap(jsonObject.getJSONObject("variables"));
	    		variables = new TreeMap<String, String>(mapv);
	    		Log.d("LOG", "recipiantsdata "+recipiantsdata);
	    		Log.d("LOG", "variables "+variables);
	    	
	    		// A reply with no variables sets no new adapter.
	    		if(variables != null)
	    		{
	    			if(variables.size() > 0)
	    			{
	    				vadapter = new EditVariablesAdapter(this,  variables, variablestype);
	    				vlist.setAdapter(vadapter);
	    			}
	    		}
	    }
}
