// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import c.d.a.a.d.f_2;
import c.d.a.a.d.k;
import c.d.a.a.d.l;
import c.d.a.a.d.m;

import com.github.mikephil.charting.data.ChartData;

import java.util.List;
import java.util.Locale;

/** Chart drawing each data set as a line through its entries. */
public class LineChart extends BarLineChartBase<l> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas, l data) {
        Path path = new Path();
        for (Object set : data.c()) {
            f_2<?> dataSet = ChartData.asDataSet(set);
            if (dataSet == null || dataSet.r() == 0) {
                continue;
            }
            List<? extends k> entries = dataSet.getEntries();
            m line = dataSet instanceof m ? (m) dataSet : null;
            path.reset();
            // Entries are always joined by straight segments here, whereas MPAndroidChart also
            // draws stepped and cubic lines according to the set's mode.
            for (int i = 0; i < entries.size(); i++) {
                k e = entries.get(i);
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), dataSet.getAxisDependency());
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(line != null ? line.getLineWidthDp() : 1f));
            paint.setColor(dataSet.getColor(0));
            canvas.drawPath(path, paint);
            boolean circles = line == null || line.isDrawCirclesEnabled();
            // Value labels here use the line's color, a fixed 9dp size and one decimal, whereas
            // MPAndroidChart takes them from the set's value text color, value text size and value
            // formatter.
            textPaint.setTextSize(dp(9));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(dataSet.getColor(0));
            for (k e : entries) {
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), dataSet.getAxisDependency());
                if (circles) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line != null ? line.getCircleColor() : dataSet.getColor(0));
                    canvas.drawCircle(px, py, dp(3), paint);
                }
                if (dataSet.isDrawValuesEnabled()) {
                    canvas.drawText(String.format(Locale.US, "%.1f", e.getY()), px, py - dp(5), textPaint);
                }
            }
        }
    }
}
