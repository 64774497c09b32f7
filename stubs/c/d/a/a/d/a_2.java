// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

import com.github.mikephil.charting.data.ChartData;

/** The bar data sets of a bar chart. */
public class a_2 extends ChartData<f_2<c_2>> {
    public a_2(f_2<c_2> dataSet) {
        a(dataSet);
    }
}
