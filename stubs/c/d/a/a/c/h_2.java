// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.c;

import android.graphics.Color;

/** A labelled line across the chart at a y value. */
public class h_2 {
    private final float limit;
    private final String label;
    private int textColor = Color.BLACK;
    private int lineColor = Color.rgb(237, 91, 91);
    private float lineWidthDp = 2f;

    public h_2(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    /** Sets the label's text color. */
    public void a(int color) {
        this.textColor = color;
    }

    /** Sets the line color. */
    public void b(int color) {
        this.lineColor = color;
    }

    /** Sets the line width in dp (0.2 to 12). */
    public void a(float widthDp) {
        // The library clamps to the same range but stores pixels; this stub keeps dp (20 becomes
        // 12).
        this.lineWidthDp = Math.max(0.2f, Math.min(12f, widthDp));
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidthDp() {
        return lineWidthDp;
    }
}
