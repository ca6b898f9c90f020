// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.Chart: the base of the chart
// views. It keeps the data and the settings it is given; the line and pie charts draw the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.Highlight;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T mData;
    /**
     * These texts are only stored, and nothing here draws them, unlike MPAndroidChart, whose Chart
     * draws the description and the no-data text.
     */
    private String mNoDataText = "No chart data available.";
    private String mDescription = "Description.";
    private boolean mDrawYValues = true;
    /**
     * No touch is ever handled here, whatever these flags say, while the library's chart views
     * react to touch when it is enabled.
     */
    private boolean mTouchEnabled = true;
    private boolean mHighlightEnabled = true;
    private boolean mDrawLegend = true;
    private boolean mDrawMarkerViews = true;
    private Highlight[] mIndicesToHighlight;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
    }

    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    /** Highlights the given values; null clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /** No animation is played: the chart is redrawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** No animation is played: the chart is redrawn at once. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }
}
