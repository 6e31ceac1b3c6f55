package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the chart library isn't served here): a value axis whose
 * labels stand outside the chart, with room above the largest value.
 */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    /** Percent of the value range left free above the largest value. */
    private float spaceTop = 10f;

    public void setPosition(YAxisLabelPosition position) {
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
