/*
 * Shows the early-pregnancy embryo monitoring screen. On every resume it loads the results of the
 * first active stage whose test type is "embryo" and fills the summary labels from the latest
 * result. It then draws a combined chart of tappable result circles, a connecting line and weekly
 * background bars. The chart, the loaded list and the isSetting flag persist between resumes, so
 * each reload rebuilds the data on the same chart. Tapping a result circle opens the single-result
 * screen with that result and the whole list.
 */
package com.velnodor.suregna.culab.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.bean.HcgNewResult;
import com.velnodor.suregna.culab.bean.HcgWeak;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HcgTestResultActivity extends BaseActivity {
    private CombinedChart chart;
    private TextView textValue;
    private TextView textTextDate;
    private TextView textTotalDays;
    private TextView textTestDays;
    private TextView textHcgMulti;
    /**
     * Results of the matched stage, reversed after loading, and also handed to the detail screen
     * alongside the tapped result. It is not reset before a reload, so if no stage matches it
     * keeps the list from the previous resume.
     */
    private List<TestDataResult> dataResultList = null;

    /**
     * Becomes true once the X axis has been padded and zoomed, so later resumes do not zoom it
     * again. It is reset when the chart is cleared, so the next data gets fresh padding.
     */
    private boolean isSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_hcg);
        TitleFragment titleFragment = (TitleFragment)getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("孕早期胚胎发育监测");
        titleFragment.setBackground(R.color.embryo);
        chart = (CombinedChart) findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        // Only horizontal zoom and drag are allowed, so the user scrolls through days while the
        // value range stays fixed.
        chart.setScaleYEnabled(false);
        chart.setDragYEnabled(false);
        chart.setNoDataText("暂无测试数据");
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Entries without a payload are ignored. The cast assumes any payload on a
                // selectable entry is a TestDataResult; the line-only set and the bars disable
                // highlighting, so only circle-set entries reach this point.
                if (e.getData() != null) {
                    TestDataResult testDataResult = (TestDataResult)e.getData();
                    Bundle bundle = new Bundle();
                    HcgNewResult hcgNewResult = new HcgNewResult(testDataResult, dataResultList);
                    bundle.putSerializable("testResult", hcgNewResult);
                    gotoNextActivity(HcgTestResultActivity.class.getName(), HcgSingleTestResultActivity2.class.getName(), bundle);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        textValue = (TextView)findViewById(R.id.textValue);
        textTextDate = (TextView)findViewById(R.id.textTextDate);
        textTotalDays = (TextView)findViewById(R.id.textTotalDays);
        textTestDays = (TextView)findViewById(R.id.textTestDays);
        textHcgMulti = (TextView)findViewById(R.id.textHcgMulti);

        // Both help icons open the same dialog class, each with a different image.
        findViewById(R.id.imageValueHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHcgHelp dialogHcgHelp = new DialogHcgHelp(HcgTestResultActivity.this, R.drawable.dialog_value_trend);
                dialogHcgHelp.show();
            }
        });

        findViewById(R.id.imageMultiHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHcgHelp dialogHcgHelp = new DialogHcgHelp(HcgTestResultActivity.this, R.drawable.dialog_line_trend);
                dialogHcgHelp.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up results added or deleted while another screen was on
        // top.
        initData();
    }

    private void initData() {
        HomeService homeService = new HomeService(this);
        TestingService testingService = new TestingService(this);
        List<TestDataStage> testDataStageList = homeService.getStageDataAll();
        boolean found = false;
        //todo 需要通过是否停用EmbryoPaper的产品来找到当前需要展示的stage
        for (TestDataStage testDataStage : testDataStageList) {
            // Takes the first stage with status 1 and the embryo test type, compared
            // case-insensitively; later matches are ignored.
            if (testDataStage.getStatus() == 1 && testDataStage.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("embryo")) {
                dataResultList = testingService.queryResultData(testDataStage);
                found = true;
                break;
            }
        }
        if (found && dataResultList != null && dataResultList.size() > 0) {
            // Reverses the queried list in place, so getLastData and the chart helpers below all
            // read it in this reversed order.
            Collections.reverse(dataResultList);
        }
        // Labels and axis styling run even when the list is null or empty; only the chart data
        // depends on there being a usable result.
        initTop(dataResultList);
        setXAxis(dataResultList);
        setYAxis(dataResultList);
        TestDataResult availableData = TestDataResultUtil.getFirstAvailableData(dataResultList);
        if (availableData == null) {
            // Clearing the chart makes it show the no-data text set in onCreate.
            chart.clear();
            isSetting = false;
        } else {
            showCombineChart(dataResultList);
        }
    }

    private void initTop(List<TestDataResult> results) {
        TestDataResult lastTestDataResult = TestDataResultUtil.getLastData(results);
        // With no latest result, the value label shows 0 as formatted by the util.
        double lastValue = lastTestDataResult == null ? 0 : lastTestDataResult.getValue();
        textValue.setText(TestDataResultUtil.getValueString(lastValue));
        textTextDate.setText(TestDataResultUtil.getLastDate(results, "yyyy-MM-dd"));
        int daysOfPregnancy = UserUtil.getDaysOfPregnancy(BaseApplication.getUserInfo());
        // Example: 45 days gives 45/7 = 6 weeks and 45%7 = 3 days, shown as 孕6周3天.
        textTotalDays.setText("孕"+daysOfPregnancy/7+"周"+daysOfPregnancy%7+"天");
        ShowInfoResponse showInfo = null;
        // Any parse failure, including the NullPointerException when there is no latest result,
        // leaves showInfo null, and the label is cleared below.
        try {
            showInfo = JSON.parseObject(lastTestDataResult.getShowInfo(), ShowInfoResponse.class);
        }catch (Exception e){}
        if(showInfo != null) {
            textTestDays.setText(showInfo.getTitle());
        }else{
            textTestDays.setText("");
        }
    }

    private void setXAxisMinMax(){
        XAxis xAxis = chart.getXAxis();
        // This runs right after setData, so the min and max read here are the ones computed from
        // the data; 3 days of margin are added on each side.
        xAxis.setAxisMinimum(xAxis.getAxisMinimum() - 3);
        xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 3);
        float min = xAxis.getAxisMinimum();
        float max = xAxis.getAxisMaximum();
        float range = max - min;
        // Example: data from day 100 to 130 becomes 97 to 133, a range of 36. The X scale is then
        // 36/21 ≈ 1.71, so about 21 days fit on screen, and the view scrolls to the last day. A
        // range of 21 or less is not zoomed.
        if (range > 21) {
            float scale = range/21;
            chart.zoom(scale,0,max,0);
            chart.moveViewToX(max);
        }
    }

    private void setXAxis(List<TestDataResult> results) {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(2f, 2f, 2f);
        xAxis.setDrawGridLines(true);
        // Granularity 1 keeps labels on whole X values, which the formatter below reads as whole
        // days.
        xAxis.setGranularity(1);
        xAxis.setAxisLineWidth(2f);
        xAxis.setAxisLineColor(0xff333333);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            private final SimpleDateFormat mFormat = new SimpleDateFormat("M.d", Locale.CHINESE);

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are treated as whole days since the epoch: the day count is turned into
                // milliseconds and printed as month.day, such as "3.15".
                long millis = TimeUnit.DAYS.toMillis((long) value);
                return mFormat.format(new Date(millis));
            }
        });
    }

    private void setYAxis(List<TestDataResult> results) {
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.enableGridDashedLine(2f, 2f, 2f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setEnabled(true);
        leftAxis.setAxisLineColor(Color.GRAY);
        leftAxis.setAxisLineWidth(2f);
        // Floor of 5 on the value axis. Every label is blanked by returning an empty string, so
        // only the grid lines mark the scale.
        leftAxis.setAxisMinimum(5);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });
    }

    private void showCombineChart(List<TestDataResult> results) {
        CombinedData combinedData = new CombinedData();
        // The line data is set first so that combinedData.getYMax() already reflects the line
        // values when the bars are sized to that maximum.
        combinedData.setData(generateLineData(results));
        combinedData.setData(generateBarData(results, combinedData.getYMax()));
        // Clearing explicit limits lets setData recompute min and max from the new data; without
        // this, the ±3 padding below would pile up on every resume.
        chart.getXAxis().resetAxisMinimum();
        chart.getXAxis().resetAxisMaximum();
        chart.setData(combinedData);
        // The first chart with data is padded and zoomed; later reloads only pad the recomputed
        // range and do not zoom again.
        if (!isSetting) {
            setXAxisMinMax();
            isSetting = true;
        } else {
            XAxis xAxis = chart.getXAxis();
            xAxis.setAxisMinimum(xAxis.getAxisMinimum() - 3);
            xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 3);
        }
        chart.invalidate();
    }

    private BarData generateBarData(List<TestDataResult> results, float maxY) {
        ColorTemplate.rgb("#f0ffe5e1");
        ColorTemplate.rgb("#f0ffffff");
        // Bar entries are built by the util from the results and maxY, the maximum of the line
        // data.
        List<BarEntry> entryList = TestDataResultUtil.getBarChartEntryList(results, maxY);
        BarDataSet dataSet = new BarDataSet(entryList, "Data Set");
        // MPAndroidChart cycles these two colours by entry index, giving alternating bands.
        dataSet.setColors(new int[]{0x80f8f8ff, 0x80f2f2f2 });
        dataSet.setDrawValues(false);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setHighlightEnabled(false);
        List<IBarDataSet> dataSetList = new ArrayList<IBarDataSet>();
        dataSetList.add(dataSet);
        BarData data = new BarData(dataSetList);
        // Bar width is in X units, which are days, so each bar spans 7 days.
        data.setBarWidth(7f);
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Every bar entry must carry an HcgWeak payload, since the label reads its week.
                HcgWeak data = (HcgWeak)entry.getData();
                return "孕周" + data.getWeek();
            }
        });
        // setDrawValues on BarData applies to all its sets, so it overrides the false set on the
        // data set above, and the week labels are drawn.
        data.setDrawValues(true);
        data.setValueTextColor(Color.GRAY);
        data.setValueTextSize(14f);
        return data;
    }

    private LineData generateLineData(List<TestDataResult> results) {
        LineData lineData = new LineData();
        // Two lists from the same results: the first becomes red circles that can be tapped, the
        // second a blue line with small dots that cannot be highlighted.
        List<Entry> chartEntryList = TestDataResultUtil.getChartEntryList(results);
        List<Entry> chartEntryList2 = TestDataResultUtil.getChartEntryList2(results);
        LineDataSet set2 = new LineDataSet(chartEntryList2,"只画线");
        set2.setCircleRadius(1.5F);
        set2.setCircleHoleRadius(0F);
        set2.setCircleColor(0xff0000ff);
        set2.setColor(0xff0000ff);
        set2.setDrawCircleHole(false);
        set2.setDrawCircles(true);
        set2.setDrawValues(false);
        set2.setHighlightEnabled(false);
        set2.setLineWidth(4f);

        LineDataSet set = new LineDataSet(chartEntryList,"只画圈");
        set.setCircleRadius(6F);
        set.setCircleColor(0xffff0000);
        set.setCircleHoleRadius(4f);
        set.setDrawValues(false);
        set.setHighlightEnabled(true);
        // Alpha 0 hides the line of the circle set, so only its circles show.
        set.setColor(Color.WHITE, 0);  //透明
        // With no circle entries the chart is cleared and an empty LineData is returned. The
        // line-only set is added only when the circle set is present and the line set has entries
        // of its own.
        if (chartEntryList.size() == 0) {
            chart.clear();
        } else {
            lineData.addDataSet(set);
            if(chartEntryList2.size() > 0){
                lineData.addDataSet(set2);
            }
        }
        return lineData;
    }

    private void showChart(List<TestDataResult> results) {
        List<Entry> chartEntryList = TestDataResultUtil.getChartEntryList(results);
        List<Entry> chartEntryList2 = TestDataResultUtil.getChartEntryList2(results);
        LineDataSet set2 = new LineDataSet(chartEntryList2,"只画线");
        set2.setCircleRadius(0F);
        set2.setCircleHoleRadius(0F);
        set2.setDrawCircles(false);
        set2.setDrawValues(false);
        set2.setHighlightEnabled(false);
        set2.setLineWidth(1.2f);
        LineDataSet set = new LineDataSet(chartEntryList,"只画圈");
        set.setCircleRadius(6F);
        set.setCircleColor(0xffff0000);
        set.setCircleHoleRadius(4f);
        set.setDrawValues(false);
        set.setHighlightEnabled(true);
        set.setColor(Color.WHITE);
        if (chartEntryList.size() == 0) {
            chart.clear();
        } else {
            LineData lineData = new LineData(set);
            if(chartEntryList2.size() > 0){
                lineData.addDataSet(set2);
            }
        }
    }
}
