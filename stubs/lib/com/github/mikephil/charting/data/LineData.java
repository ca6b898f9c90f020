// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.data.LineData: the data of a line
// chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData extends ChartData<LineDataSet> {

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
