/*
 * Builds an AChartEngine bar chart that compares one result value with one reference value.
 * executeView gets a renderer with two coloured series renderers from getBarDemoRenderer.
 * setChartSettings then overwrites the axis ranges, label and margin settings on that renderer.
 * The renderer is finally paired with the two-series dataset from getBarDemoDataset. Renderers and
 * dataset series match by position, result first and reference second, and setChartSettings
 * addresses the renderers as index 0 and 1, so both counts must stay at two.
 */
package com.velnodor.suregna.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * 结果值与参考值对比条形图
 */
public class BarChart {
    //结果值
    public double resultValue = 0;
    //参考值
    public double referenceValue = 2000;

    /**
     * 设置图形效果
     */
    public XYMultipleSeriesRenderer getBarDemoRenderer() {
        // 图像内各项效果设定
        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        // Some of these values do not last, because setChartSettings runs afterwards and resets
        // the axis title size to 120 and the margins to all zeros.
        mRenderer.setAxisTitleTextSize(16);
        mRenderer.setChartTitleTextSize(20);
        mRenderer.setLabelsTextSize(30);
        mRenderer.setLegendTextSize(30);
        int[] margins = new int[]{20, 30, 15, 0};
        mRenderer.setMargins(margins);
        // 各序列颜色设定
        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
        // The first series renderer colours the result series, because renderers pair with the
        // dataset's series in the order they were added.
        String s1="#ee1e75";
        r.setColor(Color.parseColor(s1));
        mRenderer.addSeriesRenderer(r);

        // The second renderer pairs with the reference series, the second series added in
        // getBarDemoDataset.
        r = new SimpleSeriesRenderer();
        String s="#f14c93";
        r.setColor(Color.parseColor(s));
        mRenderer.addSeriesRenderer(r);
        return mRenderer;
    }

    /**
     * 设置图形的一些设置，如背景色、是否显示轴线、轴标题等<br>
     */
    private void setChartSettings(XYMultipleSeriesRenderer renderer) {
        // 设定图表的标题
        renderer.setChartTitle("");
        // 设定显示坐标轴最小值
        renderer.setXAxisMin(0.5);
        // 设定显示坐标轴最大值
        renderer.setXAxisMax(1.5);
        // 设定Y轴最小值
        renderer.setYAxisMin(0);
        // 设定Y轴最大值
        renderer.setYAxisMax(10000);
        // 显示坐标下的项目数
        renderer.setXLabels(0);
        // 显示坐标左方项目数
        renderer.setYLabels(6);
        // 不可滑动
        renderer.setPanEnabled(false,false);
        // 设定缩小系数
        renderer.setZoomRate((float) 1.1);
        // 设定各项之间的间距
        renderer.setBarSpacing(2);
        // 显示数值
        renderer.getSeriesRendererAt(0).setDisplayChartValues(true);
        // 文字大小
        renderer.getSeriesRendererAt(0).setChartValuesTextSize(30);
        // 显示数值
        renderer.getSeriesRendererAt(1).setDisplayChartValues(true);
        // 文字大小
        renderer.getSeriesRendererAt(1).setChartValuesTextSize(30);
        // X轴显示位置
        renderer.setXLabelsAlign(Paint.Align.LEFT);
        // Y轴显示位置
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        // 轴标题字体大小
        renderer.setAxisTitleTextSize(120);
        // X轴标签颜色
        renderer.setXLabelsColor(Color.BLUE);
        // 网格颜色
        renderer.setGridColor(Color.RED);
        // 文字颜色设定
        renderer.setLabelsColor(Color.BLACK);
        // 背景色设定
        renderer.setApplyBackgroundColor(true);
        // 背景色设为透明
        renderer.setBackgroundColor(0);
        // 设定轴的边界区域保留的宽度值
        renderer.setMargins(new int[] { 0, 0, 0, 0 });
        // 图形边界色
        renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
    }

    /**
     * 构建结果值与参考值的数据集<br>
     *
     */
    private XYMultipleSeriesDataset getBarDemoDataset()  {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // 给定的名称
        CategorySeries series1 = new CategorySeries("结果值 ");
        // toXYSeries places the k-th added value at x = k, so resultValue sits at x = 1 and 30 at
        // x = 2. Because the x range is fixed at 0.5 to 1.5, only the x = 1 bars of each series
        // are in view.
        series1.add(resultValue);
        series1.add(30);
        CategorySeries series2 = new CategorySeries("参考值 ");
        series2.add(referenceValue);
        series2.add(60);
        dataset.addSeries(series1.toXYSeries());
        dataset.addSeries(series2.toXYSeries());
        return dataset;
    }

    /**
     * 生成条形图视图
     *            （结果值:resultValue）（参考值:referenceValue）
     */
    public GraphicalView executeView(Context context) {
        // setChartSettings must run after getBarDemoRenderer, because it reads series renderers 0
        // and 1, which exist only once both have been added.
        XYMultipleSeriesRenderer renderer = getBarDemoRenderer();
        // 设置图形效果
        setChartSettings(renderer);
        // 图表显示
        return ChartFactory.getBarChartView(context, getBarDemoDataset(), renderer,
                org.achartengine.chart.BarChart.Type.DEFAULT);
    }

}
