/*
 * Shows template entries as rows with a name from "template_name" and a preview image loaded from
 * "full_preview_path" through ImageManager. Tapping a row's frame passes the row position to
 * chosetemplate on the TemplatesFragmet given to the constructor. On Lollipop and later, a
 * circular reveal plays first. Rows are recycled through a holder kept in each view's tag.
 */
package Models;

import Classes.CustomScrollView;
import Classes.ImageManager;

import Fragments.TemplatesFragmet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotix.brivotix.R;

import java.util.ArrayList;
import java.util.Map;

public class TemplatesAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map> data;

    /**
     * Receives the chosen position when a row's frame is tapped.
     */
    TemplatesFragmet tfragment;

    private static LayoutInflater inflater = null;
    /**
     * Keeps the child views of one row so that a recycled row skips repeated findViewById calls.
     */
    public static class ViewHolder {
        public TextView templatename;
        public ImageView timage;
        public CustomScrollView scrollView1;
        public FrameLayout fr;

    }

    ViewHolder holder;
    public TemplatesAdapter(Context c, ArrayList<Map> array, TemplatesFragmet frag) {
        context = c;
        tfragment = frag;
        data = array;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
     * The position is final so that the click listener created below can capture it.
     */
    public View getView(final int position, View vi, ViewGroup parent) {

        holder=null;
        if (vi == null) {
            vi = inflater.inflate(R.layout.tamplate_row, null);
            holder = new ViewHolder();
            holder.templatename = (TextView)vi.findViewById(R.id.templatename);
            holder.timage = (ImageView)vi.findViewById(R.id.timage);
            holder.scrollView1 = (CustomScrollView) vi.findViewById(R.id.scrollView1);
            holder.fr = (FrameLayout)vi.findViewById(R.id.fr);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        if (position <= data.size()) {
                Map<String, String> template =  data.get(position);
                String name =template.get("template_name");
                holder.templatename.setText(name);

                String imageurl =template.get("full_preview_path");
                ImageManager.fetchImage(imageurl, holder.timage);

                 // A new listener replaces the previous one on every bind, so a recycled row
                 // reports its current position and not the position of the item it showed before.
                 holder.fr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onClick(View v) {

                        // On Lollipop and later, play a circular reveal before choosing the template
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The reveal starts at the view's centre and grows to half its
                            // diagonal, which reaches the corners. For a 200 by 100 view,
                            // sqrt(10000 + 2500) is about 111.8.
                            int w = v.getWidth();
                            int h = v.getHeight();
                            float maxRadius = (float) Math.sqrt(w * w / 4 + h * h / 4);
                            Animator anim = ViewAnimationUtils.createCircularReveal(v, w / 2, h / 2, 0, maxRadius);
                            // The template is chosen only when the animation ends, so the reveal
                            // finishes before the fragment reacts.
                            anim.addListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(android.animation.Animator animation) {
                                    super.onAnimationEnd(animation);
                                    tfragment.chosetemplate(position);
                                }
                            });
                            anim.start();
                        } else {
                            // Older versions skip the animation and choose the template at once.
                            tfragment.chosetemplate(position);
                        }


                    }
                });
        }

        return vi;
    }



    /**
     * The position is not read; only the view's "rowitem" layout is recoloured as selected.
     */
    public void selectRow(int position, View vi ) {


        if (vi == null) {
            vi = inflater.inflate(R.layout.abrecipiant_list_row, null);
        }
        LinearLayout row=(LinearLayout)vi.findViewById(R.id.rowitem);
        row.setBackgroundColor(context.getResources().getColor(R.color.selecetd));

    }

}
