// Stand-in for the AlphaForegroundColorSpan of the "not boring action bar" sample
// (com.flavienlaurent.notboringactionbar): a text colour span whose alpha can be changed, used to
// fade a title in and out.
package com.flavienlaurent.notboringactionbar;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class AlphaForegroundColorSpan extends ForegroundColorSpan {

    private float mAlpha;

    public AlphaForegroundColorSpan(int color) {
        super(color);
        mAlpha = Color.alpha(color) / 255f;
    }

    /** The alpha of the text colour, from 0 (transparent) to 1 (opaque). */
    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(getAlphaColor());
    }

    private int getAlphaColor() {
        int color = getForegroundColor();
        return Color.argb((int) (mAlpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
