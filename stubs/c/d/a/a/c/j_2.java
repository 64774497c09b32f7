// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.c;

import com.github.mikephil.charting.components.AxisBase;

import java.util.ArrayList;
import java.util.List;

/** A y axis, left or right, with its limit lines. */
public class j_2 extends AxisBase {
    private final a_2 dependency;
    private final List<h_2> limitLines = new ArrayList<>();

    public j_2(a_2 dependency) {
        this.dependency = dependency;
    }

    /** Adds a limit line. */
    public void a(h_2 limitLine) {
        limitLines.add(limitLine);
    }

    /** Removes a limit line. */
    public void b(h_2 limitLine) {
        limitLines.remove(limitLine);
    }

    public List<h_2> getLimitLines() {
        return limitLines;
    }

    public a_2 getAxisDependency() {
        return dependency;
    }

    /** Which y axis a data set is drawn against. */
    public enum a_2 {
        LEFT, RIGHT
    }
}
