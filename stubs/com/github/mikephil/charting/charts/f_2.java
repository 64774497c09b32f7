// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import c.d.a.a.d.a_2;
import c.d.a.a.d.c_2;
import c.d.a.a.d.k;

import java.util.Locale;

/**
 * Horizontal bar chart: one bar per entry at its x, running from zero to its value. A stacked
 * entry's values are laid end to end in array order: the negative ones from the most negative
 * end up to zero, the positive ones from zero up; value i takes the set's color i.
 */
public class f_2 extends BarLineChartBase<a_2> {
    private static final float BAR_WIDTH = 0.85f;
    private boolean drawValueAboveBar = true;

    public f_2(Context context) {
        super(context);
    }

    public f_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public f_2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether a bar's value is written past its end rather than inside it. */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }

    @Override
    protected boolean hasBarSpacing() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas, a_2 data) {
        for (c.d.a.a.d.f_2<c_2> dataSet : data.c()) {
            for (k entry : dataSet.getEntries()) {
                float top = xToPixel(entry.getX() + BAR_WIDTH / 2f);
                float bottom = xToPixel(entry.getX() - BAR_WIDTH / 2f);
                float[] vals = entry instanceof c_2 ? ((c_2) entry).getYVals() : null;
                paint.setStyle(Paint.Style.FILL);
                if (vals == null || vals.length == 0) {
                    paint.setColor(dataSet.getColor(0));
                    drawBar(canvas, Math.min(0, entry.getY()), Math.max(0, entry.getY()), top, bottom, dataSet);
                } else {
                    float negative = ((c_2) entry).getNegativeSum();
                    float positive = 0;
                    for (int i = 0; i < vals.length; i++) {
                        paint.setColor(dataSet.getColor(i));
                        if (vals[i] < 0) {
                            drawBar(canvas, negative, negative - vals[i], top, bottom, dataSet);
                            negative -= vals[i];
                        } else {
                            drawBar(canvas, positive, positive + vals[i], top, bottom, dataSet);
                            positive += vals[i];
                        }
                    }
                }
                if (dataSet.isDrawValuesEnabled()) {
                    float end = yToPixel(entry.getY(), dataSet.getAxisDependency());
                    float zero = yToPixel(0, dataSet.getAxisDependency());
                    boolean towardsRight = end >= zero;
                    boolean outside = drawValueAboveBar;
                    // Value labels here take the set's first color, a fixed 9dp size and one
                    // decimal, whereas MPAndroidChart uses the set's value text color and size and
                    // its value formatter.
                    textPaint.setTextSize(dp(9));
                    textPaint.setColor(dataSet.getColor(0));
                    textPaint.setTextAlign(towardsRight == outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    float x = end + (towardsRight == outside ? dp(3) : -dp(3));
                    canvas.drawText(String.format(Locale.US, "%.1f", entry.getY()), x,
                            (top + bottom) / 2f + textPaint.getTextSize() / 3f, textPaint);
                }
            }
        }
    }

    private void drawBar(Canvas canvas, float from, float to, float top, float bottom, c.d.a.a.d.f_2<c_2> dataSet) {
        float a = yToPixel(from, dataSet.getAxisDependency());
        float b = yToPixel(to, dataSet.getAxisDependency());
        canvas.drawRect(Math.min(a, b), top, Math.max(a, b), bottom, paint);
    }
}
