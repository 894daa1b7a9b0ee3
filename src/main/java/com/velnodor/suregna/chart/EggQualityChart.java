/*
 * Builds AChartEngine line charts of FSH and LH readings, using the BaseChart helpers
 * buildDataset, buildRenderer and setChartSettings. xValues and yValues hold one array per series,
 * FSH first, and listTime supplies the x-axis date labels. getXYChartView draws the two lines.
 * getCombinedXYChartView also draws one bubble per hormone at the current reading, which must be
 * set through the present-value and present-time setters beforehand. The dataset and renderer are
 * rebuilt on every call, so setter changes show up in the next view.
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

/**
 * 卵子质量检测（FSH/LH）折线图
 */
public class EggQualityChart extends BaseChart {
    /**
     * createRenderer reads only the first array of each list, so the x range, label positions and
     * y-axis top follow the FSH series alone.
     */
    private List<double[]> xValues=null;
    private List<double[]> yValues=null;
    /**
     * Label i is placed at xValues.get(0)[i], so this list must not be longer than that array.
     */
    private List<Timestamp> listTime=null;//检测时间，用于处理标签
    /**
     * 折线图x坐标的最大值
     */
    private Double xMax=5.0;

    /**
     * 折线图x坐标的最小值
     */
    private Double xMin=0.0;

    /**
     * 折线图y坐标的最大值
     */
    private Double yMax = 23.0;

    /**
     * 折线图y坐标的最小值
     */
    private Double yMin = 0.0;

