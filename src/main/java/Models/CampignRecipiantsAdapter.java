/*
 * Shows campaign recipients, each a map of strings, as rows with the email, a status label and a
 * status icon. getView inflates a row only when none is recycled and keeps its three views in a
 * ViewHolder stored as the row's tag, so later calls skip the findViewById lookups. The label text
 * comes from a string resource named "senders" plus the status, and a fixed set of statuses picks
 * an icon. selectRow paints a row's rowitem layout with the selected colour.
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

public class CampignRecipiantsAdapter extends BaseAdapter {

    Context context;
    ArrayList<Map> data;
    private static LayoutInflater inflater = null;

    /**
     * Overwritten at the start of every getView call; it only carries the current row's holder
     * within that call.
     */
    ViewHolder holder;

    public CampignRecipiantsAdapter( Context context, ArrayList<Map> data){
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

        holder = null;

        if(convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.campaign_recipiant_list_row, null);

            holder = new ViewHolder();
            holder.emaillbl = (TextView) convertView.findViewById(R.id.email);
            holder.statuslbl = (TextView) convertView.findViewById(R.id.statuslabl);
            holder.statusico = (ImageView) convertView.findViewById(R.id.statusico);

            // The tag lets a recycled convertView hand back its holder in the else branch.
            convertView.setTag(holder);
            }
        else{
            holder = (ViewHolder)convertView.getTag();

        }

        Map<String,String> recipient = this.data.get(position);

        holder.emaillbl.setText(recipient.get("email").toString());

        String status = recipient.get("status").toString();

        int statusstrId = this.inflater.getContext().getResources().getIdentifier ("senders"+status, "string", this.inflater.getContext().getPackageName());
        // Example: status "3" reads the resource senders3; a missing resource gives id 0, and
        // getString throws Resources.NotFoundException.
        String svalue = inflater.getContext().getResources().getString(statusstrId);

        // Status "2" never shows a label, even when its resource has text; an empty resource also
        // hides it.
        if ((svalue.length() <= 0) || (status.equals("2"))) {
            holder.statuslbl.setVisibility(View.GONE);
        }
        else
        {
            holder.statuslbl.setText(svalue);
            holder.statuslbl.setVisibility(View.VISIBLE);
        }

        // Made visible first because a recycled row may have had it hidden; the final else hides
        // it again for statuses without an icon.
        holder.statusico.setVisibility(View.VISIBLE);
        // Statuses 5, 11, 12, 3 and 4 map to the unsubscribe, spam, alert, open and click icons.
        if (status.equals("5")) {
            holder.statusico.setImageDrawable(this.inflater.getContext().getResources().getDrawable(R.drawable.ic_status_unsubscribe));
        }
        else if  (status.equals("11")) {
            holder.statusico.setImageDrawable(this.inflater.getContext().getResources().getDrawable(R.drawable.ic_status_spam));
        }
        else if  (status.equals("12")) {
            holder.statusico.setImageDrawable(this.inflater.getContext().getResources().getDrawable(R.drawable.ic_status_alert));
        }
        else if  (status.equals("3")) {
            holder.statusico.setImageDrawable(this.inflater.getContext().getResources().getDrawable(R.drawable.ic_status_open));
        }
        else if  (status.equals("4")) {
            holder.statusico.setImageDrawable(this.inflater.getContext().getResources().getDrawable(R.drawable.ic_status_click));
        }
        else {
            holder.statusico.setVisibility(View.GONE);
        }

        return convertView;

    }

    public void selectRow(int position, View convertView){
        View vi = convertView;
        if(vi == null)
        {
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        }
        LinearLayout row = (LinearLayout) vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(this.context.getResources().getColor(R.color.selecetd));
    }

    /**
     * Caches a row's three views and is created once per inflated row.
     */
    public static class ViewHolder {

        public TextView emaillbl;
        public TextView statuslbl;
        public ImageView statusico;

    }
}
