/*
 * A stub whose onDraw lays out only the legend and the data; unlike the library's Chart, it never
 * draws a description text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart (the chart library isn't served here): a plain View that
 * holds the data and draws its legend at the edge the legend names, then the data in the rest,
 * as its subclass draws it. Sizes given in dp are drawn in dp.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    T data;
    OnChartValueSelectedListener selectionListener;
    boolean highlightPerTap = true;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final RectF extraOffsets = new RectF();

    Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets.set(left, top, right, bottom);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /** The stand-in neither flings nor marks a picked value. */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void highlightValues(Highlight[] highs) {
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Draws the data in the given area, which is left after the legend and padding. */
    abstract void drawData(Canvas canvas, RectF area);

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data, this stub draws nothing at all, whereas the library's Chart writes its
        // no-data message in the view.
        if (data == null) {
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(extraOffsets.left), getPaddingTop() + dp(extraOffsets.top),
                getWidth() - getPaddingRight() - dp(extraOffsets.right), getHeight() - getPaddingBottom() - dp(extraOffsets.bottom));
        if (legend.isEnabled()) {
            drawLegend(canvas, area);
        }
        drawData(canvas, area);
    }

    /** Draws the legend at its edge of the area and takes its room from the area. */
    private void drawLegend(Canvas canvas, RectF area) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (legend.getEntries() != null) {
            for (LegendEntry entry : legend.getEntries()) {
                labels.add(entry.label);
                colors.add(entry.formColor);
            }
        } else {
            for (DataSet<?> set : data.getDataSets()) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
        paint.setTextSize(dp(legend.getTextSize()));
        float form = dp(legend.getFormSize()), gap = dp(4), space = dp(legend.getXEntrySpace()), line = paint.getFontSpacing();
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        boolean right = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
        float[] widths = new float[labels.size()];
        float width = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = form + gap + paint.measureText(String.valueOf(labels.get(i)));
            width = vertical ? Math.max(width, widths[i]) : width + widths[i] + (i > 0 ? space : 0);
        }
        float height = vertical ? line * labels.size() : line;
        float x = right ? area.right - width : area.left;
        float y;
        switch (legend.getVerticalAlignment()) {
            case TOP:
                y = area.top;
                break;
            case CENTER:
                y = area.centerY() - height / 2;
                break;
            default:
                y = area.bottom - height;
        }
        for (int i = 0; i < widths.length; i++) {
            float top = y + (line - form) / 2;
            paint.setColor(colors.get(i));
            canvas.drawRect(x, top, x + form, top + form, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(String.valueOf(labels.get(i)), x + form + gap, y + line - paint.descent(), paint);
            if (vertical) {
                y += line;
            } else {
                x += widths[i] + space;
            }
        }
        if (vertical && right) {
            area.right -= width + space;
        } else if (vertical) {
            area.left += width + space;
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            area.top += height + gap;
        } else {
            area.bottom -= height + gap;
        }
    }
}
