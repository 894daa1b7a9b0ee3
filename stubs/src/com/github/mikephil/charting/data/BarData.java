// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /** Bars reach half their width past the outer x values. */
    @Override
    public float[] getBounds() {
        float[] b = super.getBounds();
        if (b != null) {
            b[0] -= mBarWidth / 2f;
            b[1] += mBarWidth / 2f;
        }
        return b;
    }
}
