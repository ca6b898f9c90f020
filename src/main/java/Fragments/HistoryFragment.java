/*
 * Shows the account's sending history as a paged grid, with a line chart header of open and sent
 * counts, backed by a local object cache and by network requests. On creation it waits briefly,
 * shows the cached first page, then starts GetDatathread. A successful first, unfiltered page then
 * triggers GetGraphDatathread, whose result is parsed into graphdata and drawn into the header.
 * Scrolling to the bottom raises limit to the current item count to fetch the next page, and an
 * expanded search view sends queries through the same task. The running flag is shared by every
 * request task, and limit, issearching and historydata decide whether a response replaces or
 * extends the list and whether it is cached.
 */
package Fragments;

import Classes.GAutils;
import Classes.GridView;
import Classes.Request;
import Classes.Utils;

import Models.HistoryItemsAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.brivotix.brivotix.CampaignActivity;
import com.brivotix.brivotix.MainActivity;
import com.brivotix.brivotix.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class HistoryFragment extends Fragment implements SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Rows shown by mAdapter, one map of string fields per campaign; its size becomes the offset
     * for the next page request.
     */
    ArrayList<Map> historydata = new ArrayList<Map>();
    /**
     * Keys are kept in ascending string order, and generateDataLine and getXvals both rely on that
     * order; each value maps "open" and "sent" to counts stored as strings.
     */
    Map<String, Map> graphdata = new TreeMap<String, Map>();
    LayoutInflater inf;
    Context context;
    Button gotoservice;
    /**
     * Static root view, replaced on every onCreateView; all findViewById lookups in this class go
     * through it.
     */
    static View v;
    LinearLayout emptyblock;
    LinearLayout emptytemplateblock;
    /**
     * Account fields taken from MainActivity; gotoservice reads "email" and "password" from it.
     */
    static Map<String, String> account = new HashMap<String, String>();
    SwipeRefreshLayout swipeLayout;
    GridView lv;
    Button createsending;
    TextView nocampaignslbl;
    /**
     * Request code used when opening CampaignActivity; onActivityResult ignores it and reacts to
     * preference flags instead.
     */
    protected static final int SHOW_HISTORY_ITEM = 100;
    /**
     * Offset sent with each history request: 0 means a first page, which replaces the list and may
     * be cached, while a nonzero value appends to it.
     */
    int limit = 0;
    private HistoryItemsAdapter mAdapter;
    /**
     * Set in onPreExecute of every request task and cleared in onPostExecute; startRequest,
     * SearchRequest and GetGraphdataRequest start nothing while it is true.
     */
    boolean running = false;
    /**
     * Page size sent with each request. It is also the minimum list size before reaching the
     * bottom loads more, so a first page shorter than 18 items never pages.
     */
    int perpage = 18;
    SearchView searchView;
    MenuItem searchItem;
    /**
     * True while the search action view is expanded; it blocks pull-to-refresh, caching and the
     * graph request, and it sends paging through SearchRequest.
     */
    boolean issearching = false;
    /**
     * Becomes true once a query is submitted, so collapsing the search view reloads the unfiltered
     * list only when a search actually replaced it.
     */
    boolean wossearching = false;
    /**
     * Trimmed text from every query change, reused when the next page of search results is loaded.
     */
    String searchquery;
    /**
     * Chart layout added as a non-selectable grid header; it stays hidden until generateDataLine
     * makes it visible.
     */
    View header;
    private LineChart mChart;
    public GAutils GAutils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list and graphdata are reset on each creation so a recreated view starts empty
        // before the cache is read.
        historydata = new ArrayList<Map>();
        context = getActivity();
        inf = inflater;
        v = inflater.inflate(R.layout.activity_history, container, false);
        setHasOptionsMenu(true);
        prepereSwipeDown();
        // graphdata must exist before prepereInterface, since initGraph calls generateDataLine,
        // which reads its key set.
        graphdata = new TreeMap<String, Map>();
        prepereInterface();

        // The task sleeps 100 ms in the background and then, on the main thread, shows the cached
        // list and starts the network request.
        new GetDataFromCachethread().execute();

        GAutils = new GAutils(context);
        GAutils.setscreen("Экран Отчеты");
        // Read here and kept statically for gotoservice.
        account = MainActivity.getAccount();

        return v;
    }

    /**
     * Binds the views from v, builds the chart header, picks the column count and wires item
     * clicks, paging on scroll and the two buttons; it needs v and inf already set.
     */
    public void prepereInterface() {

        nocampaignslbl = (TextView) v.findViewById(R.id.nocampaignslbl);

        // Opens fragment 2 of MainActivity; it is shown when the account has no campaigns but has
        // templates.
        createsending = (Button) v.findViewById(R.id.createsending);
        createsending.setPadding(20, 0, 20, 0);
        createsending.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(2, true);
            }
        });
        emptyblock = (LinearLayout) v.findViewById(R.id.emptyblock);
        emptytemplateblock = (LinearLayout) v.findViewById(R.id.emptytemplateblock);

        // The header is inflated without a parent and then attached to the grid below.
        header = inf.inflate(R.layout.maingraph, null);
        mChart = (LineChart) header.findViewById(R.id.chart1);
        initGraph();

        lv = (GridView) v.findViewById(R.id.listView1);



        // Landscape adds one column to the resource value. For example, a value of 2 becomes 3
        // columns, and 1 becomes 2. Any other value is used unchanged.
        int gridsize = getResources().getInteger(R.integer.gridsize);

        int o = getResources().getConfiguration().orientation;
        if (o == Configuration.ORIENTATION_LANDSCAPE && gridsize == 2) {
            gridsize = 3;
        } else if (o == Configuration.ORIENTATION_LANDSCAPE && gridsize == 1) {
            gridsize = 2;
        }
        else if (o == Configuration.ORIENTATION_LANDSCAPE && gridsize == 3) {
            gridsize = 4;
        }
        Log.d("LOG", "gridsize " + gridsize);

        lv.setNumColumns(gridsize);

        // With false the header cannot be selected, and it is hidden until chart data arrives.
        lv.addHeaderView(header, null, false);
        header.setVisibility(View.GONE);

        // The adapter is given the current historydata list; paths that assign a new list then
        // either build a new adapter or only call notifyDataSetChanged.
        mAdapter = new HistoryItemsAdapter(getActivity(), historydata);
        lv.setAdapter(mAdapter);

        // Installs the scroll listener that both loads the next page and toggles pull-to-refresh.
        setononScrolltoBottomEvent();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> arg0, final View v,
                                    final int position, long arg3) {
                // On Lollipop and later the item is first revealed by a circle growing from its
                // center.
                if (position >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int w = v.getWidth();
                        int h = v.getHeight();

                        // The radius reaches the corners, half the diagonal: for a 200×100 cell,
                        // sqrt(10000+2500) ≈ 111.8. The divisions are integer, so odd sizes lose a
                        // fraction.
                        float maxRadius = (float) Math.sqrt(w*w/4+h*h/4);

                        Animator anim = ViewAnimationUtils.createCircularReveal(v, w/2, h/2, 0, maxRadius);

                        anim.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The screen is opened only when the animation ends, so the reveal
                                // is seen first; older versions open it right away.
                                showhistoryItem(position, v);
                            }
                        });
                        anim.start();
                    } else {
                        showhistoryItem(position, v);
                    }
                }
            }
        });



        gotoservice = (Button) v.findViewById(R.id.gotoservice);
        gotoservice.setPadding(20, 0, 20, 0);
        gotoservice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoservice();
            }
        });


    }



    /**
     * Uses position directly as the index into historydata and sends the row map to
     * CampaignActivity; changes made there come back through preference flags read in
     * onActivityResult.
     */
    public void showhistoryItem(int position, View v) {
        Map<String, String> historyitem = historydata.get(position);
        if (historyitem != null) {
            Intent intent = new Intent(getActivity(), CampaignActivity.class);
            Bundle extras = new Bundle();
            // The maps built by parseHistoryData are HashMaps, which are Serializable, so the cast
            // holds for them.
            extras.putSerializable("historyitem", (Serializable) historyitem);

            intent.putExtras(extras);
            startActivityForResult(intent, SHOW_HISTORY_ITEM);

        }
    }

    public void prepereSwipeDown() {
        swipeLayout = (SwipeRefreshLayout) v
                .findViewById(R.id.swipe_container);
        // This fragment itself handles onRefresh.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Places the progress circle 64 dp down, converted to pixels for the current display
        // density.
        swipeLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        64, getResources().getDisplayMetrics()));
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh does nothing during a search; the spinner is simply stopped.
        if (issearching) {
            swipeLayout.setRefreshing(false);
            return;
        }
        // After 10 ms the spinner is hidden and limit is reset to 0, so the response replaces the
        // list rather than appending to it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                limit = 0;
                startRequest();
            }
        }, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // CampaignActivity is expected to set this flag to "1" when the shown history changed.
        // Only that exact value triggers a reload from the first page.
        String historychanged = MainActivity.mSettings.getString(
                "historychanged", "");
        if (historychanged != null && historychanged.length() > 0 && historychanged.equals("1")) {

            limit = 0;
            historydata = new ArrayList<Map>();
            startRequest();


            // The flag is cleared after starting the reload, so a later return does not reload
            // again.
            SharedPreferences.Editor meditor = MainActivity.mSettings.edit();
            meditor.putString("historychanged", "");
            meditor.commit();
        }

        // A "1" here switches MainActivity to fragment 2, and the flag is then cleared.
        String abchosedforsend = CampaignActivity.mSettings.getString("abchosedforsend", "");
        if (abchosedforsend != null && abchosedforsend.equals("1")) {
            ((MainActivity) getActivity()).showFragment(2, true);
            SharedPreferences.Editor editor = MainActivity.mSettings.edit();
            editor.putString("abchosedforsend", "");
            editor.commit();
        }
    }

    /**
     * Rebuilds the chart data from the current graphdata and redraws with a 100 ms X animation;
     * parseGraphData and getGraphdataFromCache call it after filling graphdata.
     */
    public void drawmainGraph() {

        mChart.getYLabels().setLabelCount(2);

        LineData data = generateDataLine();
        mChart.setData(data);

        mChart.invalidate();

        mChart.animateX(100);
    }

    /**
     * Applies the one-time chart styling: no values, legend, grid background, highlighting or
     * touch, and two Y labels placed inside on the left. It then sets data from graphdata, which
     * is still empty at creation, so the chart starts blank.
     */
    public void initGraph() {
        mChart.setNoDataText("");

        mChart.setDrawYValues(false);
        mChart.setDescription("");
        mChart.setTouchEnabled(false);
        mChart.setDrawHorizontalGrid(false);
        mChart.setDrawVerticalGrid(true);
        mChart.setHighlightEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setClickable(false);
        mChart.setDrawLegend(false);
        mChart.setDrawMarkerViews(false);
        mChart.setBorderColor(getResources().getColor(R.color.lightgray));

        // X labels sit below the plot, centered on their points.
        final XLabels xl = mChart.getXLabels();
        xl.setCenterXLabelText(true);
        xl.setPosition(XLabels.XLabelPosition.BOTTOM);
        xl.setTextColor(getResources().getColor(R.color.secondary_text));

        final YLabels yl = mChart.getYLabels();
        yl.setLabelCount(2);
        yl.setPosition(YLabels.YLabelPosition.LEFT_INSIDE);
        yl.setTextColor(getResources().getColor(R.color.secondary_text));

        LineData data = generateDataLine();
        mChart.setData(data);

        mChart.invalidate();

        mChart.animateX(100);
    }


    // Create point to chart
    private LineData generateDataLine() {

        // Builds one open series and one sent series by summing the sorted graphdata entries into
        // buckets, and gives each bucket one point at X index j.
        ArrayList<Entry> open = new ArrayList<Entry>();
        ArrayList<Entry> sent = new ArrayList<Entry>();

        Set<String> keys = graphdata.keySet();

        String[] datakeys = keys.toArray(new String[keys.size()]);

        int osum = 0;
        int ssum = 0;
        int j = 0;
        int counter = 0;
        for (int i = 0; i < datakeys.length; i++) {
            String key = datakeys[i];
            Map<String, String> stat = graphdata.get(key);
            // Counts are parsed with Integer.parseInt, so a missing or non-numeric value throws
            // NumberFormatException out of the chart drawing.
            osum = osum + Integer.parseInt(stat.get("open"));
            ssum = ssum + Integer.parseInt(stat.get("sent"));
            counter = counter + ssum;
            // A point is emitted at indices 6, 12, …, 72. The first point therefore sums entries
            // 0–6 (seven entries) and each later one sums six, for example 7–12. Entries after the
            // last emitted index, or past 72, are not plotted.
            if (i == 6 || i == 12 || i == 18 || i == 24 || i == 30 || i == 36 || i == 42 || i == 48 || i == 54 || i == 60 || i == 66 || i == 72) {
                // Сумма за каждые 6 записей - одна точка графика
                open.add(new Entry(osum, j));
                sent.add(new Entry(ssum, j));
                osum = 0;
                ssum = 0;
                j++;
            }


        }


        // d1 holds the open counts and d2 the sent counts; each uses its own color resource and
        // has no circle markers.
        LineDataSet d1 = new LineDataSet(open, "");

        d1.setLineWidth(2f);
        d1.setCircleSize(0f);
        d1.setColor(getResources().getColor(R.color.opengraphcolor));
        d1.setHighLightColor(getResources().getColor(R.color.opengraphcolor));
        d1.setCircleColor(getResources().getColor(R.color.opengraphcolor));

        LineDataSet d2 = new LineDataSet(sent, "");
        d2.setLineWidth(2f);
        d2.setCircleSize(0f);
        d2.setHighLightColor(getResources().getColor(R.color.sentgraphcolor));
        d2.setColor(getResources().getColor(R.color.sentgraphcolor));
        d2.setCircleColor(getResources().getColor(R.color.sentgraphcolor));



        ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();

        sets.add(d1);
        sets.add(d2);


        // getXvals emits labels at the same indices as the points, so label k lines up with point
        // k.
        LineData cd = new LineData(getXvals(), sets);

        counter = 1;


        // counter has just been set to 1, so whenever the grid exists the header is shown, the
        // list scrolls to the top and the adapter is notified.
        if (counter > 0 && lv != null) {
            header.setVisibility(View.VISIBLE);
            lv.scrollTo(0, 0);
            mAdapter.notifyDataSetChanged();
        }

        return cd;
    }

    /**
     * Produces one X label per emitted point, built from the key at that index.
     */
    private ArrayList<String> getXvals() {

        ArrayList<String> m = new ArrayList<String>();

        Set<String> keys = graphdata.keySet();


        // The prefixes for the current year and the previous year are stripped from keys; a key
        // from any other year keeps its year, which then sits in expl[0].
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String curryear = sdf.format(new Date());
        int oldyearint = Integer.parseInt(curryear);
        oldyearint = oldyearint - 1;
        String oldyear = oldyearint + "";

        String[] datakeys = keys.toArray(new String[keys.size()]);
        for (int i = 0; i < datakeys.length; i++) {
            String key = datakeys[i];
            if (i == 6 || i == 12 || i == 18 || i == 24 || i == 30 || i == 36 || i == 42 || i == 48 || i == 54 || i == 60 || i == 66 || i == 72) {
                key = key.replace(curryear + "-", "");
                key = key.replace(oldyear + "-", "");
                // A stripped key "MM-dd" splits into month and day. Month "03" with day "15" looks
                // up the string resource "ss03" and gives the label "15 <month text>".
                String[] expl = key.split("-");
                String m1 = expl[0];
                String mname = "ss" + m1;
                // getIdentifier returns 0 when no resource of that name exists, and getString then
                // throws Resources.NotFoundException.
                int monthid = getResources().getIdentifier(mname, "string", context.getPackageName());
                String month = getResources().getString(monthid);
                String dstr = expl[1] + " " + month;
                m.add(dstr);
            }

        }
        return m;
    }

    /**
     * Pages on reaching the bottom and allows pull-to-refresh only while the grid is scrolled to
     * its very top.
     */
    public void setononScrolltoBottomEvent() {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Loads more only when the adapter has items, at least one full page was loaded,
                // the last adapter position is visible, and the last child's bottom edge lies
                // within the grid.
                if (lv.getAdapter() != null && lv.getAdapter().getCount() > 0
                        && historydata.size() >= perpage
                        && (lv.getLastVisiblePosition() ==
                        (lv.getAdapter().getCount() - 1))
                        && (lv.getChildAt(lv.getChildCount() - 1)
                        .getBottom() <= lv.getHeight())) {
                    // The next offset is the number of rows already loaded: after two pages of 18,
                    // limit is 36. The running flag keeps repeated scroll events from starting
                    // duplicate requests.
                    limit = historydata.size();
                    Log.d("LOG", "limit " + limit);
                    // While searching with a non-empty query, the next page comes from
                    // SearchRequest; otherwise it comes from startRequest.
                    if (issearching && searchquery.length() > 0) {
                        SearchRequest(searchquery);
                    } else {
                        startRequest();
                    }
                }

                // Pull-to-refresh only when the list is at the very top
                if (firstVisibleItem == 0) {

                    View v = lv.getChildAt(0);
                    // An empty grid has no child, which counts as offset 0, so refresh stays
                    // available.
                    int offset = (v == null) ? 0 : v.getTop();

                    if (offset == 0) {
                        // Beginning
                        swipeLayout.setEnabled(true);
                    } else {
                        swipeLayout.setEnabled(false);
                    }
                } else {
                    swipeLayout.setEnabled(false);
                }


            }
        });
    }

    /**
     * Reads the list stored under "historydata". The adapter is replaced only for a non-empty
     * result; a read exception is printed, and historydata then keeps its previous value.
     */
    public void getHistroyFromCache() {
        try {
            historydata = (ArrayList<Map>) Utils.readObject(context,
                    "historydata");
            if (historydata != null && historydata.size() > 0 && lv != null) {
                mAdapter = new HistoryItemsAdapter(getActivity(), historydata);
                lv.setAdapter(mAdapter);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the chart data stored under "historyGraphdata" and draws it when it is non-empty; read
     * errors are only printed.
     */
    public void getGraphdataFromCache() {
        try {
            graphdata = (Map<String, Map>) Utils.readObject(context,
                    "historyGraphdata");

            if (graphdata != null && graphdata.size() > 0) {
                drawmainGraph();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the trimmed text; no request is made until the query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String text_new) {
        searchquery = text_new.trim();
        return true;
    }

    /**
     * Blank or whitespace-only queries are ignored.
     */
    @Override
    public boolean onQueryTextSubmit(String text) {

        if (text.trim().length() > 0) {
            searchinhistory(text);
        }
        return true;
    }

    /**
     * Starts a search from offset 0 with an empty list, and marks wossearching so that collapsing
     * the search view restores the full list.
     */
    public void searchinhistory(String text) {
        if (text.length() != 0) {
            wossearching = true;
            limit = 0;
            historydata = new ArrayList<Map>();
            mAdapter.notifyDataSetChanged();
            SearchRequest(text);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add action buttons
        inflater.inflate(R.menu.only_search, menu);
        // The search item is kept so showemptydata and renderresultdata can disable and re-enable
        // it.
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);


        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // Finds the search text field by id and sets its text color to white.
        theTextArea.setTextColor(Color.WHITE);


        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Reload the full list if a search was made
                        if (wossearching) {
                            // Same reset as a refresh: first page, empty list, then the unfiltered
                            // request.
                            limit = 0;
                            historydata = new ArrayList<Map>();
                            mAdapter.notifyDataSetChanged();
                            startRequest();
                        }
                        issearching = false;
                        wossearching = false;
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding alone turns on search mode, which already disables
                        // pull-to-refresh and caching before any query is sent.
                        issearching = true;
                        return true; // Return true to expand action view
                    }
                });
    }

    /**
     * Starts the unfiltered history task with an empty search parameter, unless a request is
     * already running.
     */
    public void startRequest() {

        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
            if (!running) {
                new GetDatathread().execute("");
            }
        } else {
            // Offline, the cached list is shown and a non-cancelable dialog offers a retry.
            getHistroyFromCache();
            AlertDialog ad = new AlertDialog.Builder(context)
                    .create();

            ad.setCancelable(false);

            ad.setTitle(getActivity().getString(R.string.errorconnection));
            ad.setMessage(getActivity().getString(R.string.noaccesstonetwork));
            ad.setButton(getActivity().getString(R.string.check),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The retry calls startRequest again, so if the device is still
                            // offline the cache is reloaded and the dialog appears again.
                            startRequest();
                            dialog.dismiss();
                        }
                    });

            ad.setButton2(getActivity().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


            ad.show();
        }

    }

    /**
     * Asks for templates to decide which empty-state control to show; unlike the other starters,
     * it does not check running before starting.
     */
    public void startGetTemplateRequest() {
        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
            new GetTemplatesDatathread().execute();
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
        }
    }

    /**
     * The query is lowercased and trimmed before sending, and nothing is started while running is
     * true.
     */
    public void SearchRequest(String searchtext) {
        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
            if (!running) {
                new GetDatathread().execute(searchtext.toLowerCase().trim());
            }
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
        }
    }

    /**
     * Requests the chart data; it is skipped while another task holds running.
     */
    public void GetGraphdataRequest() {
        if (MainActivity.ConnectionDetector.isConnectingToInternet()) {
            if (!running) {
                new GetGraphDatathread().execute();
            }
        } else {
            Utils.showToast(getResources().getString(R.string.nointernetconnection), context);
        }
    }

    /**
     * Handles the response of either call. The method name selects the parser, and the "error"
     * field selects the error branch.
     */
    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {

        String error = "";
        try {
            // A response without an "error" key throws JSONException here, which is printed; error
            // stays empty, so the success branch is taken.
            error = jsonObject.get("error").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (method.equals("getCampaignStatByPeriod")) {

            if (error.length() > 0) {
                // Error code 103 shows the apidisabled alert; any other graph error is silently
                // ignored.
                if (error.equals("103")) {
                    Utils.showAlert(
                            context,
                            getResources().getString(
                                    R.string.apidisabled),
                            getResources().getString(R.string.apihelptext));
                }
            } else {
                if (jsonObject.length() > 0) {
                    parseGraphData(jsonObject);
                }
            }

            // After any chart response, success or error, MainActivity is asked to start its own
            // request.
            Log.d("LOG", "get accountresult from history:");
            ((MainActivity) getActivity()).startRequest();
        } else if (method.equals("getCampaign")) {
            Log.d("LOG", "error histiry: " + error);
            if (error.length() > 0) {
                // Code 602 shows the empty state only when nothing is loaded, so a later page with
                // that code leaves the existing rows in place.
                if (error.equals("602") && historydata != null && historydata.size() == 0) {
                    Log.d("LOG", "mesto 2");
                    showemptydata();
                } else if (error.equals("103")) {
                    Utils.showAlert(
                            context,
                            getResources().getString(R.string.apidisabled),
                            getResources().getString(R.string.apihelptext));
                    // Code 103 shows the alert and then the empty state, whatever is already
                    // loaded.
                    Log.d("LOG", "mesto 3");
                    showemptydata();
                } else if (historydata == null && limit==0) {
                    showemptydata();
                }
            } else {
                // On success the empty block is hidden and the list and the search item are
                // restored before the rows are parsed.
                searchItem.setEnabled(true);
                emptyblock.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.VISIBLE);

                JSONArray result = (JSONArray) jsonObject
                        .get("result");
                Log.d("LOG", "history data result json " + result);
                parseHistoryData(result);
            }

        }

    }

    /**
     * Adds one entry per key of the response to graphdata, which GetGraphDatathread has just
     * replaced with an empty map. A key whose value is not an object, or that lacks "open" or
     * "sent", throws JSONException up to the task.
     */
    public void parseGraphData(JSONObject jsonObject) throws JSONException {

        Iterator<String> x = jsonObject.keys();
        while (x.hasNext()) {
            String key = x.next();

            JSONObject item = (JSONObject) jsonObject.get(key);

            String open = item.getString("open");
            String sent = item.getString("sent");

            // Заполняем статистические данные
            if (open != null && sent != null) {
                Map<String, String> stat = new HashMap<String, String>();
                stat.put("open", open);
                stat.put("sent", sent);
                graphdata.put(key, stat);
            }

        }

        // Draws and stores the data only when at least one entry was read.
        if (graphdata.size() > 0) {
            drawmainGraph();
            try {
                Log.d("LOG", "graphdata " + graphdata);
                Utils.writeObject(context, "historyGraphdata", graphdata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns each campaign object into a flat map of strings and adds it to historydata. It then
     * notifies the adapter and caches first unfiltered pages.
     */
    public void parseHistoryData(JSONArray result) throws JSONException {


        // Hides the keyboard once search results arrive.
        if (issearching) {
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }




        // A first page replaces both the list and the adapter; later pages append to the existing
        // list.
        if (limit == 0) {
            historydata = new ArrayList<Map>();
            mAdapter = new HistoryItemsAdapter(getActivity(), historydata);
            lv.setAdapter(mAdapter);
            Log.d("LOG", "historydatacreated");
        }

        // getString and getJSONObject throw when a key is missing. One malformed item ends the
        // loop, so the rows added so far stay in place without notify or caching.
        for (int i = 0; i < result.length(); i++) {
            JSONObject item = (JSONObject) result.get(i);
            Map<String, String> historyitem = new HashMap<String, String>();

            String id = item.getString("id");
            if (id != null && id.length() > 0) {
                historyitem.put("id", id);
            }

            String public_id = item.getString("public_id");
            if (public_id != null && public_id.length() > 0) {
                historyitem.put("public_id", public_id);
            }

            String name = item.getString("name");
            if (name != null) {
                historyitem.put("name", name);
            }

            // The message fields are copied only when the message object is non-empty; a missing
            // message key throws instead.
            JSONObject message = item.getJSONObject("message");


            if (message != null && message.length() > 0) {
                String body = message.getString("body");
                String sender_name = message.getString("sender_name");
                String sender_email = message.getString("sender_email");
                String subject = message.getString("subject");
                String list_id = message.getString("list_id");
                String list_name = message.getString("list_name");

                if (body != null) {
                    historyitem.put("body", body);
                }
                if (sender_name != null) {
                    historyitem.put("sender_name", sender_name);
                }
                if (sender_email != null) {
                    historyitem.put("sender_email", sender_email);
                }
                if (subject != null) {
                    historyitem.put("subject", subject);
                }
                if (list_id != null) {
                    historyitem.put("list_id", list_id);
                }
                if (list_name != null) {
                    historyitem.put("list_name", list_name);
                }
            }

            JSONObject statistics = null;


            // Without statistics, all seven counters are set to "0", so the adapter always finds
            // them.
            if (item.has("statistics")) {
                statistics = item.getJSONObject("statistics");
            } else {
                historyitem.put("sent", "0");
                historyitem.put("delivered", "0");
                historyitem.put("open", "0");
                historyitem.put("link", "0");
                historyitem.put("unsubscribe", "0");
                historyitem.put("error", "0");
                historyitem.put("complaint", "0");
            }

            if (statistics != null && statistics.length() > 0) {
                String sent = statistics.getString("sent");
                // Empty values and the literal "(null)" are normalized to "0", and the same is
                // done for every counter below.
                if (sent == null || sent.length() == 0 || sent.equals("(null)")) {
                    sent = "0";
                }

                String delivered = statistics.getString("delivered");
                if (delivered == null || delivered.length() == 0 || delivered.equals("(null)")) {
                    delivered = "0";
                }

                String open = statistics.getString("open");
                if (open == null || open.length() == 0 || open.equals("(null)")) {
                    open = "0";
                }

                String link = statistics.getString("link");
                if (link == null || link.length() == 0 || link.equals("(null)")) {
                    link = "0";
                }

                String unsubscribe = statistics.getString("unsubscribe");
                if (unsubscribe == null || unsubscribe.length() == 0 || unsubscribe.equals("(null)")) {
                    unsubscribe = "0";
                }

                String error = statistics.getString("error");
                if (error == null || error.length() == 0 || error.equals("(null)")) {
                    error = "0";
                }

                String complaint = statistics.getString("complaint");
                if (complaint == null || complaint.length() == 0 || complaint.equals("(null)")) {
                    complaint = "0";
                }


                if (sent.length() > 0) {
                    historyitem.put("sent", sent);
                }

                if (delivered.length() > 0) {
                    historyitem.put("delivered", delivered);
                }

                if (open.length() > 0) {
                    historyitem.put("open", open);
                }

                if (link.length() > 0) {
                    historyitem.put("link", link);
                }

                if (unsubscribe.length() > 0) {
                    historyitem.put("unsubscribe", unsubscribe);
                }

                if (error.length() > 0) {
                    historyitem.put("error", error);
                }

                if (complaint.length() > 0) {
                    historyitem.put("complaint", complaint);
                }
            }

            String status = item.getString("status");
            if (status != null) {
                historyitem.put("status", status);
            }

            String count = item.getString("count");
            if (count != null) {
                historyitem.put("count", count);
            }

            String tariff_email_qty = item.getString("tariff_email_qty");
            if (tariff_email_qty != null) {
                historyitem.put("tariff_email_qty", tariff_email_qty);
            }

            String paid_email_qty = item.getString("paid_email_qty");
            if (paid_email_qty != null) {
                historyitem.put("paid_email_qty", paid_email_qty);
            }

            String overdraft_price = item.getString("overdraft_price");
            if (overdraft_price != null) {
                historyitem.put("overdraft_price", overdraft_price);
            }

            String ovedraft_currency = item.getString("ovedraft_currency");
            if (ovedraft_currency != null) {
                historyitem.put("ovedraft_currency", ovedraft_currency);
            }

            // Both dates arrive as objects with a "date" field in "yyyy-MM-dd HH:mm:ss" form and
            // are shifted by the device's current time zone offset.
            JSONObject send_date = item.getJSONObject("send_date");
            String sdate = null;
            String strSendDate = null;
            if (send_date != null && send_date.length() > 0) {
                sdate = send_date.getString("date");

                SimpleDateFormat inputformat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");

                // getOffset includes daylight saving at the current moment; it is not taken at the
                // send date itself. For UTC+3, dif is 180 minutes.
                TimeZone mTimeZone = TimeZone.getDefault();
                // offset in minutes (raw offset + DST)
                int dif = mTimeZone.getOffset(new Date().getTime()) / 1000 / 60;

                Date dateds;

                try {
                    dateds = inputformat.parse(sdate);
                    SimpleDateFormat outupformat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    strSendDate = outupformat.format(dateds);

                    Date ndate = outupformat.parse(strSendDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(ndate);


                    // Only whole hours are added, so UTC+5:30 gives 330 / 60 = 5 and the 30
                    // minutes are dropped.
                    int hourstoadd = dif / 60;

                    calendar.add(Calendar.HOUR, hourstoadd);

                    Date datehourplus = calendar.getTime();

                    strSendDate = outupformat.format(datehourplus);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (strSendDate != null && strSendDate.length() > 0) {
                    historyitem.put("send_date", strSendDate);
                }
            }

            // Same conversion for the creation date; a parse failure leaves out "date_created".
            JSONObject date_created = item.getJSONObject("date_created");

            String cdate = null;
            if (date_created != null && date_created.length() > 0) {

                cdate = date_created.getString("date");

                SimpleDateFormat inputformat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");

                String dstrDate = null;

                TimeZone mTimeZone = TimeZone.getDefault();
                // offset in minutes (raw offset + DST)
                int dif = mTimeZone.getOffset(new Date().getTime()) / 1000 / 60;

                Date date;

                try {
                    date = inputformat.parse(cdate);
                    SimpleDateFormat outupformat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    dstrDate = outupformat.format(date);

                    Date ndate = outupformat.parse(dstrDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(ndate);

                    int hourstoadd = dif / 60;

                    calendar.add(Calendar.HOUR, hourstoadd);

                    Date datehourplus = calendar.getTime();

                    dstrDate = outupformat.format(datehourplus);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (dstrDate != null && dstrDate.length() > 0) {
                    historyitem.put("date_created", dstrDate);
                }

            }

            Log.d("LOG:", "sdate " + sdate);
            Log.d("LOG:", "name " + name);

            // Empty maps are not added; in practice a map always has entries here, because the
            // counters are always set.
            if (historydata != null && historyitem.size() > 0) {
                historydata.add(historyitem);
            }

        }
        mAdapter.notifyDataSetChanged();
        Log.d("LOG:", "historydata.size: " + historydata.size());
        try {
            // Only a first, unfiltered page is cached, so the stored list never holds later pages
            // or search results.
            if (limit == 0 && !issearching) {
                Utils.writeObject(context, "historydata", historydata);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the empty block instead of the list. During a search it shows the no-results text and
     * hides the create button. Otherwise it disables search and checks templates to choose between
     * createsending and emptytemplateblock.
     */
    public void showemptydata() {
        if (issearching) {
            createsending.setVisibility(View.GONE);
            nocampaignslbl.setText(getString(R.string.searchresultno));
            if (searchView!= null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        } else {

            nocampaignslbl.setText(getString(R.string.nocreatedmailings));
            searchItem.setEnabled(false);
            startGetTemplateRequest();
        }


        emptyblock.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.GONE);

        Log.d("LOG", "Showing empty data");

    }

    /**
     * Opens a browser intent with the account email, the Utils.MD5 digest of the stored password,
     * and the device language passed as query parameters.
     */
    public void gotoservice() {
        Intent i = new Intent(Intent.ACTION_VIEW);

        String login = account.get("email");
        String passwd = account.get("password");
        try {
            passwd = Utils.MD5(passwd);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String lang = Locale.getDefault().getLanguage();

        String url = "https://login.mailservice.example/members/login/index?login=" + Uri.encode(login) + "&pass=" + passwd + "&l=" + lang + "&utm_source=androidapp&utm_medium=emailapp&utm_campaign=topup&rUrl=%2Fmembers%2Femailservice%2F";


        Uri u = Uri.parse(url);
        i.setData(u);
        startActivity(i);
    }

    // Thread for backgroung thread
    private class GetTemplatesDatathread extends AsyncTask<String, Integer, Void> {

        /**
         * Set in the background and read in onPostExecute; it stays null when the request throws.
         */
        JSONArray templatesresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running = true;
        }

        @Override
        protected Void doInBackground(String... params) {

            String search = "";
            if (params.length > 0) {
                search = params[0];
            }
            try {
                // Uses the shared limit and perpage values, so it asks for the same page window as
                // the history list.
                templatesresult = Request.getTemplates(limit + "", perpage + "", search);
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
            // Views are touched only while the fragment is attached; a non-empty template list
            // shows createsending, and otherwise emptytemplateblock is shown.
            if (isAdded()) {
                swipeLayout.setRefreshing(false);
                Log.d("LOG", "templatesresult " + templatesresult);
                if (templatesresult != null && templatesresult.length() > 0) {
                    emptytemplateblock.setVisibility(View.GONE);
                    createsending.setVisibility(View.VISIBLE);
                } else {
                    emptytemplateblock.setVisibility(View.VISIBLE);
                    createsending.setVisibility(View.GONE);
                }
            }

            // running is cleared even when the fragment is detached, so later requests are not
            // blocked.
            running = false;
        }
    }

    // Thread for backgroung thread
    private class GetDataFromCachethread extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The pause only delays onPostExecute; nothing is loaded in the background.
                Thread.sleep(100);
            } catch (InterruptedException e) {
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
            if (isAdded()) {

                // The cached rows are shown first, and then the network request replaces them when
                // it arrives.
                getHistroyFromCache();
                startRequest();


            }
        }
    }

    // Thread for backgroung thread
    private class GetDatathread extends AsyncTask<String, Integer, Void> {

        /**
         * Holds the raw response; it is null when the request threw, and onPostExecute then takes
         * the empty path.
         */
        JSONObject historyresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            // An empty search string asks for the unfiltered list; SearchRequest passes the query
            // instead.
            String search = "";
            if (params.length > 0) {
                search = params[0];
            }
            try {
                historyresult = Request.getCampaign("" + limit,
                        "" + perpage, search);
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
            if (isAdded()) {
                try {
                    swipeLayout.setRefreshing(false);
                    // A non-empty response is rendered. Otherwise the empty state is shown, and
                    // MainActivity is asked to request, only on a first unfiltered page that has
                    // no rows.
                    if (historyresult != null && historyresult.length() > 0) {

                        renderresultdata(historyresult, "getCampaign");
                    } else {
                        if (historydata != null) {
                            if (limit == 0 && historydata.size() == 0 && !issearching) {
                                Log.d("LOG", "mesto 1");
                                showemptydata();
                                ((MainActivity) getActivity()).startRequest();
                            }
                        } else if (limit == 0 && !issearching) {
                            showemptydata();
                            ((MainActivity) getActivity()).startRequest();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // running is cleared before the graph request is started; otherwise
            // GetGraphdataRequest would see the flag still set and skip it.
            running = false;

            // The chart is refreshed only after a non-empty, first, unfiltered page.
            if (limit == 0 && !issearching && (historyresult != null && historyresult.length() > 0)) {
                GetGraphdataRequest();
            }


        }
    }

    // Thread for backgroung thread
    private class GetGraphDatathread extends AsyncTask<Void, Integer, Void> {

        /**
         * Holds the chart response; it is null when the request threw.
         */
        JSONObject graphresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeLayout.setRefreshing(true);
            running = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                graphresult = Request.getCampaignStatByPeriod("72");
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
            if (isAdded()) {
                try {

                    swipeLayout.setRefreshing(false);
                    if (graphresult != null && graphresult.length() > 0) {
                        // graphdata is replaced before parsing, so keys from an earlier response
                        // do not remain on the chart.
                        graphdata = new TreeMap<String, Map>();
                        renderresultdata(graphresult, "getCampaignStatByPeriod");
                    } else {
                        // With no data, the chart's empty text invites the user to pull down to
                        // refresh.
                        mChart.setNoDataText(getResources().getString(R.string.emptydata) + " " + getResources().getString(R.string.movedowntorefresh));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unlike the other tasks, running is cleared here only while the fragment is
                // attached.
                running = false;
            }
        }
    }
}
