// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.utils.Highlight: a highlighted value,
// given by its x index and data set index.
package com.github.mikephil.charting.utils;

public class Highlight {

    private int mXIndex;
    private int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
