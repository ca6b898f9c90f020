/*
 * Binds a list of recipient maps to list rows and reuses inflated rows through a holder stored in
 * each view's tag. Each row shows the "name" and "phone" values and a check image chosen by the
 * "checked" flag. It also shows a section letter from "letter", but only where that letter differs
 * from the previous item's. The list given to the constructor is kept by reference and read again
 * on every getView call.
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

public class RecipiantsAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map<String, String>> data;
    private static LayoutInflater inflater = null;
    /**
     * Keeps a row's child views so that a recycled row needs no further findViewById lookups.
     */
    public static class ViewHolder {  
        public TextView rname;
        public TextView remail;
        public TextView sectionletter;
        public ImageView checkimage;
    }

    ViewHolder holder;
    public RecipiantsAdapter(Context c, ArrayList<Map<String, String>> array) {
        context = c;
        data = array;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A null vi means a new row is inflated and its holder is stored as the tag. Otherwise the
     * holder is read back from the recycled row's tag before any fields are set.
     */
    public View getView(int position, View vi, ViewGroup parent) {
        holder=null;
        if (vi == null) {
            vi = inflater.inflate(R.layout.recipiant_row, null);
            holder = new ViewHolder();
            holder.rname = (TextView)vi.findViewById(R.id.rname);
            holder.remail = (TextView)vi.findViewById(R.id.remail);
            holder.sectionletter = (TextView)vi.findViewById(R.id.sectionletter);
            holder.checkimage = (ImageView)vi.findViewById(R.id.checkimage);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }
        Map<String, String> recipiant =  data.get(position);
        // For position 0 the previous letter stays empty, and the position check below shows the
        // header regardless.
        String flold = "";
        if (position > 0) {
            Map<String, String> recipiantpre =  data.get(position-1);
            if(recipiantpre != null) {
                flold = recipiantpre.get("letter");
            }

        }

        holder.rname.setText(recipiant.get("name"));
        holder.remail.setText(recipiant.get("phone"));
        String fl =recipiant.get("letter");
        // Show the section letter only on the first row of each letter group
        if (flold.equals(fl) && position != 0) {
            holder.sectionletter.setVisibility(View.GONE);
        } else {
            holder.sectionletter.setText(fl);
            holder.sectionletter.setVisibility(View.VISIBLE);
        }

        // Only the exact value "0" gives the unchecked image; any other value gives the checked
        // one.
        if (recipiant.get("checked").equals("0")) {
            holder.checkimage.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.cb_rounded_unchecked));
        } else {
            holder.checkimage.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.cb_rounded_checked));
        }

        return vi;
    }


    /**
     * Paints the "rowitem" layout of the given view with the selected colour; the position
     * argument is not read.
     */
    public void selectRow(int position, View vi ) {


        if (vi == null) {
            vi = inflater.inflate(R.layout.recipiant_row, null);
        }
        LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));

    }
}
