// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package c.d.a.a.d;

/** A point of a data set: x and y. */
public class k {
    private float x;
    private float y;

    public k(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Sets y. */
    public void a(float y) {
        this.y = y;
    }

    /** Sets x. */
    public void b(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
