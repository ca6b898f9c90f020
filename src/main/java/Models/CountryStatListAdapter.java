/*
 * Shows per-country counts as rows of country name and count, in the order of the list it is
 * given. The name is resolved from the code by CampaignActivity.getCountryNamebyCode, and each
 * row's trailing image is hidden. selectRow paints a row's rowitem layout with the selected
 * colour.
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

import com.brivotix.brivotix.CampaignActivity;
import com.brivotix.brivotix.R;

import java.util.List;
import java.util.Map;

/**
 * Lists per-country counts: each entry is a count and its country code.
 */
public class CountryStatListAdapter extends BaseAdapter {

    Context context;
    List<Map.Entry<Integer, String>> data;
    private static LayoutInflater inflater = null;

    /**
     * The list is kept by reference and must not be null, since getCount reads its size.
     */
    public CountryStatListAdapter( Context context, List<Map.Entry<Integer, String>> data){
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
        // The item returned is the country code.
        return this.data.get(position).getValue();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered.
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
        Integer cvalue = this.data.get(position).getKey();
        String cc = this.data.get(position).getValue();

        String cname = CampaignActivity.getCountryNamebyCode(cc);

        TextView text = (TextView) vi.findViewById(R.id.title);
        text.setText( cname);

        TextView value = (TextView) vi.findViewById(R.id.value);
        // The count is the entry's key, shown as plain text.
        value.setText(cvalue + "");

        ImageView button = (ImageView) vi.findViewById(R.id.button);
        // The same row layout is used by ErorsListAdapter, which shows this image; here it is
        // hidden on every call.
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
