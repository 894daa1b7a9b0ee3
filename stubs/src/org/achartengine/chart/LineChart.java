// Stand-in for AChartEngine (org.achartengine): only the members this app calls.
package org.achartengine.chart;

public class LineChart {
    public static final String TYPE = "Line";
}
