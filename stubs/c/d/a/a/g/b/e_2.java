// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.g.b;

/** A data set drawn as a line. */
public interface e_2 {
    /** Number of entries. */
    int r();
}
