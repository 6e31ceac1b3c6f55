package com.github.mikephil.charting.formatter;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart's PercentFormatter (the chart library isn't served here): a share
 * written with one decimal and a percent sign.
 */
public class PercentFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return String.format(Locale.getDefault(), "%.1f %%", value);
    }
}
