// Stand-in for MPAndroidChart 3 (com.github.mikephil.charting): only what this project uses.
package com.github.mikephil.charting.data;

import c.d.a.a.c.j_2;
import c.d.a.a.d.c_2;
import c.d.a.a.d.f_2;
import c.d.a.a.d.k;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets a chart draws, and their bounds: x range, and y range per axis. The bounds are
 * recalculated when a set is added or removed and by i(); entries changed in place show in the
 * bounds after the next i().
 */
public abstract class ChartData<T> {
    private final List<T> dataSets = new ArrayList<>();
    private float xMin;
    private float xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];
    private final boolean[] hasY = new boolean[2];
    private boolean hasX;

    /** Adds a data set. */
    public void a(T dataSet) {
        if (dataSet == null) {
            return;
        }
        dataSets.add(dataSet);
        calcMinMax();
    }

    /** Removes the data set at the index; false when there is none. */
    public boolean b(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return false;
        }
        dataSets.remove(index);
        calcMinMax();
        return true;
    }

    /** The data sets, in the order they were added. */
    public List<T> c() {
        return dataSets;
    }

    /** Recalculates the bounds after entries changed. */
    public void i() {
        calcMinMax();
    }

    private void calcMinMax() {
        hasX = false;
        hasY[0] = hasY[1] = false;
        for (T set : dataSets) {
            f_2<?> dataSet = asDataSet(set);
            if (dataSet == null) {
                continue;
            }
            int axis = dataSet.getAxisDependency() == j_2.a_2.RIGHT ? 1 : 0;
            for (k entry : dataSet.getEntries()) {
                float low;
                float high;
                if (entry instanceof c_2 && ((c_2) entry).getYVals() != null) {
                    low = ((c_2) entry).getNegativeSum();
                    high = entry.getY() - low;
                } else {
                    low = entry.getY();
                    high = entry.getY();
                }
                if (!hasX) {
                    xMin = xMax = entry.getX();
                    hasX = true;
                } else {
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                }
                if (!hasY[axis]) {
                    yMin[axis] = low;
                    yMax[axis] = high;
                    hasY[axis] = true;
                } else {
                    yMin[axis] = Math.min(yMin[axis], low);
                    yMax[axis] = Math.max(yMax[axis], high);
                }
            }
        }
    }

    /** The set as a data set with entries; every set of this stand-in is one. */
    public static f_2<?> asDataSet(Object set) {
        return set instanceof f_2 ? (f_2<?>) set : null;
    }

    public boolean hasXRange() {
        return hasX;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public boolean hasYRange(j_2.a_2 axis) {
        return hasY[axis == j_2.a_2.RIGHT ? 1 : 0];
    }

    /**
     * When no entry depends on this axis, this gives 0 or a bound left from an earlier
     * calculation, whereas MPAndroidChart's ChartData falls back to the other axis's bound.
     */
    public float getYMin(j_2.a_2 axis) {
        return yMin[axis == j_2.a_2.RIGHT ? 1 : 0];
    }

    public float getYMax(j_2.a_2 axis) {
        return yMax[axis == j_2.a_2.RIGHT ? 1 : 0];
    }
}
