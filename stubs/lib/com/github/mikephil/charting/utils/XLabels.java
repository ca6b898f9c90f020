// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.utils.XLabels: the settings of the
// x-axis labels of a line chart.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class XLabels {

    public enum XLabelPosition {
        TOP, BOTTOM, BOTH_SIDED
    }

    private boolean mCenterXLabelText = false;
    private XLabelPosition mPosition = XLabelPosition.TOP;
    private int mTextColor = Color.BLACK;

    public void setCenterXLabelText(boolean enabled) {
        mCenterXLabelText = enabled;
    }

    public void setPosition(XLabelPosition pos) {
        mPosition = pos;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
