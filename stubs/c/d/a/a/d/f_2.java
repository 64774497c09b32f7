// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

import c.d.a.a.c.j_2;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of entries, drawn against the left or right y axis in its colors. The list
 * given to the constructor is kept, not copied, so changes to it show in the next draw.
 */
public class f_2<T extends k> {
    /** Light blue, the color of a data set that was given none. */
    public static final int DEFAULT_COLOR = 0xFF8CEAFF;

    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private j_2.a_2 axisDependency = j_2.a_2.LEFT;

    public f_2(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(DEFAULT_COLOR);
    }

    /** Sets the colors, used in turn (by stack position for stacked bars). */
    public void a(List<Integer> colors) {
        // MPAndroidChart keeps the list given; this copy hides later changes.
        this.colors = new ArrayList<>(colors);
    }

    /** Whether each entry's value is written beside it. */
    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /** Which y axis the set is drawn against. */
    public void a(j_2.a_2 dependency) {
        this.axisDependency = dependency;
    }

    /** Number of entries. */
    public int r() {
        return entries.size();
    }

    protected void setSingleColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int index) {
        // MPAndroidChart uses index % size, failing on negative indexes or an empty list; here -3
        // with two colors gives the second.
        return colors.isEmpty() ? DEFAULT_COLOR : colors.get(Math.abs(index) % colors.size());
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public j_2.a_2 getAxisDependency() {
        return axisDependency;
    }
}
