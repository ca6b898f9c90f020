/*
 * Lists sender entries, each a map with "email", "name" and "active" values, as rows showing the
 * email, the name and a lock icon. Recycled rows are reused. Every field is rewritten on each
 * call, so no text or icon state carries over from a row's earlier item. selectRow colours a row's
 * "rowitem" layout as selected.
 */
package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.ArrayList;
import java.util.Map;

public class SenderNamesAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map> data;
    private static LayoutInflater inflater = null;

    public SenderNamesAdapter(Context c, ArrayList<Map> array) {
        context = c;
        data = array;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.sendername_row, null);
        // The raw map is read as String values, and each value is turned into text with toString
        // before use.
        Map<String, String> item = data.get(position);
        TextView senderemail = (TextView)vi.findViewById(R.id.senderemail);
        senderemail.setText(item.get("email").toString());

        TextView sendername = (TextView)vi.findViewById(R.id.sendername);
        String uname = item.get("name").toString();
        // An empty name clears the label.
        if (uname != null && uname.length() > 0) {
            sendername.setText(uname);
        }
        else {
            sendername.setText("");
        }

        // Inactive senders are marked with a lock icon
        String status = item.get("active").toString();
        ImageView lockicon = (ImageView)vi.findViewById(R.id.lockicon);
        // Only the exact status "0" shows the icon and any other value hides it, so a recycled row
        // does not keep the icon from an earlier item.
        if (status.equals("0")) {
            lockicon.setVisibility(View.VISIBLE);
        } else {
            lockicon.setVisibility(View.GONE);
        }

        return vi;
    }


    /**
     * The position is not read; only the background of the view's "rowitem" layout changes.
     */
    public void selectRow(int position, View vi ) {


        if (vi == null) {
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        }
        LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));

    }
}
