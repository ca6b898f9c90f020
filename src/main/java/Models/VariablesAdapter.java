/*
 * Presents a map of variable names to values as rows, each showing a key as its title and the
 * key's value beside it. Row order follows the iteration order of the map's key set, which is
 * rebuilt as an array on each call. Whether that order stays stable therefore depends on the map
 * type supplied.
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

import java.util.Map;
import java.util.Set;

public class VariablesAdapter extends BaseAdapter {

    Context context;
    Map<String,String> data;
    private static LayoutInflater inflater = null;


    public VariablesAdapter(Context c, Map<String,String> array) {
        context = c;
        data = array;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Rows follow the map's key iteration order
         Set<String> keys = data.keySet();
        // The key set is copied to an array on every call, so a position maps to the same key only
        // while the map stays unchanged.
        String[] datakeys = keys.toArray(new String[keys.size()]);
        String key = datakeys[position];
        return data.get(key);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.vars_list_row, null);

        // The position indexes the key array, as in getItem. For a map that iterates keys x then
        // y, position 0 shows x with its value.
        Set<String> keys = data.keySet();
        String[] datakeys = keys.toArray(new String[keys.size()]);
        String key = datakeys[position];
        String value = data.get(key);

        TextView text = (TextView)vi.findViewById(R.id.title);
        text.setText(key);

        TextView valuelbl = (TextView)vi.findViewById(R.id.value);
        valuelbl.setText(value);

        return vi;
    }


    /**
     * The position is not read; only the "rowitem" layout of the given view gets the selected
     * colour.
     */
    public void selectRow(int position, View vi ) {


        if (vi == null) {
            vi = inflater.inflate(R.layout.ab_list_row, null);
        }
        LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));

    }
}
