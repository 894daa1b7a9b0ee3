/*
 * Base for the achartengine charts: subclasses build an XYMultipleSeriesDataset from parallel
 * arrays, a renderer with one series renderer per colour, and then set titles, fixed axis ranges
 * and colours. Series and series renderers pair up by index, so the i-th title, colour and point
 * style describe one line.
 */
package com.velnodor.suregna.chart;

import android.app.Activity;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * Shared building blocks of the achartengine charts: the dataset, a renderer with one series
 * renderer per colour, and the titles, ranges and colours of the axes.
 */
public abstract class BaseChart {

    /** Series i is titled titles[i] and holds the points (xValues.get(i)[k], yValues.get(i)[k]). */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // xValues and yValues need at least titles.length entries, and each y array must be at
        // least as long as its x array, or indexing throws.
        for (int i = 0; i < titles.length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            double[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            for (int k = 0; k < xV.length; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /** Text sizes and margins scale with the screen density of act. */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, Activity act) {
        // Sizes are in dp times density; at density 3 the axis titles are 36 px and the margins
        // are 60, 120, 90 and 30 px.
        float density = act.getResources().getDisplayMetrics().density;
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(12 * density);
        renderer.setChartTitleTextSize(16 * density);
        renderer.setLabelsTextSize(10 * density);
        renderer.setLegendTextSize(12 * density);
        renderer.setPointSize(4 * density);
        // achartengine reads the margins as top, left, bottom, right.
        renderer.setMargins(new int[]{(int) (20 * density), (int) (40 * density), (int) (30 * density), (int) (10 * density)});
        // styles must hold at least as many entries as colors; renderer i draws dataset series i.
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * Fixes both axis ranges, so points outside xMin..xMax or yMin..yMax are left out of view.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
                                    double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }
}
