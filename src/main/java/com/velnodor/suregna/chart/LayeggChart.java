/*
 * Builds an achartengine line chart of one LH series, labelling x ticks with the day and hour of
 * each timestamp, and thinning labels when there are many points. getXYChartView stores the
 * activity and combines createDataset with createRenderer into a line view. getCombinedXYChartView
 * reuses both and inserts one-point bubble series for the current LH and FSH readings before the
 * line. The y top is the largest first-array y value plus 6, and the x span follows the point
 * count.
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
import org.achartengine.chart.BubbleChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LayeggChart extends BaseChart {
	/**
	 * Passed to buildRenderer. It is set only by getXYChartView, so getCombinedXYChartView alone
	 * supplies null.
	 */
	private Activity act;
	/**
	 * Only the first array of each list is read here; the full lists go to buildDataset.
	 */
	private List<double[]> xValues = null;
	private List<double[]> yValues = null;
	/**
	 * Timestamp i labels x position xValues.get(0)[i], so this list cannot be longer than that
	 * array.
	 */
	private List<Timestamp> listTime = null;

	private Double xMax = 15.5d;
	private Double xMin = 0.5d;
	private Double yMax = 35d;
	private Double yMin = 0D;
	
	//当前LH和FSH的值
	private Double presentValueFSH = null;
	/**
	 * Used only by getCombinedXYChartView. Each time/value pair becomes one bubble and must be
	 * non-null, because add unboxes it.
	 */
	private Double presentTimeFSH = null;
	private Double presentValueLH = null;
	private Double presentTimeLH = null;

	public LayeggChart(List<double[]> xValues, List<double[]> yValues, List<Timestamp> listTime) {
		this.xValues = xValues;
		this.yValues = yValues;
		this.listTime = listTime;
	}

	/**
	 * 设置数据
	 */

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
	 * 获取图表对象
	 */
	public GraphicalView getXYChartView(Context context, Activity activity) {
		// Sets act before createRenderer runs inside the factory call's argument list.
		this.act = activity;
		return ChartFactory.getLineChartView(context, createDataset(), createRenderer());
	}

	/**
	 * Minimum of the first array only. It throws ArrayIndexOutOfBoundsException when that array is
	 * empty; e.g. {4, 1, 7} gives 1.
	 */
	public Double min(List<double[]> list) {

		Double min = list.get(0)[0];
		for (int i = 0; i < list.get(0).length; i++) {
			if (list.get(0)[i] < min) {
				min = list.get(0)[i];
			}
		}
		return min;
	}

	public double max(List<double[]> list) {

		// An empty first array yields 0. Otherwise it is seeded from element 0, so all-negative
		// data keeps its real maximum.
		double max = 0;
		if (list.get(0).length > 0)
			max = list.get(0)[0];
		for (int i = 0; i < list.get(0).length; i++) {
			if (list.get(0)[i] > max) {
				max = list.get(0)[i];
			}
		}
		return max;
	}

	/**
	 * 获取图表对象
	 */
	public GraphicalView getCombinedXYChartView(Context context) {
		
		// A null dataset from createDataset would make the addSeries calls below throw
		// NullPointerException.
		XYMultipleSeriesDataset dataset = createDataset();
		XYMultipleSeriesRenderer renderer = createRenderer();
		
		XYValueSeries valueSeriesLH = new XYValueSeries("当前LH值");
		// The third argument is the bubble value, the same for LH and FSH.
		valueSeriesLH.add(presentTimeLH, presentValueLH, 13.6d);
		XYSeriesRenderer rednerLH = new XYSeriesRenderer();
		rednerLH.setColor(Color.YELLOW);
		rednerLH.setDisplayChartValues(true);
		rednerLH.setChartValuesTextSize(80);

		XYValueSeries valueSeriesFSH = new XYValueSeries("当前FSH值");
		valueSeriesFSH.add(presentTimeFSH, presentValueFSH, 13.6d);
		XYSeriesRenderer rednerFSH = new XYSeriesRenderer();
		rednerFSH.setColor(Color.YELLOW);
		
		// After these inserts, the LH line from buildDataset sits at index 2. The renderer indexes
		// and the bubble, bubble, line type array follow that order.
		dataset.addSeries(0,valueSeriesLH);
		dataset.addSeries(1,valueSeriesFSH);
		renderer.addSeriesRenderer(0,rednerLH);
		renderer.addSeriesRenderer(1,rednerFSH);
		
		return ChartFactory.getCombinedXYChartView(context,dataset,renderer,new String[]{BubbleChart.TYPE,BubbleChart.TYPE,LineChart.TYPE});

	}

	/**
	 * 获取图表渲染者
	 */
	private XYMultipleSeriesRenderer createRenderer() {
		// 定义各序列颜色
		int[] colors = new int[] { Color.parseColor("#ff6671") };
		// 定义各序列点样式
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
		// 构建渲染
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles, act);

		// 设置渲染显示模式
		int seriesCount = renderer.getSeriesRendererCount();
		for (int i = 0; i < seriesCount; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}

		// Fixed headroom of 6 above the largest reading; e.g. max 20 gives an axis top of 26, and
		// the pan limit uses the same top.
		double maxY = max(yValues);
		// The x axis runs from xMin to length + 0.5, so 9 points end at 9.5.
		int length = xValues.get(0).length;
		// 设置渲染器样式

		setChartSettings(renderer, "", "测试时间", "LH值", xMin, length + 0.5d, yMin, maxY + 6, Color.LTGRAY, Color.LTGRAY);

		// No numeric labels, leaving only the text labels added in the loop below on x and none on
		// y.
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { 0.5d, length + 0.5d, 0d, maxY + 6 });

		 for (int i = 0; i < listTime.size(); i++) {
			 String dateStr = ToolUtil.getTimestampToString(listTime.get(i));
			 String dateStr2 = dateStr.split(" ")[0];
			 String timeStr = dateStr.split(" ")[1];
			 // Splits date from time on the first space, then takes the day field and the hour
			 // field. For a Y-M-D h:m:s shape this gives D日h时, and a string without a space or
			 // three date fields throws.
			 String show = dateStr2.split("-")[2] + "日" + timeStr.split(":")[0]+"时";
			 // 数据点较多时只显示部分标签
			 if ((listTime.size() > 7 && listTime.size() <= 11)) {
				if (i != 1 && i != 3 && i != 5 && i != 7 && i != 9) {
					show = "";
				}
			} else if ((listTime.size() > 11 )) {
				if (i != 2 && i != listTime.size() - 1 && i != 8 && i != 11 && i != 5) {
					show = "";
				}
			}
			 // Blanked labels are still added with an empty string, so every point position
			 // carries a text label.
			 renderer.addXTextLabel(xValues.get(0)[i], show);
		 }

		return renderer;
	}

	/**
	 * 构建图表数据模型
	 */
	private XYMultipleSeriesDataset createDataset() {
		String[] titles = new String[] { "LH" };
		List<double[]> x = xValues;
		List<double[]> y = yValues;
		if (x != null && y != null) {
			// Returns null when either list is missing.
			return buildDataset(titles, x, y);
		}
		return null;
	}
}
