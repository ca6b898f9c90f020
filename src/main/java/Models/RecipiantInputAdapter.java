/*
 * Shows one editable email field per string in the list, with a clear button on rows that hold
 * text. The hosting context must be a ChoseSubscribersDialog: a valid address entered with the
 * done action is handed to its oninputemail with the row position, and the clear button calls its
 * clearEmail. The adapter never changes the list itself.
 */
package Models;

import Classes.Utils;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotix.brivotix.ChoseSubscribersDialog;
import com.brivotix.brivotix.R;

import java.util.ArrayList;

public class RecipiantInputAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> data;
    private static LayoutInflater inflater = null;
    public RecipiantInputAdapter(Context context, ArrayList<String> inputdata) {
        this.context = context;
        data = inputdata;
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
        if(vi==null)
            vi = inflater.inflate(R.layout.recipiant_input_row, null);

        final String email = data.get(position);
        //find & initialization controls
        final EditText recipiantinput = (EditText)vi.findViewById(R.id.recipiantinput);
        recipiantinput.setText(email);
        // Setting the done action and the email input type on each bind makes the keyboard offer
        // the done key that the listener below waits for.
        recipiantinput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        recipiantinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        recipiantinput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the done action is consumed; an invalid address shows an alert and leaves
                // the field as typed. Returning false for any other action lets the system handle
                // it.
                if (actionId == EditorInfo.IME_ACTION_DONE )
                {
                    String inputemail = recipiantinput.getText().toString();
                    if (Utils.isValidEmail(inputemail)) {
                        ((ChoseSubscribersDialog)inflater.getContext()).oninputemail(inputemail, position);
                    }
                    else
                        Utils.showAlert(inflater.getContext(), "", inflater.getContext().getString(R.string.nocorrectemailaddress));
                    handled = true;
                }
                return handled;
            }
        });

        ImageView clearbutton = (ImageView)vi.findViewById(R.id.clearbutton);
        clearbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tests the email captured when the row was bound, not the field's current text.
                if (email.length() > 0)
                    ((ChoseSubscribersDialog)context).clearEmail(position);
            }
        });

        // Visibility is set in both branches so recycled rows match their current email.
        if (email == null || email.length() == 0)
            clearbutton.setVisibility(View.GONE);
        else
            clearbutton.setVisibility(View.VISIBLE);

        return vi;
    }

}
