/*
 * Shows the user's address books in a list, first from a file cache and then from the server, and
 * lets the user open, search, create and delete them. onCreateView wires up the views, then
 * getfromcachethread loads the cached list and draws it; while the fragment is still attached, it
 * follows with startRequest, whose GetAddressbooksthread fetches the list, sorts it newest first
 * and rewrites the cache. addressbooks holds the full list and searchata the current filter
 * result; whenever searchata is non-empty, row positions index it instead, and both showabitem and
 * delAbthread depend on that. A long press starts an action mode in which clicks toggle positions
 * in removelist, and the trash item confirms, deletes them and asks MainActivity to show its
 * fragment 1 again. Flags in MainActivity's shared preferences carry results from the opened
 * screens back to onActivityResult.
 */
package Fragments;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.AddressBookAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotix.brivotix.AddressBook;
import com.brivotix.brivotix.AddressBookCreate;
import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own search listener and swipe-refresh listener, so the query callbacks and
 * onRefresh below are registered as this.
 */
public class AddressBookListFragment extends Fragment implements SearchView.OnQueryTextListener,SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Root view inflated in onCreateView. It is static, so it is shared by every instance of the
	 * fragment, and all the findViewById calls read from it.
	 */
	static View v;
	static Map<String, String> account = new HashMap<String, String>();
	/**
	 * Request code for opening one book. onActivityResult checks neither request nor result code,
	 * so returns from either screen take the same path.
	 */
	protected static final int VIEW_ADDRESBOOK = 100;
	private static final int ADD_ADDRESBOOK = 200;

	/**
	 * addressbooks is the full sorted list. searchata holds the books matching the current search
	 * and is empty when no filter applies, which is how other methods decide what a row position
	 * refers to.
	 */
	ArrayList<Map> addressbooks, searchata;
	Context context;
	LinearLayout emptyblock;
	Button createbook;
	TextView nodata;
	SwipeRefreshLayout swipeLayout;
    /**
     * Row positions picked in action mode, in the order they were tapped; they index whichever
     * list is on screen.
     */
    ArrayList<Integer> removelist=new ArrayList<Integer>();
	static JsonHelper jsonhelper = new JsonHelper();
	ListView listview;
	AddressBookAdapter adapter;
	FloatingActionButton addbookfab;
	/**
	 * amode is the live action mode or null. cab is true from onPrepareActionMode until
	 * onDestroyActionMode, and it switches row clicks from opening a book to selecting it.
	 */
	public ActionMode amode;
	public boolean cab=false;
	public GAutils GAutils;
	/**
	 * True while GetAddressbooksthread is in flight; on Lollipop and later showabitem then skips
	 * opening the book screen.
	 */
	boolean isrunning=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        context = getActivity();
		v = inflater.inflate(R.layout.activity_addressbooks, container, false);

		// Order matters: prepereInterface creates the list view and lists that setaddrbookclicable
		// and the cache task use, and prepereSwipeDown must set swipeLayout before execute runs
		// getfromcachethread's onPreExecute on this thread.
		prepereInterface();
		setHasOptionsMenu(true);
        setaddrbookclicable();
		prepereSwipeDown();

		isrunning=false;
		// The cached list is loaded first so books show before the server answers; its
		// onPostExecute then starts the server request.
		new getfromcachethread().execute();
		GAutils=new GAutils(context);
		GAutils.setscreen("Экран Адресные книги");
		return v;
	}

	public void prepereInterface(){

		// The "emails" value in the address book preferences is reset to empty every time the view
		// is built.
		SharedPreferences.Editor editor = MainActivity.mSettingsab.edit();
		editor.putString("emails", "");
		editor.commit();

		createbook=(Button) v.findViewById(R.id.createbook);

		emptyblock=(LinearLayout) v.findViewById(R.id.emptyblock);
		listview = (ListView) v.findViewById(R.id.listView1);
        // Single choice lasts only until renderResultList installs an adapter and switches to
        // multiple choice.
        listview.setChoiceMode(listview.CHOICE_MODE_SINGLE);
		addressbooks=new ArrayList<Map>();
		searchata=new ArrayList<Map>();
		nodata = (TextView) v.findViewById(R.id.nodata);

		// The floating button and the createbook button in the empty block both open the create
		// screen with request code ADD_ADDRESBOOK.
		addbookfab=(FloatingActionButton) v.findViewById(R.id.add_fab);
		addbookfab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddressBookCreate.class);
				startActivityForResult(intent, ADD_ADDRESBOOK);
				Log.d("LOG", "creationview add book show");
			}
		});

		// 20 is passed as raw pixels, not dp.
		int marg=20;
		createbook.setPadding(marg,0,marg,0);
		createbook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddressBookCreate.class);
				startActivityForResult(intent, ADD_ADDRESBOOK);
			}
		});
		
	}

	public void prepereSwipeDown() {
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);

        // The spinner's end offset is 24 dp converted to pixels, for example 48 px at a display
        // density of 2.
        swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP,24, getResources().getDisplayMetrics()));
	}

	@Override
	public void onRefresh() {
		// A refresh runs only outside action mode and with no active filter; in either of those
		// states the pulled spinner is just stopped.
		if( (!cab && searchata.size()==0) ) {

			// After one second the spinner is stopped and startRequest runs, and
			// GetAddressbooksthread switches it back on in onPreExecute until the reply arrives.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(false);
					startRequest();
				}
			}, 1000);

		}else{
			swipeLayout.setRefreshing(false);
		}

	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The plus item is consumed without doing anything; new books are added through the two
	    // create buttons.
	    switch (item.getItemId()) {
	        case R.id.plus_btn: 
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	 //setaddrbookclicable
    public void setaddrbookclicable(){
        // Normal-mode click handler. onCreateActionMode replaces it, and onDestroyActionMode puts
        // it back by calling this method again.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {
                //check if cab
                if (!cab) {
                    //add ripple animation
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int w = view.getWidth();
                        int h = view.getHeight();
                        // maxRadius is half the row's diagonal, so a circle from the centre covers
                        // the whole row; for w=400 and h=300 it is sqrt(40000+22500)=250. The
                        // divisions by 4 are integer divisions of int products.
                        float maxRadius = (float) Math.sqrt(w * w / 4 + h * h / 4);
                        Animator anim = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2, 0, maxRadius);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The book screen opens only after the reveal ends, using the
                                // position captured at click time.
                                showabitem(position,view);
                            }
                        });
                        anim.start();
                    } else {
                        showabitem(position,view);
                    }

                }
            }
        });

    }

    @SuppressLint("NewApi")
    public void showabitem(int position,View v){
        // Same choice as delAbthread: positions index searchata while a filter is in effect and
        // addressbooks otherwise. The clone copies only the list, so the map passed on is the
        // list's own entry.
        ArrayList<Map> data;
        if (searchata.size()>0){
            data=(ArrayList<Map>) searchata.clone();
        }else{
            data=(ArrayList<Map>) addressbooks.clone();
        }

        Map<String, String> ab = data.get(position);
        //зашли в созданную адресную книгу
        Intent intent = new Intent(getActivity(), AddressBook.class);
        Bundle extras = new Bundle();
        extras.putSerializable("HashMapadressbook", (Serializable) ab);
        intent.putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the tapped row is the shared element named "robot", and
            // nothing opens while a fetch runs; earlier versions open the screen regardless.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), v, "robot");
            if(!isrunning)startActivityForResult(intent, VIEW_ADDRESBOOK, options.toBundle());
        } else {
            startActivityForResult(intent,VIEW_ADDRESBOOK);
        }
    }
	
