// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.charts.LineChart: a line chart view
// that keeps its data, grid settings and axis labels, and draws each data set as a line through its
// values, in its colour, inside a border; no grid, labels or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

public class LineChart extends Chart<LineData> {

    private final XLabels mXLabels = new XLabels();
    private final YLabels mYLabels = new YLabels();
    private boolean mDrawHorizontalGrid = true;
    private boolean mDrawVerticalGrid = true;
    private boolean mDrawGridBackground = true;
    private int mBorderColor = Color.BLACK;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        mDrawHorizontalGrid = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        mDrawVerticalGrid = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    /** The border, then each data set's line: x index across the width, 0 to the largest value up the height. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the padding insets the plot here, whereas MPAndroidChart also leaves room for the
        // axis labels and the legend.
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left, height = getHeight() - getPaddingBottom() - top;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mBorderColor);
        canvas.drawRect(left, top, left + width, top + height, paint);
        LineData data = getData();
        if (data == null) {
            return;
        }
        float max = 0;
        int last = data.getXVals().size() - 1;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
                last = Math.max(last, e.getXIndex());
            }
        }
        for (LineDataSet set : data.getDataSets()) {
            Path line = new Path();
            for (Entry e : set.getYVals()) {
                float x = left + width * e.getXIndex() / Math.max(last, 1);
                float y = top + height - (max > 0 ? height * e.getVal() / max : 0);
                if (line.isEmpty()) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            paint.setColor(set.getColors().isEmpty() ? Color.BLACK : set.getColors().get(0));
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(line, paint);
        }
    }
}
