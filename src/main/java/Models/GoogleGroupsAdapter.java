/*
 * Backs a list view with the given list itself, without copying it; positions double as ids and
 * recycled rows are refilled in place.
 */
package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists Google contact groups. Each map carries "id", "link" and "title"; a row shows the title.
 */
public class GoogleGroupsAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map> data;
    /**
     * Static, so every instance shares one inflater, replaced by each new adapter with one from
     * its own context.
     */
    private static LayoutInflater inflater = null;

    public GoogleGroupsAdapter(Context context, ArrayList<Map> data) {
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
        // The position is the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (vi == null) {
            // Inflated with no parent, so the row's root layout parameters are not applied from
            // the list.
            vi = inflater.inflate(R.layout.google_group_list_row, null);
        }

        TextView title = (TextView) vi.findViewById(R.id.grouptitle);

        // The raw map is treated as holding strings, so "title" must be a string.
        Map<String, String> group = data.get(position);
        title.setText(group.get("title"));

        return vi;
    }

}