    /**
     * All four present fields start null and are unboxed into doubles in getCombinedXYChartView,
     * so each must be set first or a NullPointerException follows.
     */
    private Double presentValueFSH = null;//当前FSH值
    private Double presentTimeFSH = null;//该值处于横坐标的位置
    private Double presentValueLH = null;
    private Double presentTimeLH = null;
    /**
     * getXYChartView stores this for createRenderer. getCombinedXYChartView leaves it unchanged,
     * so it passes whatever was stored last, or null.
     */
    private Activity act;
    public EggQualityChart(List<double[]> xValues, List<double[]> yValues, List<Timestamp> listTime){
        this.xValues=xValues;
        this.yValues=yValues;
        this.listTime = listTime;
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
     * 返回一个折线图显示
     *
     * @param context
     *            上下文
     * @param act
     *            Activity类型
     * @return 返回GraphicalView类型的折线图
     */
    public GraphicalView getXYChartView(Context context, Activity act) {
        this.act = act;
        XYMultipleSeriesDataset dataset = createDataset();
        XYMultipleSeriesRenderer renderer = createRenderer();
        GraphicalView mChartView = ChartFactory.getLineChartView(
                context, dataset, renderer);
        return mChartView;
    }

    // 列表中第一组数据的最小值
    public Double min(List<double[]> list) {
        // The first array must be non-empty, otherwise this throws; max, by contrast, returns 0
        // for an empty array.
        Double max = list.get(0)[0];
        for (int i = 0; i < list.get(0).length; i++) {
            if (list.get(0)[i] < max) {
                max = list.get(0)[i];
            }
        }
        return max;
    }

    // 列表中第一组数据的最大值，无数据时为0
    public double max(List<double[]> list) {
        double max = 0;
        if (list.get(0).length>0){
            max = list.get(0)[0];
            for (int i = 0; i < list.get(0).length; i++) {
                if (list.get(0)[i] > max) {
                    max = list.get(0)[i];
                }
            }
        }
        return max;
    }

    /**
     * 返回一个组合叠加折线图
     *
     * @param context
     *            上下文
     * @return 返回GraphicalView类型的折线图
     */
    public GraphicalView getCombinedXYChartView(Context context) {
        // 获取数据
        XYMultipleSeriesDataset dataset = createDataset();
        // 构建显示窗体
        XYMultipleSeriesRenderer renderer = createRenderer();
        // 设置当前值
        XYValueSeries presentLH = new XYValueSeries("当前LH值");
        // The third argument is the bubble value, and both bubbles use 13.6, so they are drawn at
        // equal size.
        presentLH.add(presentTimeLH, presentValueLH,13.6);
        XYSeriesRenderer presentRendererLH = new XYSeriesRenderer();
        // 画点和画线的颜色
        presentRendererLH.setColor(Color.YELLOW);
        presentRendererLH.setDisplayChartValues(true);
        presentRendererLH.setChartValuesTextSize(80);

        XYValueSeries presentFSH = new XYValueSeries("当前FSH值");
        presentFSH.add(presentTimeFSH, presentValueFSH,13.6);
        XYSeriesRenderer presentRendererFSH = new XYSeriesRenderer();
        // 画点和画线的颜色
        presentRendererFSH.setColor(Color.YELLOW);
        // 将数据加入list
        dataset.addSeries(0, presentLH);
        // Inserting at 0 and 1 pushes the FSH and LH lines to indices 2 and 3. That is why the
        // type array lists two Bubble entries before two Line entries, and why the renderers are
        // inserted at the same indices.
        dataset.addSeries(1, presentFSH);
        // 将数据加入数据显示渲染
        renderer.addSeriesRenderer(0, presentRendererLH);
        renderer.addSeriesRenderer(1, presentRendererFSH);
        // 将当前值气泡与两条折线组合显示
        GraphicalView mChartView = ChartFactory.getCombinedXYChartView(
                context, dataset, renderer,
                new String[] { "Bubble", "Bubble", "Line", "Line" });

        return mChartView;
    }

    /**
     * 构建显示窗体
     *
     * @return 返回XYMultipleSeriesRenderer类型的renderer
     */
    private XYMultipleSeriesRenderer createRenderer() {
        // 数据点的形状
        XYMultipleSeriesRenderer renderer = buildRenderer(new int[]{
                        Color.parseColor("#ff6671"), Color.parseColor("#46bdd5") },
                new PointStyle[]{PointStyle.CIRCLE,
                        PointStyle.TRIANGLE}, act);
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
                    .setFillPoints(true);
        }

        //判断FSH值，给出最值
        double ymax = max(yValues);
        double ymin = yMin;
        // The range runs half a unit beyond n points: with 4 points, xmax is 4.5, which fits
        // points placed at x = 1 to 4.
        double xmax = xValues.get(0).length+0.5;double xmin = 0.5;
        setChartSettings(renderer, "",
                "测试时间", "LH/FSH值",  xmin,
                xmax, ymin, ymax + 3, Color.LTGRAY,
                Color.LTGRAY);
        renderer.setXLabels(0);

        renderer.setYLabels(0);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Panning is horizontal only and is limited to the same x and y bounds as the initial
        // view.
        renderer.setPanEnabled(true, false);
        renderer.setPanLimits(new double[]{0.5, xmax, 0, ymax + 3});

        //设置横坐标标签
        String dateString;
        String x;
        for (int i = 0; i < listTime.size(); i++) {
            dateString = ToolUtil.getTimestampToString(listTime.get(i));
            // Builds a month-day label from the second and third dash-separated parts of the date
            // portion.
            x = dateString.split(" ")[0].split("-")[1] + "-" +
                    dateString.split(" ")[0].split("-")[2];
            renderer.addXTextLabel(xValues.get(0)[i],x);
        }


        return renderer;
    }

    /**
     * 获取数据集
     *
     * @return 返回XYMultipleSeriesDataset类型的dataset
     */
    private XYMultipleSeriesDataset createDataset() {
        String[] enName = new String[]{
                "FSH","LH"
        };
        // Returns null when either list is missing, and callers pass the result straight to
        // ChartFactory.
        if(xValues!=null&&yValues!=null){
            return buildDataset(enName, xValues,yValues);
        } else{
            return null;
        }

    }
}
