/*
 * Shows a four-page swipeable introduction with a dot indicator, and from its last page lets the
 * user open the registration page in a browser or go on to AuthActivity. onCreate inflates the
 * pages into a list that IntroPagerAdapter displays in order. A Handler-posted runnable advances
 * the pager every 10 seconds: onResume starts it, and onPause or any touch on the pager removes
 * it. The back key asks for confirmation first, and the isclosing flag makes a later onResume
 * finish the activity instead of resuming.
 */
package com.brivotix.brivotix;

import Models.IntroPagerAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class IntroActivity extends Activity {
    ViewPager viewPager;

    LinearLayout downview;

    Timer swipeTimer;

   /**
    * Set by the exit dialog's OK button just before finish(); onResume checks it so the activity
    * does not come back to life.
    */
   boolean isclosing=false;

    int currentPage = 0;
    boolean ifuserdrag=false;
    /**
     * Created while the activity is constructed on the UI thread, so the runnable posted to it
     * runs on that thread and can drive the ViewPager directly.
     */
    private Handler handler=new Handler();

    /**
     * Next-page counter owned by the auto-advance runnable. Manual swipes do not update it, so
     * after a swipe the next automatic step continues from this count, not from the visible page.
     */
    int position=0;

    boolean istablet=false;

    /**
     * Number of pages; the auto-advance runnable wraps to the first page after the last one.
     */
    int pagecount=4;

    boolean istablet10=false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Page order in this list is the order the adapter shows, so the last page added ends up
        // at index 3.
        List pages = new ArrayList<View>();


        View page = inflater.inflate(R.layout.intropage, null);
        ImageView imageImageView = (ImageView)page.findViewById(R.id.introsecondimage);
        // getIdentifier looks the drawable up by name at run time and returns 0 when none exists,
        // in which case no image is shown.
        int statId = getResources().getIdentifier("intro_stat", "drawable", getPackageName());
        imageImageView.setImageResource(statId);
        // Only the first page sets FIT_START; the other pages keep the scale type given by the
        // layout.
        imageImageView.setScaleType(ImageView.ScaleType.FIT_START);

        TextView mtextview=(TextView) page.findViewById(R.id.introtextmessage);
        mtextview.setText(getString(R.string.intro_1));

        pages.add(page);

        page = inflater.inflate(R.layout.intropage, null);
        ImageView templateimageImageView = (ImageView)page.findViewById(R.id.introsecondimage);
        int tempid = getResources().getIdentifier("intro_addr", "drawable", getPackageName());
        templateimageImageView.setImageResource(tempid);

        mtextview=(TextView) page.findViewById(R.id.introtextmessage);
        mtextview.setText(getString(R.string.intro_2));
        pages.add(page);


        page = inflater.inflate(R.layout.intropage, null);
        templateimageImageView = (ImageView)page.findViewById(R.id.introsecondimage);
        tempid = getResources().getIdentifier("intro_templates", "drawable", getPackageName());
        templateimageImageView.setImageResource(tempid);

        mtextview=(TextView) page.findViewById(R.id.introtextmessage);
        mtextview.setText(getString(R.string.intro_3));
        pages.add(page);


        // last page
        page = inflater.inflate(R.layout.introlastpage, null);
        // The last page uses its own layout with the register and enter buttons, which is why
        // onPageSelected treats index 3 specially.
        final Button regButton = (Button) page.findViewById(R.id.regbtn);
        regButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Russian and Ukrainian device languages get the localized register page;
                        // every other language gets the default one.
                        String lang= Locale.getDefault().getLanguage();

                        String url="http://brivotix.com/register/";

                        if(lang.equals("ru") || lang.equals("uk"))
                        {
                            url="http://brivotix.com/ru/register/";
                        }

                        // The tracking query is appended after the language choice, so both URL
                        // variants carry it.
                        url=url+"?utm_source=mobileapp&utm_medium=android&utm_content=reg_link";

                        // ACTION_VIEW on an http URI hands the page to a browser; the intro stays
                        // open underneath.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Uri u = Uri.parse(url);
                        i.setData(u);
                        startActivity(i);
                    }
        });

        final Button enterbtn = (Button) page.findViewById(R.id.enterbtn);
        enterbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing after starting AuthActivity takes the intro off the back stack, so
                // pressing back on the login screen does not return here.
                Intent intent = new Intent(IntroActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        });

        pages.add(page);

        // Bottom area that onPageSelected hides on the last page and shows on every other page.
        downview=(LinearLayout)findViewById(R.id.downview);

        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(pages);
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(viewPager);


        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch cancels the pending auto-advance step. Nothing here reposts it, so the
                // slideshow stays stopped until the next onResume. Returning false still lets the
                // pager handle the swipe.
                handler.removeCallbacks(runnable);
                return false;
            }
        });

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                // Index 3 is the last of the four pages, equal to pagecount - 1.
                if(i==3){
                    downview.setVisibility(View.GONE);
                }else{
                    downview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        // A second enter button in the activity layout, outside the pages. It does the same as the
        // last page's enter button.
        Button enterbutton=(Button)findViewById(R.id.enterbutton);
        enterbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(IntroActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Auto-advance step. It moves one page forward, wraps to 0 once position reaches the last page,
     * and reposts itself 10 seconds later.
     */
    private Runnable runnable = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            // Example with pagecount 4: position starts at 0, so the steps go 1, 2, 3, 0, 1. The
            // first step after a resume therefore already shows the second page.
            if(position>=pagecount-1)
            {
                position=0;
            }else{
                position+=1;
            }

            // From page 3, position goes back to 0.
            viewPager.setCurrentItem(position,true);
            // Reposting from inside run keeps a single chain of steps going. removeCallbacks in
            // onPause or onTouch drops the pending step and ends the chain.
            handler.postDelayed(runnable, 10000);
        }
    };

    @Override
    protected void onResume() {
        if(isclosing)
        {
            finish();
        }
        super.onResume();
        // Each resume starts a new 10-second chain. onPause removes it, so alternating pause and
        // resume leaves at most one chain pending.
        handler.postDelayed(runnable, 10000);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;

        // Back never closes the screen directly. It opens a confirmation dialog and reports the
        // event as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            AlertDialog ad = new AlertDialog.Builder(this).create();

            // Not cancelable, so the dialog closes only through one of its two buttons.
            ad.setCancelable(false);

            ad.setMessage(getString(R.string.confirmexitapptext));

            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    isclosing=true;
                    finish();

                }
            });

            ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            ad.show();


            eventConsumed = true;
        } else {
            // Every key other than back gets the default Activity handling.
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }
    public void onPause() {
        super.onPause();

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

}
