/*
 * Lets the user pick a send date and time, or choose to send now, and stores the choice in the
 * shared settings. prepereinterface seeds the pickers from the stored value and wires the two
 * buttons. Both buttons end in savesendeddate, which writes the value synchronously and closes the
 * screen with RESULT_OK.
 */
package com.brivotix.brivotix;

import Classes.GAutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks the moment a campaign is sent. The choice is stored as epoch milliseconds under
 * "sendeddate" in the main settings, 0 meaning "send now"; SendCampaign reads it from there when
 * this screen closes. Leaving with Up keeps the stored value.
 */
public class DataPickerActivity extends ActionBarActivity {

    /**
     * Same file name the other screens use, which is how the stored "sendeddate" reaches
     * SendCampaign.
     */
    public static final String APP_PREFERENCES = "Sendpulsesettings";
    SharedPreferences mSettings;
    DatePicker datePicker;
    TimePicker timePicker;
    public GAutils GAutils;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_picker);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primarystatusbar));
        }

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.dateofsending));

        prepereinterface();

        GAutils = new GAutils(this);
        GAutils.setscreen("Экран выбора даты отправки");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public void prepereinterface() {
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        // The pickers start at the stored moment when it is still ahead, otherwise at now.
        Calendar c = Calendar.getInstance();
        long senddatemillis = mSettings.getLong("sendeddate", 0);
        // Example: a stored 0, or a moment already past, fails this test and the pickers show the
        // current time; only a future moment is shown.
        if (senddatemillis > c.getTimeInMillis()) {
            c.setTimeInMillis(senddatemillis);
        }

        // Days before today cannot be chosen
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
        // unchanged.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY runs from 0 to 23, matching the 24-hour view.
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        Button savebtn = (Button) findViewById(R.id.savebtn);
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                // The fields are read in the device's default time zone, which
                // Calendar.getInstance uses; getTimeInMillis then gives the epoch value.
                chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // Seconds and milliseconds are zeroed so the stored value is a whole minute:
                // picking 14:05 stores 14:05:00.000 local time.
                chosen.set(Calendar.MILLISECOND, 0);
                savesendeddate(chosen.getTimeInMillis());
            }
        });

        Button nowbtn = (Button) findViewById(R.id.nowbtn);
        nowbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 means the campaign goes out at once
                savesendeddate(0);
            }
        });
    }

    /**
     * Stores the moment (or 0) and closes. A moment already past is stored as is; SendCampaign
     * resets such a value to 0 itself.
     */
    public void savesendeddate(long millis) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong("sendeddate", millis);
        // commit writes before finish, so the screen that opened this one finds the new value when
        // it resumes.
        editor.commit();

        // The result is the same for a date and for send now; the caller tells them apart by the
        // stored value.
        setResult(RESULT_OK);
        finish();
    }
}
