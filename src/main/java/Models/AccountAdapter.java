/*
 * Feeds a fixed five-row account summary built from one map of strings: tariff, letters left,
 * tariff end date, money balance with currency, and an add-funds link row. getView inflates or
 * reuses a row, undoes the styling the add-funds row applies, then fills the title and subtitle by
 * position. Numbers are formatted with DecimalFormat, whose grouping separator depends on the
 * default locale. A row whose source fields are missing or empty sets its title but leaves the
 * subtitle as it was.
 */
package Models;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountAdapter extends BaseAdapter {

    Context context;
    Map<String,String> account;
    private static LayoutInflater inflater = null;

    public AccountAdapter(Context context, Map<String,String> useraccount){
        this.context = context;
        this.account = useraccount;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // The count is fixed to the five positions handled in getView; getItem returns null
        // because the rows are not backed by list items.
        return 5;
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
            vi = inflater.inflate(R.layout.account_list_row, null);
        }

        TextView account_row_title = (TextView) vi.findViewById(R.id.account_row_title);
        TextView account_row_subtitle = (TextView) vi.findViewById(R.id.account_row_subtitle);
        // A recycled add-funds row gets its title colour and subtitle back.
        account_row_title.setTextColor(this.context.getResources().getColor(R.color.secondary_text));
        account_row_subtitle.setVisibility(View.VISIBLE);

        if (position == 0) {
            // Tarif:
            String tariff = this.account.get("tarif");
            // Matches each run of digits in the tariff name; an empty string stands in for a
            // missing tariff so the matcher is never built on null.
            Pattern p = Pattern.compile("[0-9]+");
            Matcher m = p.matcher(tariff != null ? tariff : "");

            account_row_title.setText(this.context.getResources().getString(R.string.tarif));

            if (tariff != null && tariff.length() > 0) {
                String[] split = tariff.split(" ");
                String tarifvalue = "";

                // Keep the last positive number found in the tariff name; a name without one shows
                // only its first word.
                while (m.find()) {
                    // A digit run beyond int range makes parseInt throw NumberFormatException.
                    int n = Integer.parseInt(m.group());
                    if (n > 0) {
                        tarifvalue = n + "";
                    }
                }

                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(0);
                df.setMinimumFractionDigits(0);
                // At least three integer digits, grouped in threes: 5000 becomes "5,000" and 50
                // becomes "050".
                df.setMinimumIntegerDigits(3);
                df.setMaximumIntegerDigits(9);
                df.setGroupingSize(3);

                if (tarifvalue.length() > 0) {
                    tarifvalue = df.format(Integer.parseInt(tarifvalue));
                }

                // Example: "Pro 5000 letters" gives split[0] "Pro" and the subtitle "Pro 5,000"; a
                // tariff with no positive number, such as "Free", shows "Free " with a trailing
                // space.
                account_row_subtitle.setText(split[0] + " " +tarifvalue);
            }

        }

        else if (position == 1) {
            // Balance of the letters:
            String emails_quantity_left = this.account.get("emails_quantity_left");
            String emails_quantityproc_left = this.account.get("emails_quantityproc_left");

            account_row_title.setText(this.context.getResources().getString(R.string.balanceofletters));
            // Both the count and the percentage must be present and non-empty before anything is
            // formatted.
            if (emails_quantity_left != null && emails_quantityproc_left != null && emails_quantityproc_left.length() >  0 && emails_quantity_left.length() > 0) {

                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(0);
                df.setMinimumFractionDigits(0);
                df.setMinimumIntegerDigits(3);
                df.setMaximumIntegerDigits(9);
                df.setGroupingSize(3);

                emails_quantity_left = df.format(Integer.parseInt(emails_quantity_left));
                // Example: a count of "1234" and a percentage of "12" give "1,234 (12%)"; the
                // percentage is shown as given.
                account_row_subtitle.setText(emails_quantity_left + " (" + emails_quantityproc_left + "%)");
            }

        }

        else if (position == 2) {
            // Active until:
            account_row_title.setText(this.context.getResources().getString(R.string.activeuntil));

            String tariff_end_date = this.account.get("tariff_end_date");

            if (tariff_end_date != null && tariff_end_date.length() >  0) {
                account_row_subtitle.setText(tariff_end_date);
            }
        }

        else if (position == 3) {
            String bal = this.account.get("balance");
            // The raw balance is logged here and again after formatting, under the tag LOG.
            Log.d("LOG", "balance1: " + bal);

            String currency = this.account.get("valuta");


            account_row_title.setText(this.context.getResources().getString(R.string.balance));
            if (bal != null && bal.length() > 0 && currency != null && currency.length() > 0) {

                DecimalFormat df = new DecimalFormat();
                // Up to two decimals and at least one integer digit: "1234.567" becomes
                // "1,234.57".
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(0);
                df.setMinimumIntegerDigits(1);
                df.setMaximumIntegerDigits(9);
                df.setGroupingSize(3);

                bal = df.format(Float.parseFloat(bal));
                Log.d("LOG", "balance2: " + bal);

                String balstr = "";

                // The currency code names a string resource holding its display text; if there is
                // none the id is 0 and getString throws Resources.NotFoundException.
                int currencyid = this.context.getResources().getIdentifier(currency, "string", this.context.getPackageName());

                // These currencies are written after the amount
                if(currency.equals("UAH") || currency.equals("RUR") || currency.equals("RUB") ){
                    balstr = bal + " " + this.context.getString(currencyid) + ".";
                }
                else{
                    // Here the currency text comes first, then a space and the amount; UAH, RUR
                    // and RUB instead give the amount, a space, the text and a full stop.
                    balstr =  this.context.getString(currencyid) + " " + bal;
                }

                account_row_subtitle.setText(balstr);
            }

        }

        else if (position == 4){
            // addfundswhen
            account_row_title.setText(this.context.getResources().getString(R.string.addfundswhen).toUpperCase());
            account_row_title.setTextColor(this.context.getResources().getColor(R.color.link));
            account_row_subtitle.setVisibility(View.GONE);
        }

        return vi;

    }

}
