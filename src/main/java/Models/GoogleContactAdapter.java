/*
 * Lists contacts with a checkbox each, checked when the contact's email is among the chosen
 * strings the caller passed in. The host context must be a GoogleContacts screen, because ticking
 * a box hands only the row position back to it. The chosen list is shared by reference, so changes
 * the host makes there show on the next bind.
 */
package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivotix.brivotix.GoogleContacts;
import com.brivotix.brivotix.R;

import java.util.ArrayList;
import java.util.Map;

public class GoogleContactAdapter extends BaseAdapter{
    Context context;
    ArrayList<Map> data;
    private static LayoutInflater inflater = null;
    ArrayList<String> contackchosedPhones;
    public GoogleContactAdapter(Context context, ArrayList<Map> data, ArrayList<String> chosedphones) {
        this.context = context;
        this.data = data;
        this.contackchosedPhones = chosedphones;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        if(vi==null) {
            vi = inflater.inflate(R.layout.google_contacts_item, null);
        }

        // The view with id name receives the contact's email, and the one with id phone receives
        // the contact's name.
        TextView email = (TextView)vi.findViewById(R.id.name);
        TextView name = (TextView)vi.findViewById(R.id.phone);
        CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkBox);

        Map<String, String> contact = data.get(position);

        String contactname = contact.get("name");
        String contactemail = contact.get("email");

        // The email text is only set when the value is non-null and non-empty. The name is always
        // set, so a recycled row does not keep another contact's name.
        if (contactemail != null && contactemail.length() > 0)
            email.setText(contactemail);
        name.setText(contactname);

        // Set in both cases because a recycled checkbox keeps its previous state.
        if (contackchosedPhones.contains(contactemail))
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);

        // A new listener is set on every bind, so a recycled row reports its current position, not
        // the one it was first created for.
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((GoogleContacts) context).onContactCheked(position);
            }
        });

        return vi;
    }

}
