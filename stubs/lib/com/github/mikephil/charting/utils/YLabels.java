// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.utils.YLabels: the settings of the
// y-axis labels of a line chart.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class YLabels {

    public enum YLabelPosition {
        LEFT, RIGHT, BOTH_SIDED, LEFT_INSIDE, RIGHT_INSIDE
    }

    private int mLabelCount = 6;
    private YLabelPosition mPosition = YLabelPosition.LEFT;
    private int mTextColor = Color.BLACK;

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public void setPosition(YLabelPosition pos) {
        mPosition = pos;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
