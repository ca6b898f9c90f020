/*
 * Shows error counts as rows of status text, count and a status-specific image. Both the text and
 * the image are looked up by name from the status id: a string resource "senders" plus the id, and
 * a drawable "errbtn" plus the id. getItem returns the status id, and selectRow paints a row's
 * rowitem layout with the selected colour.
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
 * Lists error counts: each entry is a count and its status id, in the order of the list.
 */
public class ErorsListAdapter extends BaseAdapter {

    Context context;
    List<Map.Entry<Integer, String>> data;
    private static LayoutInflater inflater = null;

    public ErorsListAdapter( Context context, List<Map.Entry<Integer, String>> data){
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

        // The item is the status id, not the count.
        return this.data.get(position).getValue();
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
            vi = inflater.inflate(R.layout.campaignstat_list_row, null);
        }

        Integer key = this.data.get(position).getKey();
        String statusid = this.data.get(position).getValue();
        // Example: status id "11" reads senders11 here and errbtn11 below; a missing resource
        // gives id 0, and the lookup throws Resources.NotFoundException.
        int statid = this.inflater.getContext().getResources().getIdentifier("senders"+statusid, "string", this.inflater.getContext().getPackageName());

        TextView text = (TextView) vi.findViewById(R.id.title);
        text.setText( this.inflater.getContext().getResources().getString(statid));

        TextView value = (TextView) vi.findViewById(R.id.value);
        // The entry's key, for example 42, becomes the text "42".
        value.setText(key + "");

        ImageView button = (ImageView) vi.findViewById(R.id.button);
        int errdr = this.inflater.getContext().getResources().getIdentifier("errbtn"+statusid, "drawable", this.inflater.getContext().getPackageName());

        // Set as the background rather than the image source, and on every call, so recycled rows
        // take the current status's picture.
        button.setBackgroundDrawable(this.inflater.getContext().getResources().getDrawable(errdr));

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
