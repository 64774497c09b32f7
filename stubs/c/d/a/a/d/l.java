// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

import c.d.a.a.g.b.e_2;

import com.github.mikephil.charting.data.ChartData;

/** The line data sets of a line chart. */
public class l extends ChartData<e_2> {
    public l() {
    }
}
