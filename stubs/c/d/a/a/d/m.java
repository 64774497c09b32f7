// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

import java.util.List;

/**
 * Data set drawn as a line through its entries in list order, optionally with a circle at each
 * entry.
 */
public class m extends i_2 {
    private float lineWidthDp = 1f;
    private int circleColor = DEFAULT_COLOR;
    private boolean drawCircles = true;
    private boolean highlightEnabled = true;

    public m(List<k> entries, String label) {
        super(entries, label);
    }

    /** Sets the line color. */
    public void e(int color) {
        setSingleColor(color);
    }

    /** Sets the circle color. */
    public void f(int color) {
        this.circleColor = color;
    }

    /** Sets the line width in dp (0.2 to 10). */
    public void b(float widthDp) {
        this.lineWidthDp = Math.max(0.2f, Math.min(10f, widthDp));
    }

    /** Whether a circle is drawn at each entry. */
    public void e(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    /** Whether the set can be highlighted. */
    public void b(boolean enabled) {
        // Only stored: nothing in this stub reads the flag, whereas in MPAndroidChart a data set
        // with highlighting off is not highlighted when the chart is tapped.
        this.highlightEnabled = enabled;
    }

    /** Appends an entry. */
    public void c(k entry) {
        getEntries().add(entry);
    }

    /** Inserts an entry before the first one with a larger x, keeping x order. */
    public void d(k entry) {
        List<k> list = getEntries();
        int i = 0;
        while (i < list.size() && list.get(i).getX() <= entry.getX()) {
            i++;
        }
        list.add(i, entry);
    }

    /** Removes the first entry; false when there is none. */
    public boolean aa() {
        List<k> list = getEntries();
        if (list.isEmpty()) {
            return false;
        }
        list.remove(0);
        return true;
    }

    /** Removes the last entry; false when there is none. */
    public boolean ba() {
        List<k> list = getEntries();
        if (list.isEmpty()) {
            return false;
        }
        list.remove(list.size() - 1);
        return true;
    }

    public float getLineWidthDp() {
        return lineWidthDp;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }
}
