/*
 * Shows a paged grid of templates loaded from the server, with search, pull-to-refresh and an
 * offline cache. onCreateView builds the widgets and calls startRequest, which runs GetDatathread
 * when online or getfromcachethread when offline. Results pass through renderresultdata and
 * parseresult into the shared templates list that backs the adapter. The fields limit, running and
 * issearching coordinate paging between the scroll listener, search and refresh. Tapping a cell
 * opens the Template activity, and its result may switch the main activity back to its first
 * fragment.
 */
package Fragments;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.TemplatesAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;
import com.brivotix.brivotix.Template;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatesFragmet extends Fragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {
    Context context;
    GridView listview;
    /**
     * Static, so it holds the view of the most recently created instance; the prepere methods find
     * their widgets through it and must run after inflation in onCreateView.
     */
    static View v;
    /**
     * Replaced in onCreateView with MainActivity.getAccount(); gotoservice reads "email" and
     * "password" from it.
     */
    static Map<String, String> account = new HashMap<String, String>();
    TextView notemplatesslbl, notempatestitle;
    Button gotoservice;
    LinearLayout emptyblock;
    public Request request;
    static JsonHelper jsonhelper = new JsonHelper();
    private TemplatesAdapter mAdapter;
    public GAutils GAutils;
    SearchView searchView;
    SwipeRefreshLayout swipeLayout;
    String searchquery;
    /**
     * Offset sent to the server for the next page; zero means the first page, which makes
     * parseresult replace the list instead of appending to it.
     */
    int limit = 0;
    /**
     * True from GetDatathread's onPreExecute until the end of its onPostExecute; the scroll
     * listener checks it so only one page load runs at a time.
     */
    boolean running = false;
    /**
     * Page size sent to the server, and also the threshold for scroll paging: more pages are
     * requested only once templates holds at least this many items.
     */
    int perpage = 12;
    /**
     * issearching is true while the list shows query results; wossearching records that a query
     * was actually submitted, so collapsing the search view reloads the full list only when a
     * search replaced it.
     */
    boolean issearching = false;
    boolean wossearching = false;
    /**
     * Backing list of the adapter; when parseresult or the cache task assigns a new list, they
     * also build a new adapter, because the old one keeps the old list.
     */
    ArrayList<Map> templates = new ArrayList<Map>();
    /**
     * Request code for the Template activity; onActivityResult does not check it.
     */
    protected static final int SHOW_TEMPLATE = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = this.getActivity();
        v = inflater.inflate(R.layout.templates, container, false);
        setHasOptionsMenu(true);
        GAutils = new GAutils(context);
        GAutils.setscreen("Экран Шаблоны");
        account = MainActivity.getAccount();
        // The swipe layout must exist before startRequest, whose tasks toggle its refreshing
        // indicator, and prepereInterface must create the grid and adapter before any result
        // arrives.
        prepereSwipeDown();
        prepereInterface();
        startRequest();
        return v;
    }
    public void prepereInterface() {
        notemplatesslbl = (TextView) v.findViewById(R.id.notemplatesslbl);
        notempatestitle = (TextView) v.findViewById(R.id.notempatestitle);
        gotoservice = (Button) v.findViewById(R.id.gotoservice);
        gotoservice.setPadding(20, 0, 20, 0);
        gotoservice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoservice();
            }
        });
        emptyblock = (LinearLayout) v.findViewById(R.id.emptyblock);

        listview = (GridView) v.findViewById(R.id.listView);
        // Base column count comes from resources; in landscape 1 becomes 2 and 2 becomes 3, and
        // other values are kept, e.g. gridsize 2 on a landscape screen gives 3 columns.
        int gridsize = getResources().getInteger(R.integer.gridsize);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && gridsize == 2) gridsize = 3;
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE && gridsize == 1) gridsize = 2;
        Log.d("LOG","gridsize "+gridsize);
        listview.setNumColumns(gridsize);

        mAdapter = new TemplatesAdapter(getActivity(), templates, this);
        listview.setAdapter(mAdapter);

        setononScrolltoBottomEvent();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, final View v,
                                    final int position, long id) {
                // From Lollipop on, a circular reveal grows from the cell's centre and the
                // template opens only when it ends; older versions open it at once.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
                    int w=v.getWidth();
                    int h=v.getHeight();
                    // Radius is half the cell's diagonal, the distance from centre to corner, so
                    // the circle covers the whole cell; for w=200, h=100 it is sqrt(10000+2500),
                    // about 111.8.
                    float maxRadius = (float) ( Math.sqrt(w*w/4+h*h/4) );
                    Animator anim=ViewAnimationUtils.createCircularReveal(v, w/2, h/2, 0, maxRadius);

                    anim.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            showTemplate(position);
                        }});
                    anim.start();
                }else{
                    showTemplate(position);
                }
            }
        });
    }
    /**
     * Passes the map at position as the serializable "template" extra and waits for a result; does
     * nothing while the list is empty, but position must still be in range.
     */
    public void showTemplate(int position) {
        if(templates.size()>0){
            Map<String, String> template = templates.get(position);
            Log.d("LOG","templatetemplate "+template);
            Intent intent = new Intent(getActivity(), Template.class);
            Bundle extras = new Bundle();
            extras.putSerializable("template", (Serializable) template);
            intent.putExtras(extras);
            startActivityForResult(intent,SHOW_TEMPLATE);
        }
    }
    /**
     * Same steps and guard as showTemplate.
     */
    public void chosetemplate(int position) {
        if(templates.size()>0){
            Map<String, String> template = templates.get(position);
            Log.d("LOG","templatetemplate "+template);
            Intent intent = new Intent(getActivity(), Template.class);
            Bundle extras = new Bundle();
            extras.putSerializable("template", (Serializable) template);
            intent.putExtras(extras);
            startActivityForResult(intent,SHOW_TEMPLATE);
        }
    }
    public void setononScrolltoBottomEvent() {
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override
            public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {
                // load the next page once the last item is fully visible
                if(listview.getAdapter()!=null && listview.getAdapter().getCount()>0
                        && ((templates.size()>=perpage && listview.getLastVisiblePosition() == listview.getAdapter().getCount() -1 &&
                        listview.getChildAt(listview.getChildCount() - 1).getBottom() <= listview.getHeight()))){
                    // The next request starts after the last loaded item, e.g. with 12 items
                    // loaded limit becomes 12 and the server is asked for the next 12.
                    limit = templates.size();
                    // Pages the search when a non-empty query is active, otherwise pages the full
                    // list; in both branches running stops a second overlapping load.
                    if(!running && issearching && searchquery.length()>0) {
                        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
                            new GetDatathread().execute(new String[]{searchquery.toLowerCase().trim()});
                        } else {
                            Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
                        }
                    } else {
                        if(!running) startRequest();
                    }
                }
                // Pull-to-refresh is enabled only when the first item is visible with its top at
                // 0, so pulling down in the middle of the grid scrolls it instead of refreshing.
                if(firstVisibleItem==0){
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    if(top==0){
                        swipeLayout.setEnabled(true);
                    }else{
                        swipeLayout.setEnabled(false);
                    }
                }else{
                    swipeLayout.setEnabled(false);
                }

            }
        });
    }

    public void prepereSwipeDown(){
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
        		android.R.color.holo_green_light, 
        		android.R.color.holo_orange_light, 
        		android.R.color.holo_red_light);
        // Moves the indicator's end position 24dp down, converted to pixels for the display
        // density.
        swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        
	}
    @Override
    public void onRefresh() {
        // While searching a refresh only clears the indicator; otherwise, after 10 ms, limit is
        // reset to 0 so parseresult replaces the list with a fresh first page.
        if(!issearching) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { limit = 0; swipeLayout.setRefreshing(false); startRequest(); }
            }, 10);
        } else {
            swipeLayout.setRefreshing(false);
        }
    }



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The plus button is consumed with no action; other items go to the superclass.
	        case R.id.plus_btn:
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	@Override
	public boolean onQueryTextChange(String text) {
		// Typing does nothing; only a submitted query starts a search.
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String text) {
		// Set before search so the collapse listener knows to reload the full list.
		wossearching = true;
		search(text);
		return true;
	}
	/**
	 * Reads the list stored under "templatesList" in the background; if reading throws, templ
	 * stays the empty list it was created with, and a null result is also ignored in
	 * onPostExecute.
	 */
	public class getfromcachethread extends AsyncTask<Void, Integer, Void> {
		ArrayList<Map> templ = new ArrayList<Map>();
	    protected void onPreExecute() {
	        super.onPreExecute();
	        swipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
	 		swipeLayout.setRefreshing(true);
	    }
	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
				templ = (ArrayList<Map>) Utils.readObject(context,"templatesList");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return null;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }

	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // The fragment may be detached by the time the task ends, and then getActivity would
	        // return null.
	        if(isAdded()){
		        swipeLayout.setRefreshing(false);
		        if(templ!=null && templ.size()>0) {
					// A shallow copy of the cached list becomes templates, with a new adapter
					// bound to it.
					templates = (ArrayList<Map>) templ.clone();
					mAdapter = new TemplatesAdapter(getActivity(), templates, TemplatesFragmet.this);
					listview.setAdapter(mAdapter);
		        }
				Log.d("LOG", "templates from cache "+templates.size());
			}
	    }}

	private class GetDatathread extends AsyncTask<String, Integer, Void> {
		JSONArray templatesresult;
	    protected void onPreExecute() {
	        super.onPreExecute();
	        swipeLayout.setRefreshing(true);
	        running = true;
	    }
	    @Override
	    protected Void doInBackground(String... params) {
        	// No argument means an empty search term, which requests the unfiltered list.
        	String search = "";
        	if(params.length>0){
        		search = params[0];
        	}
	        try {
	        	// limit and perpage are read here on the background thread, so a change made
	        	// before the task runs affects which page is fetched.
	        	templatesresult = request.getTemplates(limit+"",perpage+"",search);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			}
	        return null;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }

	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    	if(isAdded()){
	    		try {
	    			swipeLayout.setRefreshing(false);
					Log.d("LOG","templates "+templatesresult);
					// A non-empty page is shown; an empty first page with no items shows the empty
					// block, while an empty later page leaves the list as it is.
					if(templatesresult!=null && templatesresult.length()>0) {
						emptyblock.setVisibility(View.GONE);
			            swipeLayout.setVisibility(View.VISIBLE);
						renderresultdata(templatesresult,"getTemplates");
					} else if(limit==0 && templates.size()==0) {
						showemptydata();
						((MainActivity) (getActivity())).startRequest();
					}
				} catch (JSONException e) {
					e.printStackTrace(); 
				}
	    	}
	    	// Cleared even when the fragment is detached, so paging is not blocked afterwards.
	    	running = false;
	    }
	}	
	/**
	 * Resets the offset and clears the list so old items vanish before results arrive; the query
	 * is kept in searchquery for paging and is lowercased and trimmed before sending. Offline, a
	 * toast is shown and the list stays empty.
	 */
	public void search(String text) {
		limit = 0;
		templates.clear();
		mAdapter.notifyDataSetChanged();
		searchquery = text;
		issearching = true;
        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
        	new GetDatathread().execute(new String[]{text.toLowerCase().trim()});
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
        }
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.only_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    // Takes the appcompat search text field to colour its text white.
	    SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		searchEditText.setTextColor(Color.WHITE);
	    searchView.setQueryHint(getString(R.string.search));
	    searchView.setOnQueryTextListener(this);
	    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
	        @Override
	        public boolean onMenuItemActionExpand(MenuItem item) {
	            return true;  // Return true to expand action view
	        }

	        @Override
	        public boolean onMenuItemActionCollapse(MenuItem item) {
	        	// Only a submitted search replaced the list, so only then is the full list reset
	        	// and reloaded from offset 0.
	        	if(wossearching) {
	        		limit = 0;
	        		templates.clear();
	        		mAdapter.notifyDataSetChanged();
	        		startRequest();
	        	}
	            issearching = false;
	        	wossearching = false;
	        	searchquery = "";
	            return true;  // Return true to collapse action view
	        }
	    });
    }

    public void startRequest() {
        // Offline it shows a toast and falls back to the cached first page.
        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
			new GetDatathread().execute(new String[]{});
    	} else { 
    		Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
    		new getfromcachethread().execute();
    	}
    }
    public void renderresultdata(JSONArray jsonObject,String method) throws JSONException {
    	Log.d("LOG","jsonObject "+jsonObject);
		// A first element that is JSON null replaces the grid's adapter with a one-line
		// placeholder list.
		if(jsonObject.isNull(0)) {
			Log.d("LOG","error "+jsonObject.toString());
			String[] values = new String[] {getString(R.string.emptydata)};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1, android.R.id.text1, values);
			listview.setAdapter(adapter); 
		} else if(method.equals("getTemplates") && jsonObject.length()>0) {
			parseresult(jsonObject);
		} 
    }
    public void parseresult(JSONArray result) throws JSONException {
        // A first page starts a fresh list and adapter; later pages are appended to the current
        // one.
        if(limit==0) {
            templates = new ArrayList<Map>();
            mAdapter = new TemplatesAdapter(getActivity(), templates, this);
            listview.setAdapter(mAdapter);
        }
        for(int i=0; i<result.length(); i++) {
        	JSONObject item = (JSONObject) result.get(i);
			// Each JSON object becomes a string map through jsonhelper before it is added.
			Map<String, String> template = jsonhelper.toStringMap(item);
			templates.add(template);	
		}
		// Only the first page of the unfiltered list is written to the cache, so search results
		// are never cached, and MainActivity.startRequest is called after it.
		if(limit==0 && !issearching) {
			try {
				Utils.writeObject(context,"templatesList",templates);
			} catch (IOException e) {
				e.printStackTrace();
			}
			((MainActivity) (getActivity())).startRequest();
		}
		Log.d("LOG", "templates from server "+templates);
		mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Whatever the request and result codes, a non-empty "returntomain" setting is cleared
            // with commit and the main activity shows fragment 0, so the flag is used once.
            String returntomain = MainActivity.mSettings.getString("returntomain","");
            if(returntomain!=null && returntomain.length()>0){
                SharedPreferences.Editor editor = MainActivity.mSettings.edit();
                editor.putString("returntomain", "");
                editor.commit();
                ((MainActivity) (getActivity())).showFragment(0,true);
            }
    }
    public void gotoservice() {
    	Intent i = new Intent(Intent.ACTION_VIEW);

    	String login = account.get("email");
        String passwd =  account.get("password");
		try {
			passwd = Utils.MD5(passwd);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        String lang = Locale.getDefault().getLanguage();
    	String url = "https://login.mailer.example/members/login/index?login="+Uri.encode(login)+"&pass="+passwd+"&l="+lang+"&utm_source=androidapp&utm_medium=emailapp&utm_campaign=topup&rUrl=%2Fmembers%2Femailservice%2F";
    	
    	// Opens the built URL with ACTION_VIEW, so it is shown by whichever app handles such
    	// links.
    	Uri u = Uri.parse(url);
    	i.setData(u);
    	startActivity(i);
    }
    public void showemptydata() {
    	Log.d("LOG","emptydata showing");
    	// For a search, the service button and title are hidden, the no-results text is shown and
    	// the keyboard is closed; otherwise the empty-templates text and button are shown.
    	if(issearching){
    		gotoservice.setVisibility(View.GONE);
    		notempatestitle.setVisibility(View.GONE);
    		notemplatesslbl.setText(getString(R.string.searchresultno));
    		if(searchView != null) {
        		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
        		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        	} 
    	} else {
    		notemplatesslbl.setText(getString(R.string.templatesemptytext));
    		gotoservice.setVisibility(View.VISIBLE);
    		notempatestitle.setVisibility(View.VISIBLE);
    	}
    	emptyblock.setVisibility(View.VISIBLE);
    	// Hiding the swipe layout also hides the grid inside it; GetDatathread shows it again when
    	// data arrives.
    	swipeLayout.setVisibility(View.GONE);
    }
}
