// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

import java.util.List;

/** Data set of (stacked) bars. */
public class b_2 extends f_2<c_2> {
    public b_2(List<c_2> entries, String label) {
        super(entries, label);
    }
}
