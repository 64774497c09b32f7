// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import c.d.a.a.c.g_2;
import c.d.a.a.c.h_2;
import c.d.a.a.c.j_2;
import c.d.a.a.d.f_2;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A chart with an x axis, a left and a right y axis, limit lines, a legend and a description,
 * drawn with a Canvas in onDraw from the data it was given. Each y axis spans its data sets'
 * values and zero, with a tenth of room added away from zero; an axis with no data set takes the
 * other one's range. A horizontal chart draws x upwards and the values across, the left axis
 * below and the right axis on top.
 */
public abstract class BarLineChartBase<D extends ChartData<?>> extends View {
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final String NO_DATA_TEXT = "No chart data available.";

    private final j_2 axisLeft = new j_2(j_2.a_2.LEFT);
    private final j_2 axisRight = new j_2(j_2.a_2.RIGHT);
    private final XAxis xAxis = new XAxis();
    private final c.d.a.a.c.f_2 legend = new c.d.a.a.c.f_2();
    private D data;
    private String description;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean touchEnabled = true;

    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();

    /** Current ranges: x, left values, right values ({min, max}). */
    private final float[] xRange = new float[2];
    private final float[] leftRange = new float[2];
    private final float[] rightRange = new float[2];

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public j_2 getAxisLeft() {
        return axisLeft;
    }

    public j_2 getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public c.d.a.a.c.f_2 getLegend() {
        return legend;
    }

    public void setData(D data) {
        this.data = data;
        if (data != null) {
            data.i();
        }
        invalidate();
    }

    public D getData() {
        return data;
    }

    /** Text written at the bottom right; null writes none. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        // The flag is only stored, because this stub has no touch handling. MPAndroidChart, when
        // touch is enabled, drags, zooms and highlights on touch.
        this.touchEnabled = enabled;
    }

    /** Recalculates the data's bounds after its entries changed. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.i();
        }
    }

    /** Whether x runs upwards and values across. */
    protected boolean isHorizontal() {
        return false;
    }

    /** Whether the x range gets half a unit of room on each side (bars are one unit wide). */
    protected boolean hasBarSpacing() {
        return false;
    }

    /** Draws the data sets inside {@link #content}. */
    protected abstract void drawData(Canvas canvas, D data);

    protected float dp(float value) {
        return value * density;
    }

    /** Screen position of a value on the x axis. */
    protected float xToPixel(float x) {
        float f = (x - xRange[0]) / (xRange[1] - xRange[0]);
        return isHorizontal() ? content.bottom - f * content.height() : content.left + f * content.width();
    }

    /** Screen position of a value on the given y axis. */
    protected float yToPixel(float y, j_2.a_2 axis) {
        float[] r = axis == j_2.a_2.RIGHT ? rightRange : leftRange;
        float f = (y - r[0]) / (r[1] - r[0]);
        return isHorizontal() ? content.left + f * content.width() : content.bottom - f * content.height();
    }

    protected static String format(float value, float step) {
        int decimals = step >= 1f ? 0 : (int) Math.ceil(-Math.log10(step));
        return String.format(Locale.US, "%." + Math.min(decimals, 6) + "f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        textPaint.setTextSize(dp(10));
        if (data == null) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, w / 2f, h / 2f, textPaint);
            return;
        }
        computeRanges();
        float[] xTicks = ticks(xRange);
        float[] leftTicks = ticks(leftRange);
        float[] rightTicks = ticks(rightRange);

