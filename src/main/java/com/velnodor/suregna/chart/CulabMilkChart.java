/*
 * Builds an MPAndroidChart line chart of milk test values for one reagent type. getEntry places
 * the results at x = 0, 1, 2 and so on, in list order. The x-axis formatter maps each index back
 * into testResultList and shows that test's day and hour through getTestTime, so the labels match
 * the points only while the list is unchanged between building and drawing. getMaxYValue supplies
 * the y-axis top, and getLineData supplies the dashed, filled curve style.
 */
package com.velnodor.suregna.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.util.ToolUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CulabMilkChart {
    String reagentType;
    List<TestDataResultMilk> testResultList;
    private Context context;

    public CulabMilkChart(List<TestDataResultMilk> testResultList,String reagentType,Context context){
        this.testResultList=testResultList;
        this.reagentType=reagentType;
        this.context=context;
    }

    public LineChart getChart() {
        LineChart chart = new LineChart(context);

        chart.setNoDataText("暂无数据");

        ArrayList<Entry> yValsEnd = getEntry();

        //设置有数据才有折线
        int size = yValsEnd.size();
        // For an empty or null list, axis and data setup is skipped and the no-data text remains.
        // This also keeps getMaxYValue from iterating a null list.
        if (size > 0) {
            //设置y轴数据
            YAxis yAxisMax = chart.getAxisLeft();
            yAxisMax.removeAllLimitLines();
            float maxyValue = getMaxYValue();
            // Adds two units of headroom above the largest value: values 3.5 and 7 give an axis
            // top of 9.
            yAxisMax.setAxisMaximum(maxyValue+2);
            yAxisMax.setAxisMinimum(0);
            yAxisMax.enableGridDashedLine(10f, 10f, 0f);
            yAxisMax.setDrawZeroLine(false);
            yAxisMax.setDrawLimitLinesBehindData(true);//设置限制线绘制在折线图的后面


            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f); // one label per test
            // x值为列表下标，显示对应的检测时间
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {

                    // The cast truncates positions between points to the preceding index.
                    // Positions outside the list, and null elements, get an empty label.
                    int x=(int)value;
                    if(x>=0 && x<testResultList.size()){
                    TestDataResultMilk testDataResultMilk = testResultList.get(x);
                        if(testDataResultMilk!=null){
                            return getTestTime(testDataResultMilk.getTestTime());
                        }
                    }
                    return "";
                }

            });


            chart.getAxisRight().setEnabled(false);
            chart.setDescription(null);
            Legend legend = chart.getLegend();
            legend.setEnabled(false);

            legend.setForm(Legend.LegendForm.LINE);


            LineData lineData = getLineData(yValsEnd);
            chart.setData(lineData);
        }
        return chart;

    }

    //获取Entry数据
    private ArrayList<Entry> getEntry() {

        ArrayList<Entry> entries = new ArrayList<Entry>(); // 定义一个队列Entry实体的队列

        if(testResultList!=null&&testResultList.size()>0) {
            for (int i = 0; i < testResultList.size(); i++) {

                TestDataResultMilk testResult = testResultList.get(i);
                    // x is the list index, not a time, so points are evenly spaced whatever the
                    // gap between tests.
                    long l = i;
                    entries.add(new Entry(l,testResult.getValue().floatValue()));
            }
        }
        return entries;
    }

    //获取Y轴最大值
    private float getMaxYValue(){
        // Because max starts at 0, a list with only negative values yields 0, and the axis top is
        // then 2.
        float max=0;
        for (TestDataResultMilk testResult : testResultList) {
            if(testResult.getValue()>max){
                max=testResult.getValue().floatValue();
            }

        }
        return max;
    }

    //获取线的数据

    private LineData getLineData(ArrayList<Entry>  dataEnd){

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(dataEnd, reagentType);
        set1.setDrawIcons(false);
        // The same 10/5 dash pattern is used for the line, the highlight line and the legend form,
        // so all three look alike.
        set1.enableDashedLine(10f, 5f, 0f);
        set1.enableDashedHighlightLine(10f, 5f, 0f);
        set1.setColor(Color.RED);
        set1.setCircleColor(Color.BLUE);
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(9f);
        set1.setDrawFilled(true);
        set1.setFormLineWidth(1f);
        set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set1.setFormSize(15.f);
        set1.setDrawCircles(true);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setCubicIntensity(0.03f);
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the data sets
        LineData data = new LineData(dataSets);


        return  data;
    }

    private String  getTestTime (Timestamp testTime) {
        String timestampToString = ToolUtil.getTimestampToString(testTime);
        // Uses the same parsing as CulabChart: the third dash part of the date plus 日 and the hour
        // plus 时. It throws if the string lacks a space, three date parts or a colon.
        String s0 = timestampToString.split(" ")[0];
        return s0.split("-")[2]+"日"+timestampToString.split(" ")[1].split(":")[0]+"时";
    }
}
