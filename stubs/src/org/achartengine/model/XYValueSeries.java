// Stand-in for AChartEngine (org.achartengine): only the members this app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points that also carry a value, drawn as the size of a bubble. */
public class XYValueSeries extends XYSeries {
    private final List<Double> mValues = new ArrayList<>();

    public XYValueSeries(String title) {
        super(title);
    }

    public void add(double x, double y, double value) {
        super.add(x, y);
        mValues.add(value);
    }

    public double getValue(int index) {
        return index < mValues.size() ? mValues.get(index) : 0;
    }
}