        // Room for labels and the legend around the content.
        float textHeight = textPaint.getFontSpacing();
        List<g_2> legendEntries = legendEntries();
        float legendHeight = legendHeight(legendEntries, w);
        float descriptionHeight = description != null ? textHeight : 0;
        float left = dp(6);
        float right = dp(6);
        float top = dp(6);
        float bottom = dp(4) + legendHeight + descriptionHeight;
        if (isHorizontal()) {
            if (xAxis.isDrawLabelsEnabled()) {
                left += labelWidth(xTicks, xRange) + dp(4);
            }
            if (axisRight.isDrawLabelsEnabled()) {
                top += textHeight;
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                bottom += textHeight;
            }
        } else {
            if (axisLeft.isDrawLabelsEnabled()) {
                left += labelWidth(leftTicks, leftRange) + dp(4);
            }
            if (axisRight.isDrawLabelsEnabled()) {
                right += labelWidth(rightTicks, rightRange) + dp(4);
            }
            // In a vertical chart the x labels and the x axis line always sit below the content.
            // MPAndroidChart places the x axis at the top by default.
            if (xAxis.isDrawLabelsEnabled()) {
                bottom += textHeight;
            }
        }
        content.set(left, top, w - right, h - bottom);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(content, paint);
        }
        drawGrid(canvas, xAxis, xTicks, null);
        drawGrid(canvas, axisLeft, leftTicks, j_2.a_2.LEFT);
        drawGrid(canvas, axisRight, rightTicks, j_2.a_2.RIGHT);
        // Limit lines are drawn under the data here. MPAndroidChart draws them over the data
        // unless drawing them behind the data is turned on.
        drawLimitLines(canvas, axisLeft);
        drawLimitLines(canvas, axisRight);

        canvas.save();
        canvas.clipRect(content);
        drawData(canvas, data);
        canvas.restore();

        drawAxisLine(canvas, xAxis, null);
        drawAxisLine(canvas, axisLeft, j_2.a_2.LEFT);
        drawAxisLine(canvas, axisRight, j_2.a_2.RIGHT);
        drawLabels(canvas, xAxis, xTicks, xRange, null);
        drawLabels(canvas, axisLeft, leftTicks, leftRange, j_2.a_2.LEFT);
        drawLabels(canvas, axisRight, rightTicks, rightRange, j_2.a_2.RIGHT);

        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        drawLegend(canvas, legendEntries, h - descriptionHeight - legendHeight, w);
        if (description != null) {
            textPaint.setTextSize(dp(9));
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, w - dp(4), h - dp(4), textPaint);
        }
    }

    private void computeRanges() {
        if (data.hasXRange()) {
            xRange[0] = data.getXMin();
            xRange[1] = data.getXMax();
        } else {
            xRange[0] = 0;
            xRange[1] = 1;
        }
        if (hasBarSpacing()) {
            xRange[0] -= 0.5f;
            xRange[1] += 0.5f;
        } else if (xRange[1] <= xRange[0]) {
            xRange[0] -= 1;
            xRange[1] += 1;
        }
        valueRange(j_2.a_2.LEFT, j_2.a_2.RIGHT, leftRange);
        valueRange(j_2.a_2.RIGHT, j_2.a_2.LEFT, rightRange);
    }

    private void valueRange(j_2.a_2 axis, j_2.a_2 other, float[] out) {
        float lo;
        float hi;
        if (data.hasYRange(axis)) {
            lo = data.getYMin(axis);
            hi = data.getYMax(axis);
        } else if (data.hasYRange(other)) {
            lo = data.getYMin(other);
            hi = data.getYMax(other);
        } else {
            lo = 0;
            hi = 1;
        }
        lo = Math.min(lo, 0);
        hi = Math.max(hi, 0);
        if (hi <= lo) {
            hi = lo + 1;
        }
        float span = hi - lo;
        if (hi > 0) {
            hi += span * 0.1f;
        }
        if (lo < 0) {
            lo -= span * 0.1f;
        }
        out[0] = lo;
        out[1] = hi;
    }

    /** About five round values inside the range; the last element holds the step. */
    private static float[] ticks(float[] range) {
        float span = range[1] - range[0];
        double raw = span / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double step = (residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1) * magnitude;
        List<Float> values = new ArrayList<>();
        for (double v = Math.ceil(range[0] / step) * step; v <= range[1] + step * 1e-6; v += step) {
            values.add((float) (Math.abs(v) < step * 1e-6 ? 0 : v));
        }
        float[] result = new float[values.size() + 1];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        result[values.size()] = (float) step;
        return result;
    }

    private float labelWidth(float[] ticks, float[] range) {
        float step = ticks[ticks.length - 1];
        float max = 0;
        for (int i = 0; i < ticks.length - 1; i++) {
            max = Math.max(max, textPaint.measureText(format(ticks[i], step)));
        }
        return max;
    }

    /** Position of a tick value along its axis. */
    private float tickPixel(float value, j_2.a_2 axis) {
        return axis == null ? xToPixel(value) : yToPixel(value, axis);
    }

    /** Whether the axis runs across the screen (its values change with the x pixel). */
    private boolean runsAcross(j_2.a_2 axis) {
        return (axis == null) != isHorizontal();
    }

    private void drawGrid(Canvas canvas, AxisBase axis, float[] ticks, j_2.a_2 dependency) {
        if (!axis.isDrawGridLinesEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));
        paint.setColor(axis.getGridColor());
        for (int i = 0; i < ticks.length - 1; i++) {
            float p = tickPixel(ticks[i], dependency);
            if (runsAcross(dependency)) {
                canvas.drawLine(p, content.top, p, content.bottom, paint);
            } else {
                canvas.drawLine(content.left, p, content.right, p, paint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, j_2 axis) {
        j_2.a_2 dependency = axis.getAxisDependency();
        for (h_2 line : axis.getLimitLines()) {
            float[] range = dependency == j_2.a_2.RIGHT ? rightRange : leftRange;
            if (line.getLimit() < range[0] || line.getLimit() > range[1]) {
                continue;
            }
            float p = yToPixel(line.getLimit(), dependency);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(line.getLineWidthDp()));
            paint.setColor(line.getLineColor());
            textPaint.setTextSize(dp(9));
            textPaint.setColor(line.getTextColor());
            if (isHorizontal()) {
                canvas.drawLine(p, content.top, p, content.bottom, paint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                if (line.getLabel() != null) {
                    canvas.drawText(line.getLabel(), p + dp(2), content.top + textPaint.getTextSize(), textPaint);
                }
            } else {
                canvas.drawLine(content.left, p, content.right, p, paint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                if (line.getLabel() != null) {
                    canvas.drawText(line.getLabel(), content.right - dp(2), p - dp(2), textPaint);
                }
            }
        }
        textPaint.setTextSize(dp(10));
    }

    private void drawAxisLine(Canvas canvas, AxisBase axis, j_2.a_2 dependency) {
        if (!axis.isDrawAxisLineEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(axis.getAxisLineColor());
        if (dependency == null) {
            if (isHorizontal()) {
                canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
            } else {
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            }
        } else if (isHorizontal()) {
            float y = dependency == j_2.a_2.LEFT ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        } else {
            float x = dependency == j_2.a_2.LEFT ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    private void drawLabels(Canvas canvas, AxisBase axis, float[] ticks, float[] range, j_2.a_2 dependency) {
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        float step = ticks[ticks.length - 1];
        textPaint.setTextSize(dp(10));
        textPaint.setColor(axis.getTextColor());
        float ascent = -textPaint.ascent();
        for (int i = 0; i < ticks.length - 1; i++) {
            String text = format(ticks[i], step);
            float p = tickPixel(ticks[i], dependency);
            if (runsAcross(dependency)) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                boolean onTop = isHorizontal() && dependency == j_2.a_2.RIGHT;
                float y = onTop ? content.top - dp(3) : content.bottom + dp(3) + ascent;
                float half = textPaint.measureText(text) / 2f;
                canvas.drawText(text, Math.max(half, Math.min(getWidth() - half, p)), y, textPaint);
            } else {
                boolean onRight = dependency == j_2.a_2.RIGHT;
                textPaint.setTextAlign(onRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float x = onRight ? content.right + dp(4) : content.left - dp(4);
                canvas.drawText(text, x, p + ascent / 2f, textPaint);
            }
        }
    }

    private List<g_2> legendEntries() {
        List<g_2> custom = legend.getCustomEntries();
        if (custom != null) {
            return custom;
        }
        List<g_2> entries = new ArrayList<>();
        for (Object set : data.c()) {
            f_2<?> dataSet = ChartData.asDataSet(set);
            if (dataSet != null && dataSet.getLabel() != null) {
                // Each labelled data set gives one legend entry in its first colour.
                // MPAndroidChart instead lists every colour of a multi-coloured set, or the stack
                // labels of a stacked bar set.
                entries.add(new g_2(dataSet.getLabel(), c.d.a.a.c.f_2.b_2.DEFAULT, Float.NaN, Float.NaN, null,
                        dataSet.getColor(0)));
            }
        }
        return entries;
    }

    private float formSize(g_2 entry) {
        return Float.isNaN(entry.formSize) ? dp(8) : dp(entry.formSize);
    }

    private float entryWidth(g_2 entry) {
        return formSize(entry) + dp(4) + (entry.label != null ? textPaint.measureText(entry.label) : 0) + dp(10);
    }

    private float legendHeight(List<g_2> entries, int width) {
        if (entries.isEmpty()) {
            return 0;
        }
        textPaint.setTextSize(dp(11));
        float rowHeight = textPaint.getFontSpacing();
        int rows = 1;
        float x = dp(6);
        for (g_2 entry : entries) {
            float ew = entryWidth(entry);
            if (x + ew > width && x > dp(6)) {
                rows++;
                x = dp(6);
            }
            x += ew;
        }
        textPaint.setTextSize(dp(10));
        return rows * rowHeight + dp(4);
    }

    private void drawLegend(Canvas canvas, List<g_2> entries, float top, int width) {
        if (entries.isEmpty()) {
            return;
        }
        textPaint.setTextSize(dp(11));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(legend.getTextColor());
        float rowHeight = textPaint.getFontSpacing();
        float ascent = -textPaint.ascent();
        float x = dp(6);
        float y = top + dp(2);
        for (g_2 entry : entries) {
            float ew = entryWidth(entry);
            if (x + ew > width && x > dp(6)) {
                x = dp(6);
                y += rowHeight;
            }
            float size = formSize(entry);
            float centerY = y + rowHeight / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(entry.formColor);
            canvas.drawRect(x, centerY - size / 2f, x + size, centerY + size / 2f, paint);
            if (entry.label != null) {
                canvas.drawText(entry.label, x + size + dp(4), centerY + ascent / 2f - dp(1), textPaint);
            }
            x += ew;
        }
        textPaint.setTextSize(dp(10));
    }
}
