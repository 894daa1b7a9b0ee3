// Stand-in for AChartEngine (org.achartengine): only the members this app calls.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** Adds the point shape, and whether points are filled, to a series. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle mPointStyle = PointStyle.CIRCLE;
    private boolean mFillPoints;

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }
}
