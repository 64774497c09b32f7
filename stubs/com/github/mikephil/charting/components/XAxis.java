// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.components;

/** The x axis, drawn below the data (on the left of a horizontal bar chart). */
public class XAxis extends AxisBase {
}
