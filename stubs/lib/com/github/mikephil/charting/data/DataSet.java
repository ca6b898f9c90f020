// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.data.DataSet: the entries of one
// series, its label and its colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public abstract class DataSet<T extends Entry> {

    private ArrayList<T> mYVals;
    private String mLabel;
    private ArrayList<Integer> mColors;

    public DataSet(ArrayList<T> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
        // Starts empty, unlike the library, which adds one default colour.
        mColors = new ArrayList<Integer>();
    }

    public ArrayList<T> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    /** Uses the given list itself as the colours. */
    public void setColors(ArrayList<Integer> colors) {
        mColors = colors;
    }

    /** Makes the given colour the only one. */
    public void setColor(int color) {
        mColors = new ArrayList<Integer>();
        mColors.add(color);
    }

    public ArrayList<Integer> getColors() {
        return mColors;
    }
}
