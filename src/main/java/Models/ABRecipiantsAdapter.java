/*
 * Shows a list of recipients, each a map of strings, as rows with the email and a second label
 * under it. A status of "1" fills the label with the recipient's variables rendered as HTML; any
 * other status fills it from a string resource chosen by the status. When the label text is empty
 * the label is hidden and the email is centred vertically; otherwise the email sits at the bottom.
 * selectRow paints a row's rowitem layout with the selected colour.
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

public class ABRecipiantsAdapter extends BaseAdapter {

    Context context;
    ArrayList<Map> data;
    /**
     * Static, so every instance uses the inflater set by the most recently constructed adapter.
     */
    private static LayoutInflater inflater = null;

    public ABRecipiantsAdapter( Context context, ArrayList<Map> data){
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
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        }

        Map<String,String> recipient = this.data.get(position);

        TextView emaillbl = (TextView) vi.findViewById(R.id.email);
        emaillbl.setText(recipient.get("email").toString());

        TextView varsstatuslbl = (TextView) vi.findViewById(R.id.variableslabl);
        // Made visible on every call because a recycled row may still have it hidden from an
        // earlier recipient.
        varsstatuslbl.setVisibility(View.VISIBLE);

        String status = recipient.get("status").toString();
        String svalue="";

        if  (status.equals("1")){
            svalue = recipient.get("variables");
            // An empty list written as "[]" counts as no variables, so the label is hidden.
            if(svalue.equals("[]")){
                svalue = "";
            }
            if(svalue.length()>0){
                varsstatuslbl.setText(Html.fromHtml(svalue));
                emaillbl.setGravity(Gravity.BOTTOM);
            }
            else
            {
                varsstatuslbl.setVisibility(View.GONE);
                emaillbl.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        else
        {
            // Status text comes from the string resource "address<status>"
            int statusstrId = inflater.getContext().getResources().getIdentifier ("address"+status, "string", inflater.getContext().getPackageName());
            // If no matching resource exists, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            svalue = inflater.getContext().getResources().getString(statusstrId);
            if(svalue.length()>0){
                varsstatuslbl.setText(svalue);
                emaillbl.setGravity(Gravity.BOTTOM);
            }
            else
            {
                varsstatuslbl.setVisibility(View.GONE);
                emaillbl.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        return vi;

    }

    public void selectRow(int position, View convertView){
        View vi = convertView;
        if(vi == null)
        {
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        }
        LinearLayout row = (LinearLayout) vi.findViewById(R.id.rowitem);
        // Only the rowitem layout's background changes; with a null convertView a new row is
        // inflated and coloured instead.
        row.setBackgroundColor(this.context.getResources().getColor(R.color.selecetd));
    }
}
