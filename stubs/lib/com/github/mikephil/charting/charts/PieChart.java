// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.PieChart: a pie chart view
// that keeps its data, hole and centre-text settings, and draws each value as a slice of its share
// in the data set's colours, with the hole in its colour and radius; no text or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {

    private boolean mDrawXValues = true;
    private boolean mRotationEnabled = true;
    private float mStartTouchX;
    private float mStartTouchY;
    private boolean mUsePercentValues = false;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadius = 50f;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private String mCenterText = null;
    private float mCenterTextSize = 12f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawXValues(boolean enabled) {
        mDrawXValues = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** Where a rotation by touch starts: the touch position, not an angle. */
    public void setStartAngle(float x, float y) {
        mStartTouchX = x;
        mStartTouchY = y;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** The hole radius, in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterText(String text) {
        mCenterText = text;
    }

    public String getCenterText() {
        return mCenterText;
    }

    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    /** A slice per value, clockwise from the right, the colours taken in turn; then the hole. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieData data = getData();
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (Entry e : set.getYVals()) {
            total += e.getVal();
        }
        if (total <= 0) {
            return;
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left, height = getHeight() - getPaddingBottom() - top;
        float cx = left + width / 2, cy = top + height / 2, r = Math.min(width, height) / 2;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float angle = 0;
        for (int i = 0; i < set.getYVals().size(); i++) {
            float sweep = 360f * set.getYVals().get(i).getVal() / total;
            paint.setColor(set.getColors().isEmpty() ? Color.GRAY : set.getColors().get(i % set.getColors().size()));
            // Slices are drawn edge to edge: the set's slice space is stored but not applied,
            // unlike the library, which leaves that gap between slices.
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (mDrawHole) {
            paint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, r * mHoleRadius / 100f, paint);
        }
    }
}
