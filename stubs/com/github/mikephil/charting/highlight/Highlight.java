package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight (the chart library isn't served here): which entry was
 * picked, by its x (a slice's index in a pie) and its data set's index.
 */
public class Highlight {

    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
