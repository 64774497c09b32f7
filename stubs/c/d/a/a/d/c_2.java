// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

/** A bar at x; with several values it is a stacked bar whose y is their sum. */
public class c_2 extends k {
    private float[] vals;

    public c_2(float x, float[] vals) {
        super(x, sum(vals));
        this.vals = vals;
    }

    /** Replaces the stacked values. */
    public void a(float[] vals) {
        this.vals = vals;
        a(sum(vals));
    }

    public float[] getYVals() {
        return vals;
    }

    /** Sum of the negative values (0 or less). */
    public float getNegativeSum() {
        float s = 0;
        if (vals != null) {
            for (float v : vals) {
                if (v < 0) {
                    s += v;
                }
            }
        }
        return s;
    }

    private static float sum(float[] vals) {
        float s = 0;
        if (vals != null) {
            for (float v : vals) {
                s += v;
            }
        }
        return s;
    }
}
