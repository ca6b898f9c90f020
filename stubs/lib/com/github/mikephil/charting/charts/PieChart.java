// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.PieChart: a pie chart view
// that keeps its data, hole and centre-text settings, and draws none of them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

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
}
