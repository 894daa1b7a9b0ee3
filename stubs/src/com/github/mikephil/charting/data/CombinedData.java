// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Line data and bar data drawn in one chart. */
public class CombinedData extends ChartData<DataSet<?>> {
    private LineData mLineData;
    private BarData mBarData;

    /**
     * getDataSets stays empty here, as the sets live only in the bar and line data; the library
     * lists them all there.
     */
    public CombinedData() {
        super(new ArrayList<DataSet<?>>());
    }

    public void setData(LineData data) {
        mLineData = data;
    }

    public void setData(BarData data) {
        mBarData = data;
    }

    public LineData getLineData() {
        return mLineData;
    }

    public BarData getBarData() {
        return mBarData;
    }

    @Override
    public List<DataSet<?>> getSets() {
        List<DataSet<?>> sets = new ArrayList<>();
        if (mBarData != null) {
            sets.addAll(mBarData.getSets());
        }
        if (mLineData != null) {
            sets.addAll(mLineData.getSets());
        }
        return sets;
    }

    @Override
    public float[] getBounds() {
        float[] b = null;
        for (ChartData<?> d : new ChartData<?>[]{mBarData, mLineData}) {
            float[] db = d == null ? null : d.getBounds();
            if (db == null) {
                continue;
            }
            if (b == null) {
                b = db;
            } else {
                b = new float[]{Math.min(b[0], db[0]), Math.max(b[1], db[1]), Math.min(b[2], db[2]), Math.max(b[3], db[3])};
            }
        }
        return b;
    }
}
