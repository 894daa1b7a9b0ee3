/*
 * Draws a line chart of a single HCG series against test dates using achartengine. Values and
 * timestamps come in through the constructor. createDataset builds the data with the fixed title
 * "HCG", and createRenderer sizes the axes from the first value arrays and puts a date under each
 * point. getXYChartView shows the line alone, and getCombinedXYChartView places two bubbles for
 * the present LH and FSH readings in front of it.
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

public class PregnantChart extends BaseChart {
	/**
	 * Given to buildRenderer. Only getXYChartView sets it, so a combined view built first passes
	 * null.
	 */
	private Activity act;
	private List<double[]> xValues = null, yValues = null;
	private List<Timestamp> listTime=null;
	// 加入直角坐标设置
	private Double xMax = 15.5, xMin = 0.5,yMax=35.0,yMin=0.0;
	/**
	 * Bubble positions for the combined view. All four must be set before that call, since null
	 * values fail when unboxed by XYValueSeries.add.
	 */
	private Double presentValueFSH,presentTimeFSH,presentValueLH,presentTimeLH;
	public PregnantChart(List<double[]> xValues, List<double[]> yValues,List<Timestamp> listTime) {
		presentValueFSH=null;
		presentTimeFSH=null;
		presentValueLH=null;
		presentTimeLH=null;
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
		// Throws ArrayIndexOutOfBoundsException if the first array is empty, and ignores every
		// array after the first.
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
		// An empty first array returns 0 instead of failing, so the y axis becomes 0 to 3.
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
		// Both value lists must be non-null, or createDataset returns null and addSeries below
		// throws.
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
		// The bubbles take positions 0 and 1, pushing the HCG line to position 2 to match the
		// types array. Each renderer is inserted at its series' index to keep the pairing.
		dataset.addSeries(0, bubbleSeriesL);
		dataset.addSeries(1, bubbleSeriesF);
		renderer.addSeriesRenderer(0, bubbleRenderer);
		renderer.addSeriesRenderer(1, bubbleRenderer1);
		String[] types = new String[] { "Bubble", "Bubble", "Line" };
		// Bubble value 13.6 sets each bubble's size, and only the LH bubble prints its value, in
		// 80-size text.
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

		// Usually one renderer, since buildRenderer got one color and one point style, and every
		// one is set to filled points.
		int length = renderer.getSeriesRendererCount();
		// 标绘器系列数量
		for (int i = 0; i < length; i++) {
			// 遍历每一个标绘器
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}

		// The y title is the fixed text HCG_HIGH. The x span is xMin to count plus 0.5, and the y
		// span is yMin to max plus 3. For example, 6 tests with a highest reading of 50 show x 0.5
		// to 6.5 and y 0 to 53.
		setChartSettings(renderer, "", "测试时间", "HCG_HIGH", xMin,
				xValues.get(0).length + 0.5, yMin, max(yValues) + 3.0,

				Color.LTGRAY, Color.LTGRAY);

		// Automatic numeric labels are turned off, so the x axis carries only the date strings
		// added in the loop.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		// Dragging moves the x axis only, within 0.5 to count plus 0.5 and up to a y value of max
		// plus 5.
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { 0.5, xValues.get(0).length + 0.5,
				0, max(yValues) + 5.0 });
		// Each label uses the date part of ToolUtil's string, placed at the x value with the same
		// index. This needs listTime no longer than the first x array.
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
		String[] titles = new String[] { "HCG" };

		// Returns null rather than a dataset when either list is missing.
		if (xValues != null && yValues != null)
			return buildDataset(titles, xValues, yValues);
		else
			return null;
	}

}
