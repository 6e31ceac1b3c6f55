/*
 * A stub whose taps report slices to the listener but, unlike the library's PieChart, keep no
 * highlighted slice and draw no mark for it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stand-in for MPAndroidChart's PieChart (the chart library isn't served here): a View that draws
 * one slice per entry, its angle in proportion to the entry's share of the total, in its data
 * set's colours, with the value (or percent) and label on it, the hole with the centre text, and
 * tells its listener which slice a tap picked.
 */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private CharSequence centerText;
    private boolean drawCenterText = true;
    private float rotationAngle = 270f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    /** Where the pie was last drawn, for taps. */
    private float centreX, centreY, radius;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    /** The stand-in draws no see-through ring around the hole and does not turn by touch. */
    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    private float total(PieDataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getY();
        }
        return total;
    }

    @Override
    void drawData(Canvas canvas, RectF area) {
        PieDataSet set = data.getDataSet();
        float total = total(set);
        centreX = area.centerX();
        centreY = area.centerY();
        radius = Math.max(0, Math.min(area.width(), area.height()) / 2);
        float hole = drawHole ? radius * holeRadius / 100 : 0;
        if (total > 0) {
            RectF oval = new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
            float angle = rotationAngle;
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                PieEntry e = set.getEntryForIndex(i);
                float sweep = 360f * e.getY() / total;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, paint);
                double middle = Math.toRadians(angle + sweep / 2);
                float x = centreX + (float) Math.cos(middle) * (radius + hole) / 2;
                float y = centreY + (float) Math.sin(middle) * (radius + hole) / 2;
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(dp(data.getValueTextSize()));
                canvas.drawText(data.getValueFormatter().getFormattedValue(usePercentValues ? e.getY() / total * 100 : e.getY()), x, y, paint);
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(String.valueOf(e.getLabel()), x, y + paint.getFontSpacing(), paint);
                angle += sweep;
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(centreX, centreY, hole, paint);
        }
        if (drawCenterText && centerText != null && hole > 0) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(dp(12));
            int width = (int) (hole * 1.4f);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(centreX - width / 2f, centreY - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap on a slice tells the listener that slice's entry; a tap beside the pie, none. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || selectionListener == null || data == null) {
            return super.onTouchEvent(event);
        }
        // Any release counts as a tap here, even one that ends a drag, while the library reacts
        // only to a single tap found by its gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PieDataSet set = data.getDataSet();
            float dx = event.getX() - centreX, dy = event.getY() - centreY, total = total(set);
            if (Math.hypot(dx, dy) <= radius && total > 0) {
                float angle = ((float) Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle + 720) % 360;
                for (int i = 0; i < set.getEntryCount(); i++) {
                    angle -= 360f * set.getEntryForIndex(i).getY() / total;
                    if (angle < 0) {
                        // Tapping the same slice again reports it again in this stub; the library
                        // instead clears the highlight and calls onNothingSelected.
                        selectionListener.onValueSelected(set.getEntryForIndex(i), new Highlight(i, 0));
                        return true;
                    }
                }
            }
            selectionListener.onNothingSelected();
        }
        return true;
    }
}
