// Stand-in for AChartEngine (org.achartengine): only the members this app calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, null, LineChart.TYPE);
    }

    /** types[i] ("Line", "Bubble", "Bar") is how series i is drawn. */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
                                                       XYMultipleSeriesRenderer renderer, String[] types) {
        // Series without a matching entry in types fall back to a line; AChartEngine throws
        // IllegalArgumentException when the types count differs from the series count.
        return new GraphicalView(context, dataset, renderer, types, LineChart.TYPE);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // The Type argument is ignored, so bars always stand side by side; AChartEngine stacks
        // them for Type.STACKED.
        return new GraphicalView(context, dataset, renderer, null, BarChart.TYPE);
    }
}
