// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.c;

import com.github.mikephil.charting.components.ComponentBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend below the chart: one entry per data set (label in its color), or the entries set
 * with a(List).
 */
public class f_2 extends ComponentBase {
    private List<g_2> custom;

    /** Uses these entries instead of those of the data sets. */
    public void a(List<g_2> entries) {
        this.custom = new ArrayList<>(entries);
    }

    /** The custom entries, or null. */
    public List<g_2> getCustomEntries() {
        return custom;
    }

    /** Shape drawn before an entry's label. */
    public enum b_2 {
        DEFAULT
    }
}
