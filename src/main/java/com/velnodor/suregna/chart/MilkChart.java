/*
 * Builds achartengine line charts of one measured series with a date-labelled x axis. The
 * constructor stores the x values, y values and timestamps. getXYChartView joins createDataset and
 * createRenderer into a line view. getCombinedXYChartView adds two bubble points, from the present
 * FSH and LH values, in front of that line. Axis sizes and date labels are taken from the first
 * array of each value list only. The title and axis minimum setters must be called before a view
 * is built for them to take effect.
 */
package com.velnodor.suregna.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.velnodor.suregna.util.ToolUtil;

import java.sql.Timestamp;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MilkChart extends BaseChart {
	/**
	 * Passed to buildRenderer. Only getXYChartView assigns it, so a combined view built before any
	 * getXYChartView call passes null.
	 */
	private Activity act;
	private List<double[]> xValues = null, yValues = null;
	private List<Timestamp> listTime=null;
	// 加入直角坐标设置
	private Double xMax = 15.5, xMin = 0.5,yMax=35.0,yMin=0.0;
	/**
	 * Coordinates of the two bubbles. XYValueSeries.add unboxes them, so getCombinedXYChartView
	 * throws NullPointerException unless all four have been set.
	 */
	private Double presentValueFSH,presentTimeFSH,presentValueLH,presentTimeLH;
	/**
	 * yTitle becomes the y axis title and pointTitle becomes the name of the single line series.
	 */
	private String  yTitle="参考值",pointTitle="母乳";
	public MilkChart(List<double[]> xValues, List<double[]> yValues,List<Timestamp> listTime) {
		presentValueFSH=null;
		presentTimeFSH=null;
		presentValueLH=null;
		presentTimeLH=null;
		this.xValues = xValues;
		this.yValues = yValues;
		this.listTime=listTime;//构造函数
	}
	public String getPointTitle() {
		return pointTitle;
	}

	public void setPointTitle(String pointTitle) {
		this.pointTitle = pointTitle;
	}
	public String getyTitle() {
		return yTitle;
	}

	public void setyTitle(String yTitle) {
		this.yTitle = yTitle;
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
		// The first array must hold at least one value, because an empty one throws
		// ArrayIndexOutOfBoundsException here.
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
		// An empty first array gives 0, so createRenderer then caps the y range at 3.0.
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
		// createDataset returns null when either value list is null, and addSeries below then
		// fails, so both lists are required.
		XYMultipleSeriesDataset dataset = createDataset();
		XYMultipleSeriesRenderer renderer = createRenderer();
		XYValueSeries bubbleSeriesL = new XYValueSeries("" + "当前LH值");
		// The third argument, 13.6, is the bubble value, which sets the bubble's size.
		bubbleSeriesL.add(presentTimeLH, presentValueLH, 13.6);
		XYSeriesRenderer bubbleRenderer = new XYSeriesRenderer();
		bubbleRenderer.setColor(Color.YELLOW);
		bubbleRenderer.setDisplayChartValues(true);
		bubbleRenderer.setChartValuesTextSize(80);
		XYValueSeries bubbleSeriesF = new XYValueSeries("" + "当前FSH值");
		bubbleSeriesF.add(presentTimeFSH, presentValueFSH, 13.6);
		XYSeriesRenderer bubbleRenderer1 = new XYSeriesRenderer();
		bubbleRenderer1.setColor(Color.YELLOW);
		// Inserting the bubbles at indices 0 and 1 moves the line series to index 2, matching the
		// Bubble, Bubble, Line order in types. The renderers go in at the same indices so each
		// stays paired with its series.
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

		// buildRenderer received one color and one point style, and every renderer it returns gets
		// filled circle points.
		int length = renderer.getSeriesRendererCount();
		// 标绘器系列数量
		for (int i = 0; i < length; i++) {
			// 遍历每一个标绘器
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}

		// The x range runs from xMin to half a unit past the point count, and the y range from
		// yMin to 3 above the largest value. For example, 10 points peaking at 20 give x 0.5 to
		// 10.5 and y 0 to 23.
		setChartSettings(renderer, "", "测试时间", yTitle, xMin,
				xValues.get(0).length + 0.5, yMin, max(yValues) + 3.0,

				Color.LTGRAY, Color.LTGRAY);

		// No automatic labels on either axis, so the x axis shows only the date labels added
		// below.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		// Panning is horizontal only, and the pan limits reach 2 above the visible y top.
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { 0.5, xValues.get(0).length + 0.5,
				0, max(yValues) + 5.0 });
		// Each timestamp labels the x value at the same index with the text before the first space
		// of ToolUtil's string. listTime must not be longer than the first x array.
		for (int i = 0; i < listTime.size(); i++) {
			Timestamp time = listTime.get(i);
			String dateTime = ToolUtil.getTimestampToString(time);
			String date = dateTime.split(" ")[0];
			renderer.addXTextLabel(xValues.get(0)[i], date);

		}
		return renderer;
	}

	/**
	 * 一、绘制数据点
	 * 
	 * @return
	 */
	private XYMultipleSeriesDataset createDataset() {
		String[] titles = new String[] { pointTitle };

		// If either list is null, nothing is built and null is returned.
		if (xValues != null && yValues != null)
			return buildDataset(titles, xValues, yValues);
		else
			return null;
	}

}
