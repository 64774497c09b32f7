// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

import c.d.a.a.g.b.e_2;

import java.util.List;

/** Base of the data sets drawn as lines. */
public abstract class i_2 extends f_2<k> implements e_2 {
    protected i_2(List<k> entries, String label) {
        super(entries, label);
    }
}
