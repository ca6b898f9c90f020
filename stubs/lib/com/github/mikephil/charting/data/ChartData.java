// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.data.ChartData: the x values of a
// chart and its data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private ArrayList<String> mXVals;
    private ArrayList<T> mDataSets;

    public ChartData(ArrayList<String> xVals, ArrayList<T> dataSets) {
        // Only stored; the library also computes y ranges.
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public ArrayList<String> getXVals() {
        return mXVals;
    }

    public ArrayList<T> getDataSets() {
        return mDataSets;
    }
}
