package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the chart library isn't served here). It holds no
 * text, so a chart draws nothing for it.
 */
public class Description extends ComponentBase {
}
