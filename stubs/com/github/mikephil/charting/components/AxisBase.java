package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase (the chart library isn't served here): the labels of an
 * axis, their count and formatter, the grid lines and the lowest value.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private int labelCount = 6;
    private float axisMinimum;
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    /** The stand-in always spreads the labels evenly, so force is not needed. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
