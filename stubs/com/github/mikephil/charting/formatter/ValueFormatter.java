package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (the chart library isn't served here): turns a
 * value or axis position into the text a chart writes.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
