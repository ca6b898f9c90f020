/*
 * Feeds a list view with one row per recipient map, reading the "name" and "variables" keys and
 * laying the row out by whether variables text is present. The list is used by reference, so the
 * rows and their count follow whatever the caller holds in it.
 */
package Models;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.ArrayList;
import java.util.Map;

public class FullRecipiantAdapter extends BaseAdapter{
    Context context;
    ArrayList<Map> data;
    /**
     * Static, so each new adapter replaces it for all instances, and every adapter inflates with
     * the context of the latest one constructed.
     */
    private static LayoutInflater inflater = null;
    public FullRecipiantAdapter(Context context, ArrayList<Map> data) {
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
            vi = inflater.inflate(R.layout.fullrecipiant_ab_list_row, null);

        // The map must hold non-null "name" and "variables" values, since both are dereferenced
        // below.
        Map<String, String> recipient = data.get(position);

        TextView emaillbl = (TextView)vi.findViewById(R.id.email);
        emaillbl.setText(recipient.get("name").toString());
        TextView varsstatuslbl = (TextView)vi.findViewById(R.id.variableslabl);
        String svalue = recipient.get("variables");
        // Both branches set gravity and visibility, so a recycled row never keeps the layout of
        // the recipient it showed before. Non-empty variables text is parsed as HTML, so markup in
        // it renders styled rather than as raw tags.
        if (svalue.length() > 0) {
            emaillbl.setGravity(Gravity.BOTTOM);
            varsstatuslbl.setText(Html.fromHtml(svalue));
            varsstatuslbl.setVisibility(View.VISIBLE);
        } else {
            emaillbl.setGravity(Gravity.CENTER_VERTICAL);
            varsstatuslbl.setVisibility(View.GONE);
        }
        return vi;
    }
    public void selectRow(int position, View convertView){
        View vi=convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        LinearLayout row = (LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
    }

}
