// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets of one chart. */
public abstract class ChartData<T> {
    protected List<T> mDataSets;

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    @SafeVarargs
    public ChartData(T... dataSets) {
        this(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public void addDataSet(T d) {
        if (d != null) {
            mDataSets.add(d);
        }
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** All data sets as DataSet, the class every stand-in set extends. */
    public List<DataSet<?>> getSets() {
        List<DataSet<?>> sets = new ArrayList<>();
        for (T d : mDataSets) {
            sets.add((DataSet<?>) d);
        }
        return sets;
    }

    /** {xMin, xMax, yMin, yMax} over all entries, or null without entries. */
    public float[] getBounds() {
        float[] b = null;
        for (DataSet<?> d : getSets()) {
            for (Entry e : d.getValues()) {
                if (b == null) {
                    b = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                }
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }

    public float getYMax() {
        float[] b = getBounds();
        return b == null ? -Float.MAX_VALUE : b[3];
    }

    /**
     * Null is passed on to every set, where the library ignores a null formatter.
     */
    public void setValueFormatter(IValueFormatter f) {
        for (DataSet<?> d : getSets()) {
            d.setValueFormatter(f);
        }
    }

    public void setDrawValues(boolean enabled) {
        for (DataSet<?> d : getSets()) {
            d.setDrawValues(enabled);
        }
    }

    public void setValueTextColor(int color) {
        for (DataSet<?> d : getSets()) {
            d.setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (DataSet<?> d : getSets()) {
            d.setValueTextSize(size);
        }
    }
}
