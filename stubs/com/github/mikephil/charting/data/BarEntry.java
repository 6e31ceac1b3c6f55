package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for MPAndroidChart's BarEntry (the chart library isn't served here): one bar. The
 * stand-in draws no icons.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y, Drawable icon) {
        super(x, y);
    }
}
