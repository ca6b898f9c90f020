/*
 * Renders send-history rows from maps of strings: a reformatted send date, a status label, a
 * colour scheme chosen by status code, the list and task names and three counters. The status
 * drives three things in getView: a string resource looked up by name, a "planned" override for
 * future sends with status 2, and one of three colour groups. addHistoryData swaps in a new list,
 * and selectRow tints a row's hitem layout.
 */
package Models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class HistoryItemsAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map> data;
    private static LayoutInflater inflater = null;
    public HistoryItemsAdapter(Context context, ArrayList<Map> mdata) {
        this.context = context;
        data = mdata;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * The old list is emptied before the reference is replaced, so any other holder of that list
     * object sees it empty afterwards.
     */
    public void addHistoryData(ArrayList<Map> mdata) {
        data.clear();
        data = mdata;
    }

    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(vi == null) {
            vi = inflater.inflate(R.layout.history_rowitem, null);
        }
        if (position <= data.size()) {
            Map<String, String> historyitem = data.get(position);
            //get send_date
            String sentdate = historyitem.get("send_date");
            TextView send_date = (TextView)vi.findViewById(R.id.send_date);
            // Converts the "yyyy-MM-dd HH:mm:ss" form into day.month.year separated by dots; if
            // parsing fails the stack trace is printed and strDate stays null, which leaves the
            // label empty.
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            String strDate = null;
            try {
                date = inputformat.parse(sentdate);
                SimpleDateFormat outupformat = new SimpleDateFormat("dd.MM.yyyy");
                strDate = outupformat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            send_date.setText(strDate);

            //get status
            String status = historyitem.get("status").toString();
            // The status code picks a string resource by name, so status "5" looks up the string
            // named s5 in this package.
            int statid = inflater.getContext().getResources().getIdentifier("s" + status, "string", inflater.getContext().getPackageName());

            TextView statuslbl = (TextView)vi.findViewById(R.id.statustext);
            Date currdate = new Date();
            // A status of "2" whose send time is later than now is shown as planned instead of its
            // own status string.
            if (status.equals("2") && date.after(currdate))
                statuslbl.setText(inflater.getContext().getResources().getString(R.string.planned));
            else
                statuslbl.setText(statid);
            Drawable statusbgcolor;
            Drawable statusicon;
            int statuscolor;
            // Codes 3, 4, 8 and 23 get the green scheme, 5, 6, 12, 16 and 25 the red one, and
            // every other code yellow; the chosen colour is applied to both the status text and
            // the date text.
            if (status.equals("3") || status.equals("23") || status.equals("4") || status.equals("8")) {
                //green color status
                statusbgcolor = inflater.getContext().getResources().getDrawable( R.drawable.greentopstatus);
                statuscolor = inflater.getContext().getResources().getColor(R.color.gstatus);
                statusicon = inflater.getContext().getResources().getDrawable(R.drawable.i_status_ok);
            }
            else if (status.equals("5") || status.equals("6") || status.equals("12") || status.equals("16") || status.equals("25")) {
                //red color status
                statusbgcolor = inflater.getContext().getResources().getDrawable( R.drawable.redtopstatus);
                statuscolor = inflater.getContext().getResources().getColor(R.color.rstatus);
                statusicon = inflater.getContext().getResources().getDrawable(R.drawable.i_status_danger);
            } else {
                //yellow color status
                statusbgcolor = inflater.getContext().getResources().getDrawable(R.drawable.yellowtopstatus);
                statuscolor = inflater.getContext().getResources().getColor(R.color.ystatus);
                statusicon = inflater.getContext().getResources().getDrawable(R.drawable.i_status_pending);
            }
            statuslbl.setTextColor(statuscolor);
            send_date.setTextColor(statuscolor);
            ImageView statico = (ImageView)vi.findViewById(R.id.staticon);
            statico.setImageDrawable(statusicon);

            LinearLayout statusbgview = (LinearLayout)vi.findViewById(R.id.statusbgview);
            // The top background drawable, icon and text colours are all set again on each bind,
            // so recycled rows do not keep the previous status look.
            statusbgview.setBackgroundDrawable(statusbgcolor);

            TextView bookname = (TextView)vi.findViewById(R.id.bookname);
            bookname.setText(historyitem.get("list_name"));

            TextView taskname = (TextView)vi.findViewById(R.id.taskname);
            taskname.setText(historyitem.get("name"));

            // The delivered, open and link counts are shown as the raw strings from the map.
            TextView deliveredcnt = (TextView)vi.findViewById(R.id.deliveredcnt);
            TextView openscnt = (TextView)vi.findViewById(R.id.openscnt);
            TextView translitionscnt = (TextView)vi.findViewById(R.id.translitionscnt);
            deliveredcnt.setText(historyitem.get("delivered"));
            openscnt.setText(historyitem.get("open"));
            translitionscnt.setText(historyitem.get("link"));
        }
        return vi;
    }
    /**
     * Sets the background of the hitem layout in the given row to the selected colour; the
     * adapter's data is left untouched.
     */
    public void selectRow(int position, View convertView){
        View vi=convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.history_rowitem, null);
        LinearLayout row = (LinearLayout)vi.findViewById(R.id.hitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
    }

}
