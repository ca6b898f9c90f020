/*
 * Shows a list of maps as simple rows, each with one label set from the map's "email" value. A
 * view supplied by the list for recycling is reused instead of inflating a new one. selectRow
 * gives a row's "rowitem" layout the selected background colour.
 */
package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.ArrayList;
import java.util.Map;

public class RecipiantsListAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map> data;
    private static LayoutInflater inflater = null;


    public RecipiantsListAdapter(Context c, ArrayList<Map> array) {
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
        // A recycled view is reused as it is, and only its email label is rewritten so that it
        // matches the current position.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.simple_recipiant_list_row, null);
        Map<String, String> item = data.get(position);
        TextView emaillbl = (TextView)vi.findViewById(R.id.email);
        emaillbl.setText(item.get("email").toString());

        return vi;
    }

    /**
     * The position argument is not read; only the "rowitem" layout of the passed view is
     * recoloured.
     */
    public void selectRow(int position, View vi ) {


        if (vi == null) {
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        }
        LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));

    }
}
