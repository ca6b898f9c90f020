/*
 * Shows one editable row per variable name, taking row order from the keys of the type map and
 * each row's value from the data map. Both maps are replaced by the ones passed in, so rows follow
 * the iteration order of the caller's type map. getView fills the title with the name and the
 * EditText with the value or an empty string, and it picks a numeric or text keyboard from the
 * variable's type.
 */
package Models;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EditVariablesAdapter extends BaseAdapter {
    Map<String, String> data = new TreeMap<>();
    Map<String, String> variablestype = new TreeMap<>();
    private int lastFocussedPosition = -1;
    private Handler handler = new Handler();
    Context context;
    private static LayoutInflater inflater = null;

    public EditVariablesAdapter( Context context, Map<String, String> data, Map<String, String> vdata){
        this.context = context;
        this.data = data;
        this.variablestype = vdata;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Rows are counted by type entry, so a value with no type entry never gets a row, and a
        // type with no value gets an empty editor.
        return this.variablestype.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows follow the types map, so the position picks its name and the value is looked up.
        Set<String> keys = this.variablestype.keySet();
        String[] datakeys = keys.toArray(new String[keys.size()]);
        String key = datakeys[position];
        return this.data.get(key);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if(vi == null)
        {
            vi = inflater.inflate(R.layout.edit_vars_list_row, null);
        }

        Set<String> keys = this.variablestype.keySet();
        // The key array is rebuilt on every call, so each position copies all of the keys.
        String[] datakeys = keys.toArray(new String[keys.size()]);
        String key = datakeys[position];
        String value = this.data.get(key);
        String type = this.variablestype.get(key);

        TextView text = (TextView) vi.findViewById(R.id.title);
        text.setText(key);

        EditText editor = (EditText) vi.findViewById(R.id.editText);

        if (value != null){
            editor.setText(value);
        }
        else{
            // A recycled row would otherwise keep another key's value.
            editor.setText("");
        }
        editor.setTextIsSelectable(true);

        // Only the exact type "number" gets a numeric keyboard; any other type string gets plain
        // text input.
        if (!type.equals("number")){
            editor.setRawInputType(InputType.TYPE_CLASS_TEXT);
        }
        else{
            editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        editor.setCursorVisible(true);

        return vi;

    }

}
