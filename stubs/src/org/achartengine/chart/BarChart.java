// Stand-in for AChartEngine (org.achartengine): only the members this app calls.
package org.achartengine.chart;

public class BarChart {
    public static final String TYPE = "Bar";

    public enum Type { DEFAULT }
}
