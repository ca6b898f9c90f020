// Stand-in for the floating action button library (com.getbase.floatingactionbutton, here in the
// package floatingactionbutton): a round button with an icon, normal (56dp) or mini (40dp), on a
// solid circle in the theme's accent colour.
package floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private static final int DEFAULT_COLOR = Color.rgb(0xff, 0x57, 0x22);

    private int mSize = SIZE_NORMAL;

    public FloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorAccent });
        int color = a.getColor(0, DEFAULT_COLOR);
        a.recycle();
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackgroundDrawable(circle);
        setScaleType(ScaleType.CENTER);
    }

    /** SIZE_NORMAL (56dp) or SIZE_MINI (40dp). */
    public void setSize(int size) {
        if (size != SIZE_NORMAL && size != SIZE_MINI) {
            throw new IllegalArgumentException("Use @FAB_SIZE constants only!");
        }
        if (mSize != size) {
            mSize = size;
            requestLayout();
        }
    }

    public int getSize() {
        return mSize;
    }

    public void setIcon(int iconRes) {
        setImageResource(iconRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dp = mSize == SIZE_MINI ? 40 : 56;
        int px = Math.round(dp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(px, px);
    }
}
