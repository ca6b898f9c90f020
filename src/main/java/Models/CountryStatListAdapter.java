package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.CampaignActivity;
import com.brivotix.brivotix.R;

import java.util.Map;
import java.util.Set;

/**
 * Lists per-country counts. The map is keyed by count, so two countries with the same count cannot
 * both be present; a later put replaces the earlier one.
 */
public class CountryStatListAdapter extends BaseAdapter {

    Context context;
    Map<Integer, String> data;
    private static LayoutInflater inflater = null;

    public CountryStatListAdapter( Context context, Map<Integer, String> data){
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
        // Position indexes the key iteration order of the map passed in. The item returned is the
        // country code.
        Set<Integer> keys = this.data.keySet();
        Integer[] datakeys = keys.toArray(new Integer[keys.size()]);
        Integer key = datakeys[position];
        String statusid = this.data.get(key);
        return statusid;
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

        // Keys are the counts, values the country codes
        Set<Integer> keys = this.data.keySet();
        Integer[] datakeys = keys.toArray(new Integer[keys.size()]);
        Integer cvalue = datakeys[position];
        String cc = this.data.get(cvalue);

        String cname = CampaignActivity.getCountryNamebyCode(cc);

        TextView text = (TextView) vi.findViewById(R.id.title);
        text.setText( cname);

        TextView value = (TextView) vi.findViewById(R.id.value);
        // The count is the map key, shown as plain text.
        value.setText(cvalue + "");

        ImageView button = (ImageView) vi.findViewById(R.id.button);
        // The trailing button of this shared layout is not used for countries.
        button.setVisibility(View.GONE);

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
