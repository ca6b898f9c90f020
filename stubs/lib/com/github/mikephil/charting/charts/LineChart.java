// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.LineChart: a line chart view
// that keeps its data, grid settings and axis labels, and draws none of them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

public class LineChart extends Chart<LineData> {

    private final XLabels mXLabels = new XLabels();
    private final YLabels mYLabels = new YLabels();
    private boolean mDrawHorizontalGrid = true;
    private boolean mDrawVerticalGrid = true;
    private boolean mDrawGridBackground = true;
    private int mBorderColor = Color.BLACK;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        mDrawHorizontalGrid = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        mDrawVerticalGrid = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }
}
