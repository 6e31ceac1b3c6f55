package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for MPAndroidChart's PieEntry (the chart library isn't served here): one slice, its
 * value and label. The stand-in draws no icons.
 */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label, Drawable icon) {
        super(0f, value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
