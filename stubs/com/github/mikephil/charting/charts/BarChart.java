/*
 * Paints bars, values and axis labels itself on a Canvas, sizing the plot from the axis minimum to
 * the largest value plus the left axis's top space; the shadow and grid-background switches do
 * nothing here, whereas MPAndroidChart's BarChart draws bar shadows and a grid background when
 * they are turned on.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's BarChart (the chart library isn't served here): a View that draws
 * one bar per entry, its height scaled to the largest value, in its data set's colours, with the
 * value over it, the x axis labels under the bars and the y axis labels beside them.
 */
public class BarChart extends Chart<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** The stand-in draws no shadow and no grid background. */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    void drawData(Canvas canvas, RectF area) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        float bottom = axisLeft.getAxisMinimum();
        float top = bottom + Math.max(maxY - bottom, 1f) * (1 + axisLeft.getSpaceTop() / 100);
        paint.setTextSize(dp(xAxis.getTextSize()));
        if (xAxis.isEnabled()) {
            area.bottom -= paint.getFontSpacing();
        }
        area.top += dp(axisLeft.getTextSize()) / 2;
        area.left += axisWidth(axisLeft, bottom, top);
        area.right -= axisWidth(axisRight, bottom, top);
        drawAxis(canvas, axisLeft, area, bottom, top, area.left - dp(2), Paint.Align.RIGHT);
        drawAxis(canvas, axisRight, area, bottom, top, area.right + dp(2), Paint.Align.LEFT);

        float step = area.width() / (maxX - minX + 1);
        paint.setTextAlign(Paint.Align.CENTER);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float centre = area.left + (e.getX() - minX + 0.5f) * step;
                float half = data.getBarWidth() * step / 2;
                float barTop = area.bottom - (e.getY() - bottom) / (top - bottom) * area.height();
                paint.setColor(set.getColor(i));
                canvas.drawRect(centre - half, barTop, centre + half, area.bottom, paint);
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(dp(data.getValueTextSize()));
                String value = data.getValueFormatter().getFormattedValue(e.getY());
                canvas.drawText(value, centre, drawValueAboveBar ? barTop - dp(2) : barTop + paint.getFontSpacing(), paint);
                if (xAxis.isEnabled()) {
                    paint.setColor(xAxis.getTextColor());
                    paint.setTextSize(dp(xAxis.getTextSize()));
                    canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), centre,
                            area.bottom + paint.getFontSpacing() - paint.descent(), paint);
                }
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** The value of each of the axis's labels, spread evenly from bottom to top. */
    private float labelValue(YAxis axis, int index, float bottom, float top) {
        return bottom + (top - bottom) * index / (Math.max(axis.getLabelCount(), 2) - 1);
    }

    private float axisWidth(YAxis axis, float bottom, float top) {
        if (!axis.isEnabled()) {
            return 0;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0;
        for (int i = 0; i < Math.max(axis.getLabelCount(), 2); i++) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(labelValue(axis, i, bottom, top))));
        }
        return width + dp(4);
    }

    private void drawAxis(Canvas canvas, YAxis axis, RectF area, float bottom, float top, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
        for (int i = 0; i < Math.max(axis.getLabelCount(), 2); i++) {
            float value = labelValue(axis, i, bottom, top);
            float y = area.bottom - (value - bottom) / (top - bottom) * area.height();
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
            paint.setColor(axis.getTextColor());
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value), x, y + paint.getTextSize() / 2, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
