/*
 * Shows address books, each a map of strings, as rows with the book's name and its total and
 * active email counts, read from the "name", "all_email_qty" and "active_email_qty" values.
 * getItem returns the whole map for a position, and the item id is the position itself. selectRow
 * paints a given row's rowitem layout with the selected colour, inflating a new row when none is
 * passed.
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

public class AddressBookAdapter extends BaseAdapter {

    Context context;
    ArrayList<Map> data;
    /**
     * Static and shared by every instance; each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    public AddressBookAdapter( Context context, ArrayList<Map> data){
        this.context = context;
        this.data = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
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
            vi = inflater.inflate(R.layout.ab_list_row, null);
        }

        Map<String,String> ab = this.data.get(position);


        TextView text = (TextView) vi.findViewById(R.id.title);
        // Values are passed to setText as stored; a missing key passes null.
        text.setText( ab.get("name"));

        TextView all_email_qty = (TextView) vi.findViewById(R.id.all_email_qty);
        all_email_qty.setText(ab.get("all_email_qty"));

        TextView active_email_qty = (TextView) vi.findViewById(R.id.active_email_qty);
        active_email_qty.setText(ab.get("active_email_qty"));

        return vi;

    }

    public void selectRow(int position, View convertView){
        View vi = convertView;
        if(vi == null)
        {
            vi = inflater.inflate(R.layout.ab_list_row, null);
        }
        LinearLayout row = (LinearLayout) vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(this.context.getResources().getColor(R.color.selecetd));
    }
}
