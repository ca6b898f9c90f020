// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.data.LineDataSet: a line series
// with its line and circle settings.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet extends DataSet<Entry> {

    private float mLineWidth = 1f;
    private float mCircleSize = 3f;
    private int mCircleColor;
    private int mHighLightColor;

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    /** The line width, in dp. */
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }
}
