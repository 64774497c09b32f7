// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** An axis: its grid lines, labels and axis line, each of which can be switched off. */
public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    /**
     * The grid and axis line colors are fixed at gray here, whereas MPAndroidChart lets both be
     * set.
     */
    private final int gridColor = Color.GRAY;
    private final int axisLineColor = Color.GRAY;

    /** Whether grid lines are drawn at the labels' values. */
    public void a(boolean enabled) {
        this.drawGridLines = enabled;
    }

    /** Whether the labels are drawn. */
    public void b(boolean enabled) {
        this.drawLabels = enabled;
    }

    /** Whether the axis line is drawn. */
    public void c(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
