package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's LegendEntry (the chart library isn't served here): one line of a
 * legend, a square of formColor beside the label.
 */
public class LegendEntry {

    public String label;
    public int formColor;
}