//поиск в адресных книгах
   @Override
    public boolean onQueryTextChange(String text) {
        // The list is filtered on every keystroke, and submitting filters again with the same
        // text; returning true marks the event handled.
        search(text);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        search(text);
        return true;
    }

   /**
    * Matches are case-insensitive substrings of the book name, kept in addressbooks order; for
    * example, "cl" matches both "Clients" and "Club". A query with no matches leaves searchata
    * empty and shows the empty block. With empty text or no books, only an active filter causes a
    * redraw.
    */
   public void search(String text){
       // search data
       if (addressbooks==null || text.length()==0 || addressbooks.size()==0){
           // Cleared text shows the full list again, as closing the search does.
           if (searchata.size()>0){
               // searchata gets a new list instead of being cleared, and then the full list is
               // drawn again.
               searchata=new ArrayList<Map>();
               renderResultList(addressbooks);
           }
           return;
       }else{
           searchata=new ArrayList<Map>();
           Map<String, String> ab;
           for (int i=0; i<addressbooks.size() ;i++){
               ab=addressbooks.get(i);
               String name = ab.get("name");
               if (name.toLowerCase().contains(text.toLowerCase())) {
                   searchata.add(ab);
               }
           }

           renderResultList(searchata);
       }
   }
	    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // only_search supplies the search action, and its SearchView reports text changes to this
        // fragment.
        inflater.inflate(R.menu.only_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        //search text color
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(Color.WHITE);

        //search hint
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
          // Collapsing the search view draws the full list and drops the filter; returning true in
          // both callbacks lets the item expand and collapse.
          MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // show the full list again when collapsed
                renderResultList(addressbooks);
                searchata=new ArrayList<Map>();
                return true;
            }

          });


    }

    /**
     * Returning screens signal through preferences: "abchosedforsend" equal to "1" switches
     * MainActivity to its fragment 2, and "abchanged" equal to "1" triggers a reload, whose
     * startRequest clears that flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("LOG", "refresh after activity");
        //изменение адресной книги
        String abchanged = MainActivity.mSettings.getString("abchanged", "");
        String abchosedforsend = MainActivity.mSettings.getString("abchosedforsend", "");

		if(abchosedforsend.length()>0 && abchosedforsend.equals("1")){
			((MainActivity) getActivity()).showFragment(2,true);
		}
        // The send flag is cleared whether or not it was set, so each setting acts once.
        SharedPreferences.Editor ed = MainActivity.mSettings.edit();
        ed.putString("abchosedforsend","");
        ed.commit();

		if(abchanged.length()>0 && abchanged.equals("1")){
			startRequest();
		}
			
	}


    //get address books from server
	public void startRequest(){
        // The recipient count, the phones value and the abchanged flag are reset to empty before
        // connectivity is checked, so this happens even when no request is made.
        SharedPreferences.Editor editor = MainActivity.mSettingsab.edit();
        editor.putString("recipiants_count", "");
        editor.putString("phones", "");
        editor.commit();

        SharedPreferences.Editor editorm = MainActivity.mSettings.edit();
        editorm.putString("abchanged", "");
        editorm.commit();

        // check for Internet connection
        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
            // With no connection the request is skipped and only a toast is shown.
            new GetAddressbooksthread().execute();
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection),context);
        }

	}

	//async get address books
	private class GetAddressbooksthread extends AsyncTask<Void, Integer, Void> {
		/**
		 * Reply of the fetch. It stays null when the request throws, which onPostExecute reports
		 * as no connection.
		 */
		JSONObject booksresult;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipeLayout.setRefreshing(true);
			// The spinner and isrunning stay set until onPostExecute.
			isrunning=true;
		}
		@Override
		protected Void doInBackground(Void... params) {
			//get address book
			try {
				// The request runs off the UI thread, and its exceptions are only printed, which
				// leaves booksresult null.
				booksresult = Request.getAddressbook("");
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
			isrunning=false;
			// isAdded guards against the fragment having been detached while the request ran,
			// since getResources would then throw.
			boolean added=isAdded();
			try {
				if(added) {
					swipeLayout.setRefreshing(false);
					// An empty response is treated as having no books, and the cached list is
					// overwritten with an empty one. A failed request (null) keeps the list and
					// the cache.
					if (booksresult != null && booksresult.length() > 0) {
						renderresultdata(booksresult, "getAddressbook");
					} else if (booksresult == null) {
						Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
					} else {
						addressbooks = new ArrayList<Map>();
						try {
							Utils.writeObject(context, "addressbooksList", addressbooks);
						} catch (IOException e) {
							e.printStackTrace();
						}
						showemptydata();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
		
		 /**
		  * A non-empty "error" value means failure. Only "222" is acted on, as having no books, by
		  * caching and showing an empty list; other values change nothing. A missing "error" key
		  * leaves error empty, so the "result" object is parsed.
		  */
		 public void renderresultdata(JSONObject jsonObject,String method) throws JSONException {

			 Log.d("LOG", "result: " + jsonObject);

			 if (method.equals("getAddressbook")){

		        	String error = "";
			        try {
			        	error = jsonObject.get("error").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        if(error.length()>0){

                        if(error.equals("222")){

                            addressbooks = new ArrayList<Map>();
                            try {
                                Utils.writeObject(context, "addressbooksList", addressbooks);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            showemptydata();
                        }
					}else{
						JSONObject result = (JSONObject) jsonObject.get("result");
						parseAddressboksData(result);
					}
		        }
	   }
		
	}
	
	/**
	 * Each key of result is a book id whose object must have name, all_email_qty,
	 * active_email_qty, inactive_email_qty and creationdate. A missing field throws JSONException,
	 * which onPostExecute catches, so no new list is drawn or cached.
	 */
	public void parseAddressboksData(JSONObject result) throws JSONException{


		addressbooks= new ArrayList<Map>();

		// Books are keyed by their creationdate string and id in descending order, so the list
		// runs newest first only as far as those strings sort by time. Two books with the same
		// creationdate string each keep their own key.
		Map <String, Map> tmp = new TreeMap <String, Map>( Collections.reverseOrder());

		Map<String, String> item2;

		Iterator x = result.keys();

		while (x.hasNext()) {

			String key = (String) x.next();

			JSONObject item = (JSONObject) result.get(key);

			item2 = new HashMap<String, String>();
			// The id is kept inside the map because the list drops the JSON keys, and delAbthread
			// reads it from there.
			item2.put("id", key);
			item2.put("name", item.get("name").toString());
			item2.put("all_email_qty", item.get("all_email_qty").toString());
			item2.put("active_email_qty", item.get("active_email_qty").toString());
            item2.put("inactive_email_qty", item.get("inactive_email_qty").toString());
            item2.put("creationdate", item.get("creationdate").toString());

            // sorted by creation date, newest first
            tmp.put(item.getString("creationdate") + " " + key, item2);

		}

		// Walking the reversed TreeMap fills the list. With equal creationdate text X, keys "X 9"
		// and "X 10" come out as "X 9" then "X 10", because the strings first differ at '9'
		// against '1'.
		for (Map.Entry<String, Map> entry : tmp.entrySet()) {
			Map<String,String> ab = entry.getValue();
			addressbooks.add(ab);
		}


		Log.d("LOG", "addressbooks: " + addressbooks );

		// The full list is shown now, so row positions index addressbooks again.
		searchata=new ArrayList<Map>();
		renderResultList(addressbooks);
		try {
			// The cache file is rewritten with the new list, and the next onCreateView shows it
			// before the server answers.
			Utils.writeObject(context,"addressbooksList",addressbooks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows data when it is non-empty and the empty block otherwise. Either way a new adapter
	 * replaces the old one, so every row is redrawn from data.
	 */
	public void renderResultList(ArrayList<Map> data){

		if(data.size()>0){

			emptyblock.setVisibility(View.GONE);
			addbookfab.setVisibility(View.VISIBLE);
			swipeLayout.setVisibility(View.VISIBLE);
		}else{
			showemptydata();

		}

		adapter = new AddressBookAdapter(context,data);

        // Multiple choice replaces the single choice set in prepereInterface; selected rows are
        // highlighted by hand through removelist and row colours.
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setAdapter(adapter);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // Action mode starts only if it is not already active; returning false leaves the
                // long press unconsumed.
                if(!cab) ((ActionBarActivity) getActivity()).startSupportActionMode(abCallback);
                return false;
            }
        });

	}

    //action mode for deal with context menu
    public ActionMode.Callback abCallback = new ActionMode.Callback() {

        // Called when the action mode is prepared
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Return false if nothing is done
            String selected = context.getResources().getString(R.string.selected).toLowerCase();
            // The title is set to a count of 1 here; the selection listener later rewrites it with
            // the size of removelist. Returning false reports the menu as unchanged.
            mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + 1 +" " + selected + "</font>"));
            amode = mode;
            cab=true;

            return false;
        }
        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;

            // Only the trash item acts, and only with at least one row selected. The mode stays
            // open until delAbthread finishes it, or open if the dialog is cancelled.
            switch (item.getItemId()) {
                case R.id.trash:
                    if (removelist.size()>0) {
                        deleteadrbooks();
                    }
                    break;

                default:
                    break;
            }
            return ret;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving action mode, also through amode.finish in delAbthread, forgets the
            // selection, whitens every visible row and restores the normal click listener.
            cab=false;
            removelist=new ArrayList<Integer>();
            Log.d("LOG", "close removelist " + removelist);

            int count = listview.getChildCount();
            for (int i = 0; i < count; i++) {
                v = listview.getChildAt(i);
                v.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            amode = null;
            setaddrbookclicable();

        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cap_menu, menu);

            // While the mode lives, a row click toggles its position in removelist and recolours
            // the row instead of opening the book.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View abv, int position, long id) {

                    if(cab) {
                        // The loop looks for the index that holds the position because
                        // removelist.remove with an int argument removes by index, not by value.
                        if (removelist.contains(position)) {
                            for(int i=0; i<removelist.size(); i++) {
                                if( removelist.get(i)==position) {
                                    removelist.remove(i);
                                    abv.setBackgroundColor(context.getResources().getColor(R.color.white));
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }

                        } else {
                            removelist.add(position);
                            abv.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
                            adapter.notifyDataSetChanged();

                        }

                        String selected = context.getResources().getString(R.string.selected).toLowerCase();
                        // The title shows the live count, for example 2 followed by the lowercased
                        // selected text after two taps.
                        mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + removelist.size() +" " + selected + "</font>"));
                        Log.d("LOG", "removelist " + removelist);
                    }
                    }
            });

            return true;
        }
    };

    //delete addressbook
    public void deleteadrbooks(){

        // The dialog can't be dismissed by back or an outside touch. OK starts the deletion only
        // when online, and both buttons close the dialog.
        AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(false);
        ad.setTitle(getActivity().getString(R.string.deletingaddrbook));
        ad.setMessage(getActivity().getString(R.string.confirmdeladdrbook));
        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
                    new delAbthread().execute();
                } else {
                    Utils.showToast(getResources().getString(R.string.nointernetconnection),context);
                }
                dialog.dismiss();
            }
        });

        ad.setButton2(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();


    }

    //async del ab
    public class delAbthread extends AsyncTask<Void, Integer, Void> {
        JSONObject delbooksresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP,24, getResources().getDisplayMetrics()));
            swipeLayout.setRefreshing(true);

        }
        @Override
        protected Void doInBackground(Void... params) {

            // Positions in removelist refer to searchata when a filter is in effect and to
            // addressbooks otherwise.
            ArrayList<Map> data;
            if (searchata.size()>0){
                data=(ArrayList<Map>) searchata.clone();
            }else{
                data=(ArrayList<Map>) addressbooks.clone();
            }

            if (removelist.size()>0){

             // get nums of checked address books
                    for (int i=0; i<removelist.size() ;i++){
                        // Books are deleted one request at a time, and delbooksresult keeps only
                        // the last reply, so onPostExecute judges the whole batch by that reply.
                        String id=(String) data.get(removelist.get(i)).get("id");

                        //delete address book
                        try {
                            delbooksresult = Request.delAddressbook(id);
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }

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

            boolean added=isAdded();

        	if(added) {
                // Finishing the action mode clears removelist and restores normal clicks before
                // the reply is handled.
                if (amode != null) {
                    amode.finish();
                }

                try {
                    swipeLayout.setRefreshing(false);
                    // An empty or missing reply is reported as no connection.
                    if (delbooksresult != null && delbooksresult.length() > 0) {
                        renderresultdata(delbooksresult, "delAddressbook");
                    } else {
                        Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Without an error a saved toast is shown and MainActivity shows its fragment 1 again,
         * which reloads the list; an error is only logged.
         */
        public void renderresultdata(JSONObject jsonObject,String method) throws JSONException {
            Log.d("LOG", "jsonObject: " + jsonObject);

            if(method.equals("delAddressbook")){
                String error = "";
                try {
                    error = jsonObject.get("error").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(error.length()>0){
                    Log.d("LOG", "error: " + error);
                 }else{
                    Utils.showToast(getString(R.string.saved),context);

                //update adapter
                    ((MainActivity) getActivity()).showFragment(1,true);
                }
            }
        }

    }



	/**
	 * Anchors a popup to the view with itemId in the activity's window, themed from the support
	 * action bar; its discard item finishes the given action mode.
	 */
	public void showPopup(int itemId, final ActionMode mode) {
        // Создаем popup menu
        View view=v.getRootView().findViewById(itemId);
        PopupMenu popupMenu = new PopupMenu(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.discard:
                        Log.d("LOG", "cancel");
                        mode.finish(); // Action picked, so close the CAB
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Inflate the menu from xml
        popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
        // Show the popup menu.
        popupMenu.show();


    }
	
    //no address books
 	public void showemptydata() {
 		// The swipe layout holding the list is hidden along with the floating button, leaving only
 		// the empty block and its create button; renderResultList reverses this.
 		addbookfab.setVisibility(View.GONE);
 		emptyblock.setVisibility(View.VISIBLE);
 		swipeLayout.setVisibility(View.GONE);
 	}

	/**
	 * Loads the list saved by earlier fetches. onPreExecute resets addressbooks to an empty list,
	 * so a read that throws leaves it empty, and the null check in onPostExecute covers a null
	 * result.
	 */
	public class getfromcachethread extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipeLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP,24, getResources().getDisplayMetrics()));
			swipeLayout.setRefreshing(true);

			addressbooks = new ArrayList<Map>();
		}
		@Override
		protected Void doInBackground(Void... params) {

			//get sourses from saved file
			try {
				addressbooks = (ArrayList<Map>) Utils.readObject(context, "addressbooksList");
			} catch (ClassNotFoundException e) {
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
			boolean added=isAdded();

			// The cached list is drawn only when it is non-empty, and the server request follows
			// whenever the fragment is attached; its reply replaces what was drawn.
			if(added) {
				if (addressbooks != null && addressbooks.size() > 0) {
					renderResultList(addressbooks);
				}
				startRequest();
			}


		}

	}


}
