/*
 * Lists a recipient's activity per task: a bracketed date, the task name and a status whose colour
 * and text both come from app resources keyed by the "sent_status" code. Rows are maps read by the
 * keys "date", "task_name" and "sent_status", and the last two must be present.
 */
package Models;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class RecipiantsActivityDataAdapter extends BaseAdapter{
    Context context;
    ArrayList<Map> data;

    private static LayoutInflater inflater = null;
    public RecipiantsActivityDataAdapter(Context context, ArrayList<Map> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        if(vi==null)
            vi = inflater.inflate(R.layout.recipiantactivitydata_list_row, null);

        Map<String, String> item = data.get(position);

        TextView datelbl = (TextView)vi.findViewById(R.id.datelbl);
        String sentdate = item.get("date");
        // The date is shown only when present; otherwise the label is cleared. "yyyy-MM-dd" becomes
        // "(dd.MM.yyyy)". A parse failure leaves strSendDate null, and the label reads "(null)".
        if (sentdate != null && sentdate.length() > 0) {
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd");
            String strSendDate = null;
            try {
                Date date = inputformat.parse(sentdate);
                SimpleDateFormat outupformat = new SimpleDateFormat("dd.MM.yyyy");
                strSendDate = outupformat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            datelbl.setText("("+strSendDate+")");
        }
        else {
            datelbl.setText("");
        }

        TextView taskname = (TextView)vi.findViewById(R.id.taskname);
        taskname.setText(item.get("task_name").toString());

        TextView statuslbl = (TextView)vi.findViewById(R.id.status);
        String status = item.get("sent_status").toString();
        //Load status colors from resources
        String[] sColors = inflater.getContext().getResources().getStringArray(R.array.scolors);
        // The status string is used as an index into the scolors array, so it must be a decimal
        // number below the array's length: status "3" takes the fourth entry and parses it as a
        // colour string such as "#RRGGBB".
        statuslbl.setTextColor(Color.parseColor(sColors[Integer.parseInt(status)]));

        // The same code also names a string resource, so status "3" looks up the string named
        // senders3.
        int statusstrId = inflater.getContext().getResources().getIdentifier("senders" + status, "string",  inflater.getContext().getPackageName());
        String svalue = inflater.getContext().getResources().getString(statusstrId);
        // An empty string resource hides the status line and centres the task name vertically;
        // otherwise the status shows under a bottom-aligned task name. Both branches set gravity
        // and visibility so recycled rows stay consistent.
        if (svalue.length() > 0) {
            statuslbl.setText(svalue);
            statuslbl.setVisibility(View.VISIBLE);
            taskname.setGravity(Gravity.BOTTOM);
        } else {
            statuslbl.setVisibility(View.GONE);
            taskname.setGravity(Gravity.CENTER_VERTICAL);
        }

        return vi;
    }
    /**
     * Sets the selected background on the rowitem layout of the given row; nothing about the
     * selection is kept in the adapter.
     */
    public void selectRow(int position, View convertView){
        View vi=convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        LinearLayout row = (LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
    }

}
