// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Base of the chart parts that write text: axes and legend. */
public abstract class ComponentBase {
    private int textColor = Color.BLACK;

    /** Sets the text color. */
    public void a(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
