// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.data.PieData: the data of a pie
// chart, which has one data set.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class PieData extends ChartData<PieDataSet> {

    public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
        super(xVals, toList(dataSet));
    }

    private static ArrayList<PieDataSet> toList(PieDataSet dataSet) {
        ArrayList<PieDataSet> sets = new ArrayList<PieDataSet>();
        sets.add(dataSet);
        return sets;
    }

    public PieDataSet getDataSet() {
        return getDataSets().get(0);
    }
}
