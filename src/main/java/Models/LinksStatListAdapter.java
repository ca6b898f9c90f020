/*
 * Backs a statistics list with map entries, reusing the campaign statistics row layout and hiding
 * its button and arrow icon. The entry list is held by reference, so its order and size at draw
 * time decide the rows.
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

import java.util.List;
import java.util.Map;

/**
 * Shows each entry as a row: the string value as the title and the Integer key as the value, in
 * the order of the list.
 */
public class LinksStatListAdapter extends BaseAdapter{
    Context context;
    List<Map.Entry<Integer, String>> data;
    private static LayoutInflater inflater = null;
    public LinksStatListAdapter(Context context, List<Map.Entry<Integer, String>> data) {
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
        // Returns the entry's string, not the key.
        return data.get(position).getValue();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.campaignstat_list_row, null);

        Integer cvalue = data.get(position).getKey();
        String cname = data.get(position).getValue();

        TextView text = (TextView)vi.findViewById(R.id.title);

        text.setText(cname);
        TextView value = (TextView)vi.findViewById(R.id.value);
        // Concatenating with an empty string turns the Integer into text, so 42 becomes "42", and
        // a null key would show as "null".
        value.setText(cvalue+"");
        ImageView button = (ImageView)vi.findViewById(R.id.button);
        // Both icons are hidden on every bind, so no row of this list shows them, whether recycled
        // or new.
        button.setVisibility(View.GONE);
        ImageView arrowico = (ImageView)vi.findViewById(R.id.arrowico);
        arrowico.setVisibility(View.GONE);
        return vi;
    }
    /**
     * Tints the rowitem layout of the given row with the selected colour; the adapter keeps no
     * record of which row is selected.
     */
    public void selectRow(int position, View convertView){
        View vi=convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.ab_list_row, null);

        LinearLayout row = (LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
    }

}
