// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.data.PieDataSet: the slices of a
// pie with the space between them.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class PieDataSet extends DataSet<Entry> {

    private float mSliceSpace;

    public PieDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }
}
