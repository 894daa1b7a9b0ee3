/*
 * Builds an MPAndroidChart line chart of test results over time for one test type. getEntry turns
 * each result into a point whose x is the test time truncated to whole hours since the epoch,
 * skipping four listed server codes. When at least one point exists, getChart sets the y-axis top
 * from getMaxYValue and formats the x values back into month-day-hour labels. getLineData wraps
 * the points in a single styled data set named after the test type. The result list, test type and
 * context are fixed at construction.
 */
package com.velnodor.suregna.chart;

import android.content.Context;
import android.graphics.Color;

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
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.util.ToolUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CulabChart {
    private List<TestDataResult> testResultList;
    private BaseTestType testType;
    private Context context;

    public CulabChart(List<TestDataResult> testResultList,BaseTestType testType,Context context){
        this.testResultList=testResultList;
        this.testType=testType;
        this.context=context;
    }

    public LineChart getChart() {

        LineChart chart = new LineChart(context);


        chart.setNoDataText("暂无数据");
        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false);
        // Touch and scaling are both off, so the axis ranges set below stay exactly as configured.
        chart.setTouchEnabled(false);// 设置是否可以触摸

        ArrayList<Entry> yValsEnd = getEntry();
        //设置有数据才有折线
        int size = yValsEnd.size();
        // With no points the chart shows only its no-data text. This guard also ensures
        // testResultList is non-null before getMaxYValue iterates it.
        if (size > 0) {
            //设置y轴数据
            YAxis yAxisMax = chart.getAxisLeft();
            yAxisMax.removeAllLimitLines();
            float maxyValue = getMaxYValue();
            yAxisMax.setAxisMaximum(maxyValue);
            yAxisMax.setAxisMinimum(0);
            yAxisMax.enableGridDashedLine(10f, 10f, 0f);
            yAxisMax.setDrawZeroLine(false);
            yAxisMax.setDrawLimitLinesBehindData(false);//设置限制线绘制在折线图的前面
            yAxisMax.setSpaceTop(1);//设置top空间

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.TOP);
            xAxis.setGranularity(1f); // only intervals of 1 hour
            xAxis.setLabelRotationAngle(-60);
            // The right edge takes the last entry rather than the largest x, so it follows list
            // order, with 0.2 hours of padding. With a single point the library picks the maximum
            // itself.
            if(yValsEnd.size()>1) {
                Entry entry = yValsEnd.get(yValsEnd.size() - 1);
                float x = entry.getX();
                xAxis.setAxisMaximum(x+0.2f);
            }
            xAxis.enableGridDashedLine(10f, 10f, 0f);
            // x值为小时数，格式化为日期时间
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                private final SimpleDateFormat mFormat = new SimpleDateFormat("M月d日H时", Locale.CHINESE);

                @Override
                public String getFormattedValue(float value, AxisBase axis) {

                    // Reverses getEntry's conversion, formatting in the device's default time
                    // zone; for example, value 2 becomes 7,200,000 ms, two hours after the epoch.
                    long millis = TimeUnit.HOURS.toMillis((long) value);
                    return mFormat.format(new Date(millis));
                }

            });


            chart.getAxisRight().setEnabled(false);
            Legend legend = chart.getLegend();
            legend.setForm(Legend.LegendForm.LINE);
            legend.setEnabled(false);

            LineData lineData = getLineData(yValsEnd);
            chart.setData(lineData);
        }
        return chart;
    }

    private String  getTestTime (Timestamp testTime) {
        String timestampToString = ToolUtil.getTimestampToString(testTime);
        // Expects a date and a time separated by a space, with dash-separated date parts and
        // colon-separated time parts. It returns the third date part followed by 日, then the first
        // time part followed by 时. It throws ArrayIndexOutOfBoundsException if the string has
        // another shape.
        String s0 = timestampToString.split(" ")[0];
        return s0.split("-")[2]+"日"+timestampToString.split(" ")[1].split(":")[0]+"时";
    }
    //获取Entry数据
    private ArrayList<Entry> getEntry() {

        ArrayList<Entry> entries = new ArrayList<Entry>(); // 定义一个队列Entry实体的队列

        if(testResultList!=null&&testResultList.size()>0) {
            for (int i = 0; i < testResultList.size(); i++) {

                TestDataResult testResult = testResultList.get(i);
                // 跳过这些服务端代码的结果
                if((testResult.getServerCode()!=156 && testResult.getServerCode()!=158&&testResult.getServerCode()!=159&&testResult.getServerCode()!=163)) {
                    // Minutes and seconds are dropped here, so two results within the same hour
                    // share one x value.
                    long l = TimeUnit.MILLISECONDS.toHours(testResult.getTestTime().getTime());
                    entries.add(new Entry(l,testResult.getValue().floatValue()));
                }
            }
        }
        return entries;
    }

    //获取Y轴最大值
    private float getMaxYValue(){
        // Scans every result, including those getEntry skips, so an excluded server code can still
        // raise the axis. The top is at least 30 and then padded by 10%: a largest value of 50
        // gives 55, and a largest value of 12 gives 33.
        float max=0;
        for (TestDataResult testResult : testResultList) {
            if(testResult.getValue()>max){
                max=testResult.getValue().floatValue();
            }

        }
                if(max<30){
            max=30;
        }
        max=(float)(max*1.1);
        return max;
    }

    //获取线的数据

    private LineData getLineData(ArrayList<Entry>  dataEnd){

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(dataEnd, testType.getTestTypeEnName());
        set1.setDrawIcons(false);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.BLUE);
        set1.setCircleColor(Color.RED);
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(true);
        set1.setValueTextSize(9f);
        set1.setDrawFilled(false);
        set1.setFormLineWidth(1f);

        set1.setFormSize(15.f);
        set1.setDrawCircles(true);
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the data sets
        LineData data = new LineData(dataSets);


        return  data;
    }


}
