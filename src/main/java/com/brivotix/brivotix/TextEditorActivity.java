/*
 * Lets the user edit a message text kept in the shared preferences under "smstext" and insert
 * placeholder variables into it. onCreate builds the editor through prepereInterface, opens a
 * contextual action mode whose Done item saves the trimmed text and finishes, and then loads any
 * saved text. Ending the action mode finishes the activity unless the editor's context menu has
 * cleared isclose. Text changes restart the mode whenever amode is null. The variables button
 * opens a list dialog built from the comma-separated "choosedabvariables" preference, and picking
 * an entry appends that name in double braces.
 */
package com.brivotix.brivotix;

import Classes.ConnectionDetector;
import Classes.EditTextMonitor;
import Classes.GAutils;
import Classes.Utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TextEditorActivity extends ActionBarActivity
{
	EditTextMonitor editor;
	/**
	 * Variable names parsed in prepereInterface; they stay null when the "choosedabvariables"
	 * preference is empty, and the button is then hidden.
	 */
	CharSequence[] variables;
	LinearLayout my_toolbar;
	ImageView varsbtn;
	/**
	 * Decides whether ending the action mode also finishes the activity. It is reset to true each
	 * time the mode is prepared or restarted, and cleared when the editor builds a context menu.
	 */
	public boolean isclose = true;
	SharedPreferences mSettings;
	public static final String APP_PREFERENCES = "Sendpulsesettings";
	static ConnectionDetector cd;
	public GAutils GAutils;
	
	    @SuppressLint("NewApi")
	@Override
		    protected void onCreate(Bundle savedInstanceState) 
	    {
	    	    super.onCreate(savedInstanceState);
	    	    // The window feature has to be requested before setContentView, and the spinner it
	    	    // adds is hidden straight away.
	    	    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    	    setContentView(R.layout.activity_text_editor);
	    	    setSupportProgressBarIndeterminateVisibility(false);
	    	    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    	    cd = new ConnectionDetector(getApplicationContext());
	    	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	    	{	
	    	    	getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
    	    	}
	    	    // Must run before the saved text is loaded below, because it assigns editor.
	    	    prepereInterface();
	    	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    	getSupportActionBar().setHomeButtonEnabled(true);
		    	getSupportActionBar().setTitle(getString(R.string.mailsubject));
		    	getSupportActionBar().setDisplayShowTitleEnabled(true);
		    	getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
		    	startSupportActionMode(mCallback);
		    	String textsms = mSettings.getString("smstext", "");
		    	
			    // Setting the saved text fires the editor's text watcher, which starts the action
			    // mode only if amode is still null.
			    if(textsms.length() > 0)
			    {
			    	editor.setText(textsms);
			    }
			    GAutils = new GAutils(this);
			    GAutils.setscreen("Экран ввод темы рассылки");
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	    	    boolean rsrl = false;
	    	    switch(item.getItemId())
	    	    {
	    	    // Up hides the keyboard and finishes without writing "smstext", so the edits are
	    	    // dropped.
	    	    case android.R.id.home:
	    	    	rsrl = true;
	        	    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	  	   imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	        	    finish();
	        	    break;
	    	    default:
	    	    	rsrl = super.onOptionsItemSelected(item);
	    	        break;
	    	    }
	    return rsrl;
	    }
	
	    private ActionMode.Callback mCallback = new ActionMode.Callback() 
	    {
	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	        {
	        		// Runs after onCreateActionMode and on every invalidation. It records the mode
	        		// in amode so that startAmode and the text watcher do not start a second one;
	        		// returning false means the menu was not changed.
	        		mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+getResources().getString(R.string.mailsubject)+"</font>"));
	        	    amode = mode;
	        	    isclose = true;
	            return false;
	        }

	        public void onDestroyActionMode(ActionMode mode) 
	        {
	        		// When the user closes the mode with its own button, the activity finishes
	        		// without saving. When the context menu has cleared isclose, only amode is
	        		// cleared, so the next text change opens the mode again.
	        		if(amode!=null && isclose)
	        		{
	        			finish();
	        		}
	        		amode = null;
	        }

	        public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	        {
	            MenuInflater inflater = mode.getMenuInflater();
	            inflater.inflate(R.menu.done, menu);
	            return true;
	        }

	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	        {
	        	boolean rslt = false;
	        	if(item.getItemId() == R.id.donebtn)
	        	{
	        		 // commit writes synchronously, so the text is stored before finish runs.
	        		 SharedPreferences.Editor meditor = mSettings.edit();
	        		meditor.putString("smstext", editor.getText().toString().trim());
			        meditor.commit();
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	  	   imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	        	    finish();
	        	}
	        	   return rslt;
	        }
	    };
	    public ActionMode amode;
	    
	    /**
	     * Reopens the mode, but does nothing while one is recorded in amode.
	     */
	    public void startAmode()
	    {
	    		isclose = true;
	    		if(amode == null)
    	    		{
    	    			startSupportActionMode(mCallback);
    	    		}
	    }
	
	    /**
	     * Shows a drop-down anchored at the view with the given id; its discard item hides the
	     * keyboard and finishes without saving.
	     */
	    public void showPopup(int id) 
	    {
	        View v = findViewById(id);
	        PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), v);
	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	            	String currentpage = mSettings.getString("curr_page", "");
		        	switch(item.getItemId())
		        	{
			        	case R.id.discard:
			        		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		       	  	    	imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
			        		finish();
		        	        break;
		        	}
	                return true;
	            }
	        });
	        MenuInflater inflater = popupMenu.getMenuInflater();
	        inflater.inflate(R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
	        popupMenu.show();
	    } 
     
	    /**
	     * Finds the views, shows the keyboard for the editor, wires the text watcher and
	     * context-menu listener that drive the action mode, and parses the variable list.
	     */
	    public void prepereInterface()
	    {
	    		editor = (EditTextMonitor) findViewById(R.id.texteditor);
	    		editor.requestFocus();
	    	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	   // Below Honeycomb the keyboard is forced open with toggleSoftInput; later versions
	    	   // request it for the focused editor.
	    	   if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	    	   {
	    		   imm.toggleSoftInput(InputMethod.SHOW_FORCED, 1);
	    	   }
	    	   else
	    	   {
	    		   imm.showSoftInput(editor, 1);
	    	   }
	    	   editor.addTextChangedListener(new TextWatcher()
	    	   {
	    		    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	    		    public void onTextChanged(CharSequence s, int start, int before, int count){}
	    		    // Any edit reopens the action mode once it has ended, so Done stays reachable.
	    		    public void afterTextChanged(Editable arg0) 
	    		    {
	    		    	if(amode==null) 
	    		        {
	    		        		isclose = true;
	    		        		startSupportActionMode(mCallback);
	    		        }
	    		    }
	    		});
	    	   editor.setOnCreateContextMenuListener(new OnCreateContextMenuListener() 
	    	   {
	    		   public void onCreateContextMenu(ContextMenu menu, View v,
	    			           ContextMenuInfo menuInfo) 
	    		   {
	    			   			// Makes the next onDestroyActionMode keep the activity open
	    			   			// instead of finishing it.
	    			   			isclose = false;
	    		   }
	    	   });
	    	   
	    	   my_toolbar = (LinearLayout) findViewById(R.id.my_toolbar);
	    	   varsbtn = (ImageView) findViewById(R.id.varsbtn);
	    	   
	    	   varsbtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						Log.d("LOG", "variables length "+variables.toString().trim().length());
						if(variables != null && variables.length > 0 && variables.toString().trim().length() > 0)
						{
							// The activity builds the dialog for id 1 once through onCreateDialog
							// and reuses it on later calls.
							showDialog(1);
						}
						else
						{
							Utils.showAlert(TextEditorActivity.this, getString(R.string.novariables), getString(R.string.selectedaddrbookhavnotvars));
						}
					}
	    	   });
	    	   String choosedabvariables = mSettings.getString("choosedabvariables", "");
	    	   if(choosedabvariables!=null && choosedabvariables.length()>0)
	    	   {
	    		   // Strips JSON-array punctuation and splits on commas, so ["name","city"]
	    		   // becomes name,city and then {"name", "city"}. Spaces after commas are kept, so
	    		   // ["a", "b"] yields "a" and " b".
	    		   choosedabvariables = choosedabvariables.replace("\"", "").replace("[", "").replace("]", "");
	    		   Log.d("LOG", "choosedabvariables afterreplace "+choosedabvariables);
		    	   
	    		   // A stored [] leaves an empty string, which gives an empty array, so the button
	    		   // shows the novariables alert.
	    		   if(choosedabvariables.trim().length() > 0)
		    	   {
		    		   
		    		   variables = choosedabvariables.split(",");
		    	   }
		    	   else
		    	   {
		    		   variables = new String[0];
		    	   }
	    	   }
	    	   else
	    	   {
	    		   // With no stored value the button is hidden and variables stays null.
	    		   varsbtn.setVisibility(8);
	    	   }
	    }
	    
	    @Override
		public Dialog onCreateDialog(int id)
	    {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.variables))
                   .setItems(variables, new DialogInterface.OnClickListener() 
                   {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String varr = (String)variables[which];
						if(varr!=null && varr.length() > 0)
						{
							// Appends at the end rather than at the cursor. "Hi" plus "name" gives
							// "Hi {{name}}", and an empty editor gives "{{name}}".
							String curpet = editor.getText().toString();
							if(curpet.length() > 0)
							{
								curpet += " ";
							}
							curpet += "{{"+varr+"}}";
							editor.setText(curpet);
						}
					}
                   });
			return builder.create();
		}

}
