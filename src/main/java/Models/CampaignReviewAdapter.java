/*
 * Shows a fixed three-row review of one mailing held as a map of strings: subject, sender name and
 * email, and send date. The third row also offers a cancel button for mailings whose status allows
 * it, and a click on it calls back into the hosting CampaignActivity. getView hides the button
 * before filling any row, so recycled rows do not keep it.
 */
package Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brivotix.brivotix.CampaignActivity;
import com.brivotix.brivotix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CampaignReviewAdapter extends BaseAdapter {

    Context context;
    Map<String, String> historyitem;
    private static LayoutInflater inflater = null;

    public CampaignReviewAdapter(Context context, Map<String, String> data){
        this.context = context;
        this.historyitem = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // Always three rows; getItem returns null because the rows come from fields of one map,
        // not from a list.
        return 3;
    }

    @Override
    public Object getItem(int position) {

        return null;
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
            vi = inflater.inflate(R.layout.review_list_row, null);
        }

        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView contenttitle = (TextView) vi.findViewById(R.id.contenttitle);
        TextView contentsubtitle = (TextView) vi.findViewById(R.id.contentsubtitle);
        Button cancelbtn = (Button) vi.findViewById(R.id.cancelbtn);
        cancelbtn.setVisibility(View.GONE);

        if (position == 0) {
            title.setText(this.context.getString(R.string.mailsubject));

            String subj = this.historyitem.get("subject");

            contenttitle.setText(subj);
            // Cleared so a recycled row does not keep the sender email from the second position.
            contentsubtitle.setText("");

        }
        else if (position == 1) {
            title.setText(this.context.getString(R.string.sender));

            String sendername = this.historyitem.get("sender_name");
            String senderemail = this.historyitem.get("sender_email");


            contenttitle.setText(sendername);
            contentsubtitle.setText(senderemail);
        }
        else if (position == 2) {
            String status = this.historyitem.get("status");
            // Mailings in these states can still be cancelled
            if (status.equals("1") || status.equals("2") || status.equals("22") )
            {
                contentsubtitle.setVisibility(View.GONE);
                cancelbtn.setVisibility(View.VISIBLE);
                // The cast requires the adapter to be built with a CampaignActivity as its
                // context; any other context throws ClassCastException on click.
                cancelbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((CampaignActivity) context).removemailing();
                    }
                });
            }

            title.setText(this.context.getString(R.string.dateofsending));

            String senddate = this.historyitem.get("send_date");



            // Send dates arrive as "yyyy-MM-dd HH:mm:ss" and are shown as "yyyy-MM-dd, HH:mm", so
            // the seconds are dropped and a comma follows the date.
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strSendDate = null;

            try {
                Date date = inputformat.parse(senddate);
                strSendDate = new SimpleDateFormat("yyyy-MM-dd, HH:mm").format(date);
            } catch (ParseException e) {
                // On a parse failure the stack trace is printed and strSendDate stays null, which
                // is then passed to the title.
                e.printStackTrace();
            }



            contenttitle.setText(strSendDate);
            contentsubtitle.setText("");
        }


        return vi;

    }

}
