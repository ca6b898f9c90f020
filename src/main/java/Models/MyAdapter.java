/*
 * Drives a navigation drawer list built from parallel title and icon arrays, with a header row for
 * the account's name and email at the top and a footer row at the end. getItemViewType assigns the
 * row kind from the position, onCreateViewHolder inflates the matching layout and onBindViewHolder
 * fills it. The selected position and the account map are static, so every instance shares them
 * and selectitem can change the selection without an adapter reference.
 */
package Models;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.HashMap;
import java.util.Map;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

    private String mNavTitles[];
    private int mIcons[];
    /**
     * Replaced by each constructor; the header reads its "name" and "email" keys.
     */
    static Map<String, String> account = new HashMap<String, String>();
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    LayoutInflater headerinflater;
    Context context;
    /**
     * An adapter position that counts the header as 0, so the first menu item is selected with 1.
     */
    public static int mSelectedPosition  = 0;

    /**
     * Holderid records the row kind, and only the views of that kind are looked up, so the other
     * fields stay null and must not be used for another kind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        int Holderid;
        LinearLayout usernamearea;
        TextView Name, textView;
        TextView email;
        RelativeLayout menurow;
        ImageView imageView;
        public ViewHolder(View itemView,int ViewType) {
            super(itemView);
            if (ViewType == TYPE_ITEM) {
                menurow = (RelativeLayout)itemView.findViewById(R.id.menurow);
                textView = (TextView) itemView.findViewById(R.id.menuname);
                imageView = (ImageView) itemView.findViewById(R.id.menuicon);
                Holderid = TYPE_ITEM;
            }
            else if (ViewType == TYPE_HEADER) {
                usernamearea = (LinearLayout)itemView.findViewById(R.id.usernamearea);
                Name = (TextView) itemView.findViewById(R.id.name);
                email = (TextView) itemView.findViewById(R.id.email);
                Holderid = TYPE_HEADER;
            }
            else if (ViewType == TYPE_FOOTER)
                Holderid = TYPE_FOOTER;
        }
    }

    public MyAdapter(String Titles[], int Icons[], Map<String, String> accountdata, Context c, int pos) {
        mNavTitles = Titles;
        mIcons = Icons;
        account = accountdata;
        context = c;
        mSelectedPosition = pos;
    }
    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_layout, parent, false);
            return new ViewHolder(v,viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            return new ViewHolder(v,viewType);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menufooter, parent, false);
            return new ViewHolder(v,viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.Holderid == TYPE_ITEM) {
            if (mSelectedPosition == position) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.menuselected));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            Log.d("LOG", "mSelectedPosition " + mSelectedPosition);
            // Menu items start at position 1 after the header, so position p reads index p - 1 of
            // both arrays, and the two arrays must be the same length.
            holder.textView.setText(mNavTitles[position - 1]);
            holder.imageView.setImageResource(mIcons[position - 1]);
        }
        else if (holder.Holderid == TYPE_HEADER ) {
            String usern = account.get("name");
            // A missing or empty name hides the name line; the email is set either way.
            if (usern != null && usern.length() > 0) {
                holder.Name.setText(usern);
                holder.Name.setVisibility(View.VISIBLE);
            } else
                holder.Name.setVisibility(View.GONE);
            holder.email.setText(account.get("email"));
            Log.d("LOG", "useremail " + account.get("email") );
        }
    }

    /**
     * Only stores the new position; rows show it once they are bound again.
     */
    public static void selectitem(int pos) {
        mSelectedPosition = pos;
    }
    @Override
    public int getItemCount() {
        // Two extra rows for the header and footer, so three titles give five rows.
        return mNavTitles.length+2;
    }
    @Override
    public int getItemViewType(int position) {
        // Checked first so the last position becomes the footer: with three titles, position 4
        // exceeds the length and is the footer, 0 is the header and 1 to 3 are items.
        if (position > mNavTitles.length) {
            return TYPE_FOOTER;
        }

        if (position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }
    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
