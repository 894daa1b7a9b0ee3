/*
 * Draws a line chart of one series titled 稠度 using achartengine, with unlabelled x positions and
 * five numeric y labels. The constructor stores the values, and createDataset and createRenderer
 * turn them into the data and the styling. getXYChartView displays them as a line.
 * getCombinedXYChartView places two bubbles from the present LH and FSH values ahead of that line.
 * Unlike date-labelled charts, the y axis top gets 10 or 100 of headroom depending on the largest
 * value.
 */
package com.velnodor.suregna.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.sql.Timestamp;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SpermChart extends BaseChart {
	/**
	 * Used by buildRenderer, and assigned only in getXYChartView. Calling getCombinedXYChartView
	 * first gives the renderer a null activity.
	 */
	private Activity act;
	private List<double[]> xValues = null, yValues = null;
	private List<Timestamp> listTime=null;
	// 加入直角坐标设置
	private Double xMax = 15.5, xMin = 0.0,yMax=35.0,yMin=0.0;
	/**
	 * These start as null. Every one must be set before getCombinedXYChartView, where
	 * XYValueSeries.add unboxes them.
	 */
	private Double presentValueFSH=null,presentTimeFSH=null,presentValueLH=null,presentTimeLH=null;

	public SpermChart(List<double[]> xValues, List<double[]> yValues,List<Timestamp> listTime) {
		this.xValues = xValues;
		this.yValues = yValues;
		this.listTime=listTime;//构造函数
	}

	public void setxValues(List<double[]> xValues) {
		this.xValues = xValues;
	}

	public void setyValues(List<double[]> yValues) {
		this.yValues = yValues;
	}

	public void setPresentValueFSH(Double presentValueFSH) {
		this.presentValueFSH = presentValueFSH;
	}

	public void setPresentTimeFSH(Double presentTimeFSH) {
		this.presentTimeFSH = presentTimeFSH;
	}

	public void setPresentValueLH(Double presentValueLH) {
		this.presentValueLH = presentValueLH;
	}

	public void setPresentTimeLH(Double presentTimeLH) {
		this.presentTimeLH = presentTimeLH;
	}

	public Double getxMax() {
		return xMax;
	}

	public void setxMax(Double xMax) {
		this.xMax = xMax;
	}

	public Double getxMin() {
		return xMin;
	}

	public void setxMin(Double xMin) {
		this.xMin = xMin;
	}

	public Double getyMax() {
		return yMax;
	}

	public void setyMax(Double yMax) {
		this.yMax = yMax;
	}

	public Double getyMin() {
		return yMin;
	}

	public void setyMin(Double yMin) {
		this.yMin = yMin;
	}

	/**
	 * 图表
	 * 
	 * @param context
	 * @param act
	 * @return
	 */
	public GraphicalView getXYChartView(Context context, Activity act) {
		this.act = act;
		return ChartFactory.getLineChartView(context, createDataset(),
				createRenderer());
	}
	/**
	 * 求数组中最小值
	 * @param yValues
	 * @return
	 */
	public Double  min(List<double[]> yValues){
		// Reads only the first array and needs it non-empty, otherwise indexing fails here.
		Double min=yValues.get(0)[0];
		for(int i=0;i<yValues.get(0).length;i++){
			if(yValues.get(0)[i]<min){
				min=yValues.get(0)[i];
			}
		}
		return min;
	}
	/**
	 * 求数组中最大值
	 * @param yValues
	 * @return
	 */
	public double max(List<double[]> yValues) {
		double max;
		// Returns 0 for an empty first array, which leads to a y top of 10.
		if (yValues.get(0).length > 0) {
			max = yValues.get(0)[0];
			for (int i = 0; i < yValues.get(0).length; i++) {
				if (yValues.get(0)[i] > max) {
					max = yValues.get(0)[i];
				}
			}
		} else
			max = 0;
		return max;
	}
	/**
	 * 联合图表
	 * 
	 * @param context
	 * @return
	 */
	public GraphicalView getCombinedXYChartView(Context context) {
		// createDataset gives null if either list is null, so the addSeries calls below need both
		// lists set.
		XYMultipleSeriesDataset dataset = createDataset();
		XYMultipleSeriesRenderer renderer = createRenderer();
		XYValueSeries bubbleSeriesL = new XYValueSeries("" + "当前LH值");
		bubbleSeriesL.add(presentTimeLH, presentValueLH, 13.6);
		XYSeriesRenderer bubbleRenderer = new XYSeriesRenderer();
		bubbleRenderer.setColor(Color.YELLOW);
		bubbleRenderer.setDisplayChartValues(true);
		bubbleRenderer.setChartValuesTextSize(80);
		XYValueSeries bubbleSeriesF = new XYValueSeries("" + "当前FSH值");
		bubbleSeriesF.add(presentTimeFSH, presentValueFSH, 13.6);
		XYSeriesRenderer bubbleRenderer1 = new XYSeriesRenderer();
		bubbleRenderer1.setColor(Color.YELLOW);
		// The bubble series go to indices 0 and 1 and the 稠度 line becomes index 2, in line with
		// the Bubble, Bubble, Line types. Renderers use the same indices.
		dataset.addSeries(0, bubbleSeriesL);
		dataset.addSeries(1, bubbleSeriesF);
		renderer.addSeriesRenderer(0, bubbleRenderer);
		renderer.addSeriesRenderer(1, bubbleRenderer1);
		String[] types = new String[] { "Bubble", "Bubble", "Line" };
		return ChartFactory.getCombinedXYChartView(context, dataset, renderer,
				types);
	}

	/**
	 * 二、完成标绘图的设置
	 */
	private XYMultipleSeriesRenderer createRenderer() {
		// 获取标绘图基本标绘器
		XYMultipleSeriesRenderer renderer = buildRenderer(new int[] { (Color
				.parseColor("#ff6671")) }, new PointStyle[] { PointStyle.CIRCLE },
				act);

		// buildRenderer got one color and one style, and each renderer gets filled points.
		int length = renderer.getSeriesRendererCount();
		// 标绘器系列数量
		for (int i = 0; i < length; i++) {
			// 遍历每一个标绘器
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}

		double max=max(yValues);
		// 纵轴上方留白：大值留100，小值留10
		double m;
		// The headroom depends on the peak. A maximum of 120 adds 100 for a top of 220, while a
		// maximum of 40 adds 10 for a top of 50.
		if(max>=100){
			 m=100;
		}else m=10;
		// No titles are set. x runs from xMin, 0.0 by default, to the point count plus 1, so 8
		// points give 0 to 9.
		setChartSettings(renderer, "", "", "",
				xMin, xValues.get(0).length + 1, yMin, max + m,

				Color.LTGRAY, Color.LTGRAY);

		renderer.setXLabels(0);
		// The x axis has no automatic labels and no text labels are added, while the y axis gets
		// about 5 numeric labels.
		renderer.setYLabels(5);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setPanEnabled(true, false);
		// Horizontal panning stays between 0.5 and count plus 0.5. The y limit is 6 above the
		// visible top, for example 226 for a peak of 120.
		renderer.setPanLimits(new double[] { 0.5, xValues.get(0).length + 0.5,
				0, max(yValues) + m + 6 });

		return renderer;
	}

	/**
	 * 一、绘制数据点
	 * 
	 * @return
	 */
	private XYMultipleSeriesDataset createDataset() {
		String[] titles = new String[] { "稠度" };

		// When either list is null, null is returned instead of a dataset.
		if (xValues != null && yValues != null)
			return buildDataset(titles, xValues, yValues);
		else
			return null;
	}

}
