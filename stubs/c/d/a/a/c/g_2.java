// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.c;

import android.graphics.DashPathEffect;

/** One legend entry: a shape in a color and a label. NaN sizes take the legend's defaults. */
public class g_2 {
    public final String label;
    public final f_2.b_2 form;
    public final float formSize;
    public final float formLineWidth;
    public final DashPathEffect formLineDashEffect;
    public final int formColor;

    public g_2(String label, f_2.b_2 form, float formSize, float formLineWidth,
            DashPathEffect formLineDashEffect, int formColor) {
        this.label = label;
        this.form = form;
        this.formSize = formSize;
        this.formLineWidth = formLineWidth;
        this.formLineDashEffect = formLineDashEffect;
        this.formColor = formColor;
    }
}
