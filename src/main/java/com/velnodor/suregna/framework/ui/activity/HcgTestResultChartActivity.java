/*
 * Shows the latest result of the active embryo-type test stage and a horizontally scrollable trend
 * chart of all that stage's results. Each onResume reloads data through HomeService: initData
 * keeps the chosen stage's results in dataResultList, then initTop fills the header and
 * updateChart runs axis setup, showCombineChart and generateLineData. Results are drawn as red
 * points joined by a line, with grey vertical markers each labelled with a week number. The
 * isSetting flag limits the zoom to about 14 days to the first non-empty data set. The help icons
 * read dialog texts from a server UI config fetched once into BaseApplication.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.LogUtil;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.bean.HcgWeak;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.bean.ServerUiConfig;
import com.velnodor.suregna.framework.ui.dialog.DialogHcgExplain;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.FileUtil;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;

import org.xutils.common.Callback;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HcgTestResultChartActivity extends BaseNewVcActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private TextView textTotalDays, textUserId, textTextDate, textValue, textTestSuggest;
    private CombinedChart chart;
    /**
     * Filled by initData and read by the list button; null or empty means there is nothing to
     * chart or list.
     */
    private List<TestDataResult> dataResultList = null;
    /**
     * True once setXAxisMinMax has applied the initial zoom, so later refreshes keep the user's
     * current zoom; cleared when the chart is emptied.
     */
    private boolean isSetting = false;

    @Override
    protected void initView() {
        textTotalDays = (TextView) findViewById(R.id.textTotalDays);
        textUserId = (TextView) findViewById(R.id.textUserId);
        textValue = (TextView) findViewById(R.id.textValue);
        textTextDate = (TextView) findViewById(R.id.textTextDate);
        textTestSuggest = (TextView) findViewById(R.id.textTextResult);

        findViewById(R.id.btnReturn).setOnClickListener(this);
        findViewById(R.id.btnList).setOnClickListener(this);
        findViewById(R.id.imageLineHelp).setOnClickListener(this);
        findViewById(R.id.imageValueHelp).setOnClickListener(this);

        chart = (CombinedChart) findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        // Only the X direction can be scaled or dragged, so the chart scrolls across dates while
        // the Y range set in showCombineChart stays fixed.
        chart.setScaleYEnabled(false);
        chart.setDragYEnabled(false);
        chart.setNoDataText(getString(R.string.hcg_chart_text_6));

        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo != null) {
            String userNo = "";
            if (userInfo != null) {
                userNo = BaseApplication.getUserNo();
            }
            String userNoStr = String.format(getString(R.string.hcg_chart_title), userNo);
            textUserId.setText(userNoStr);

            int beiYunDays = UserUtil.getDaysOfPregnancy(userInfo);
            // Days are split into whole weeks and remaining days, e.g. 45 days gives 6 weeks and 3
            // days.
            String dayStr = String.format(getString(R.string.hcg_chart_text_7), (beiYunDays / 7), (beiYunDays % 7));
            textTotalDays.setText(dayStr);
        } else {
            textUserId.setText("");
            textTotalDays.setText("");
        }

        //人工指导跳转
        findViewById(R.id.btnInstructor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnicornUtil.gotoUnicornActivity(HcgTestResultChartActivity.this);
            }
        });

        // The config is fetched only when no earlier fetch stored one; errors and cancellation are
        // ignored, so the help dialogs fall back to their default texts.
        if (BaseApplication.serverUiConfig == null) {
            HttpClient4Server.getUiConfig(new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    BaseApplication.serverUiConfig = FileUtil.getUiConfig(s);
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                }

                @Override
                public void onCancelled(CancelledException e) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn: {
                gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
                break;
            }
            case R.id.btnList: {
                // The list screen opens only when the last resume loaded at least one result.
                if (dataResultList != null && dataResultList.size() > 0) {
                    gotoNextActivity(getClass().getName(), HcgTestResultListActivity.class.getName());
                }
                break;
            }
            case R.id.imageLineHelp: {
                // Any link in the config chain may be null; a missing link shows the dialog with
                // its built-in content.
                if (BaseApplication.serverUiConfig != null && BaseApplication.serverUiConfig.getHcg() != null
                        && BaseApplication.serverUiConfig.getHcg().getResultChartPage() != null
                        && BaseApplication.serverUiConfig.getHcg().getResultChartPage().getDialogTrendLine() != null) {
                    ServerUiConfig.Hcg.DialogTrend dialogTrendLine = BaseApplication.serverUiConfig.getHcg().getResultChartPage().getDialogTrendLine();
                    new DialogHcgExplain(this)
                            .setContent(dialogTrendLine.getContent())
                            .setTitle(dialogTrendLine.getTitle())
                            .setTitle2(dialogTrendLine.getTitle2())
                            .show();
                } else {
                    new DialogHcgExplain(this).show();
                }
                break;
            }
            case R.id.imageValueHelp: {
                if (BaseApplication.serverUiConfig != null && BaseApplication.serverUiConfig.getHcg() != null
                        && BaseApplication.serverUiConfig.getHcg().getResultChartPage() != null
                        && BaseApplication.serverUiConfig.getHcg().getResultChartPage().getDialogTrendValue() != null) {
                    ServerUiConfig.Hcg.DialogTrend dialogTrendValue = BaseApplication.serverUiConfig.getHcg().getResultChartPage().getDialogTrendValue();
                    new DialogHcgExplain(this)
                            .setContent(dialogTrendValue.getContent())
                            .setTitle(dialogTrendValue.getTitle())
                            .setTitle2(dialogTrendValue.getTitle2())
                            .show();
                } else {
                    // Without server config, the value help dialog is filled from local string
                    // resources.
                    new DialogHcgExplain(this)
                            .setTitle(getString(R.string.dialog_hcg_chart_guide_title_value))
                            .setTitle2(getString(R.string.dialog_hcg_chart_guide_title2_value))
                            .setContent(getString(R.string.dialog_hcg_chart_guide_content_value))
                            .show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onresume");
        // Data is reloaded on every resume, so results added on other screens appear when the user
        // returns here.
        initData();
        Log.e("ui", "onResume: " + JSON.toJSONString(FileUtil.getUiConfig()));
    }

    //初始化真实数据
    private void initData() {
        HomeService homeService = new HomeService(this);
        TestingService testingService = new TestingService(this);
        List<TestDataStage> testDataStageList = homeService.getStageDataAll();

        // Only the first stage whose status is 1 and whose type name equals "embryo", ignoring
        // case, is used; if none matches, dataResultList keeps the value from the previous load.
        for (TestDataStage testDataStage : testDataStageList) {
            // 判断类型是hcg并且状态为1的测试记录
            if (testDataStage.getStatus().intValue() == 1 && testDataStage.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("embryo")) {
                dataResultList = homeService.getResultDataList(testDataStage);
                if (dataResultList != null) {
                    // The list is reversed in place, and the header and chart helpers receive it
                    // in that reversed order.
                    Collections.reverse(dataResultList);
                }
                break;
            }
        }
        // An empty result is logged together with the full stage list, to help trace why no
        // results were found.
        if (dataResultList == null || dataResultList.size() == 0) {
            LogUtil.i("HCG_RESULT", JSON.toJSONString(testDataStageList));
        }
        if (dataResultList != null && dataResultList.size() > 0) {
            initTop(dataResultList);
            updateChart(dataResultList);
        }
    }

    //设置上方结果
    private void initTop(List<TestDataResult> dataResults) {
        TestDataResult data = TestDataResultUtil.getLastData(dataResults);
        String value = "";
        if (data != null) {
            // Only the integer part of the value is shown, e.g. 1234.7 is shown as 1234.
            value += data.getValue().intValue();
        }
        textValue.setText(value);
        textTextDate.setText(getString(R.string.hcg_chart_text_8) + TestDataResultUtil.getLastDate(dataResults, "MM-dd"));
        ShowInfoResponse showInfoResponse = null;
        // If data is null, getShowInfo throws a NullPointerException, which this catch also
        // swallows; malformed JSON is handled the same way, and both leave the suggestion text
        // empty.
        try {
            showInfoResponse = JSON.parseObject(data.getShowInfo(), ShowInfoResponse.class);
        } catch (Exception ignored) {
        }
        if (showInfoResponse != null && showInfoResponse.getBrief() != null) {
            textTestSuggest.setText(showInfoResponse.getBrief().getText());
        } else {
            textTestSuggest.setText("");
        }
    }

    //设置曲线
    private void updateChart(final List<TestDataResult> dataResults) {
        // Axes are configured on every refresh, before any data is set.
        setXAxis();
        setYAxis();

        TestDataResult firstAvailableData = TestDataResultUtil.getFirstAvailableData(dataResults);
        if (firstAvailableData != null) {
            //设置数据
            showCombineChart(dataResults);
        } else {
            // With no usable data the chart shows its no-data text, and isSetting is cleared so
            // the next non-empty load zooms again.
            chart.clear();
            isSetting = false;
        }
    }

    //设置X轴
    private void setXAxis() {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.enableGridDashedLine(10f, 10f, 2f);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularity(1f);
        xAxis.setAxisLineWidth(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            xAxis.setAxisLineColor(getColor(R.color.color_gray_dark));
        }
        xAxis.setLabelCount(14);
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            // "M.d" has no zero padding, so April 2 formats as "4.2"; each formatter keeps its own
            // instance.
            private final SimpleDateFormat mFormat = new SimpleDateFormat("M.d", Locale.CHINESE);

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are whole days since the epoch; they are turned back into milliseconds
                // and formatted in the device's default time zone.
                long millis = TimeUnit.DAYS.toMillis((long) value);
                //转换的格式是M月.d日 例如 4.2
                String dateStr = mFormat.format(new Date(millis));
                String[] split = dateStr.split("\\.");
                if (split == null) {
                    return "";
                }
                if (split.length < 2) {
                    return "";
                }
                //每月1号显示月份，其余只显示日
                if ("1".equalsIgnoreCase(split[1])) {
                    return split[0] + getString(R.string.hcg_chart_text_9);
                }
                return split[1];
            }
        });
    }

    //设置Y轴
    private void setYAxis() {
        YAxis axisRight = chart.getAxisRight();
        axisRight.setEnabled(true);
        // The right axis is drawn only as a line: its labels are blank strings and its grid is
        // off.
        axisRight.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });
        axisRight.setDrawGridLines(false);

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.enableGridDashedLine(10f, 0f, 2f);
        axisLeft.setDrawGridLines(true);
        axisLeft.setEnabled(true);
        axisLeft.setAxisLineColor(getResources().getColor(R.color.color_gray_dark));
        axisLeft.setAxisLineWidth(2);
        // The left axis always starts at zero; its top is set for each data set in
        // showCombineChart.
        axisLeft.setAxisMinimum(0);
        axisLeft.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return TestDataResultUtil.getYAxisValue(value);
            }
        });
    }

    private void showCombineChart(List<TestDataResult> dataResults) {
        TestDataResult maxData = TestDataResultUtil.getMaxData(dataResults);
        //5000最低值处理
        Double maxYAxisValue = maxData != null ? maxData.getValue() : 5000;
        if (maxYAxisValue < 5000) {
            maxYAxisValue = 5000d;
        }
        CombinedData data = new CombinedData();
        data.setData(generateLineData(dataResults));
        XAxis xAxis = chart.getXAxis();
        // Clearing custom bounds before setData lets the chart compute the X range from the new
        // entries, which the following lines then pad.
        xAxis.resetAxisMinimum();
        xAxis.resetAxisMaximum();
        chart.setData(data);
        if (!isSetting) {
            setXAxisMinMax();
            isSetting = true;
        } else {
            // On later loads each side is padded by one day without zooming again, so the current
            // zoom level is kept.
            xAxis.setAxisMinimum(xAxis.getAxisMinimum() - 1);
            xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 1);
        }
        //增加10%的间距
        chart.getAxisLeft().setAxisMaximum(maxYAxisValue.floatValue() * 1.1f);

        chart.invalidate();
    }

    private LineData generateLineData(List<TestDataResult> dataResults) {
        TestDataResult maxData = TestDataResultUtil.getMaxData(dataResults);

        //5000最低值处理
        Double minYAxisValue = maxData.getValue();
        // Uses the same 5000 floor as showCombineChart, so marker lines and labels are placed
        // relative to the same axis top.
        if (minYAxisValue < 5000) {
            minYAxisValue = 5000d;
        }
        LineData d = new LineData();


        // BarEntry -> Entry[] 画线画点 -> LineDataSet 某条线  LineData 一个组合 LineData

        List<Entry> entries = TestDataResultUtil.getChartEntryList(dataResults);
        //连线用的点
        List<Entry> entryPoints = TestDataResultUtil.getChartEntryList2(dataResults);
        //基本线
        List<BarEntry> barChartEntryList = TestDataResultUtil.getBarChartEntryList(dataResults, 0);
        // Each marker adds two data sets, a grey vertical line and a week label. With the result
        // sets this makes 2n+2 sets, e.g. 3 markers give 8, or 7 when there are no connecting
        // points.
        for (BarEntry barEntry : barChartEntryList) {
            List<Entry> entries1 = new LinkedList<>();
            // The vertical line runs from 0 to the floor value × 1.1, which equals the Y axis top,
            // so it spans the full plot height.
            entries1.add(new Entry(barEntry.getX(), 0, barEntry));
            entries1.add(new Entry(barEntry.getX(), minYAxisValue.floatValue() * 1.1f, barEntry.getData()));

            LineDataSet dataSet = new LineDataSet(entries1, "画直线");
            dataSet.setLineWidth(1.2f);
            dataSet.setValueTextSize(12f);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawCircles(false);
            dataSet.setHighlightEnabled(false);
            dataSet.setDrawValues(false);

            dataSet.setColor(getResources().getColor(R.color.color_gray_normal));
            d.addDataSet(dataSet);

            //画孕周的text
            //真实的封装孕周信息的线
            List<Entry> weeks = new LinkedList<>();
            // The label is a single point 3 days right of its marker at the floor value × 1.05,
            // just under the top; no line or circle is drawn, only its value text.
            weeks.add(new Entry(barEntry.getX() + 3f, minYAxisValue.floatValue() * 1.05f, barEntry.getData()));
            LineDataSet dataSet2 = new LineDataSet(weeks, "画点");
            dataSet2.setLineWidth(1f);
            dataSet2.setValueTextSize(16f);
            dataSet2.setDrawCircleHole(false);
            dataSet2.setDrawCircles(false);
            dataSet2.setHighlightEnabled(false);
            dataSet2.setValueTextColor(getResources().getColor(R.color.color_chart_week_text));
            //孕周转换text文字
            dataSet2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    // The marker's data must be an HcgWeak; otherwise this cast throws when the
                    // label is drawn.
                    HcgWeak weak = (HcgWeak) entry.getData();
                    return String.format(getString(R.string.hcg_chart_text_10), weak.getWeek());
                }
            });
            d.addDataSet(dataSet2);
        }

        //真实线
        LineDataSet set = new LineDataSet(entryPoints, "只画线");
        set.setCircleRadius(1f);
        set.setCircleHoleRadius(0f);
        set.setCircleColor(getResources().getColor(R.color.color_chart_line));
        set.setColor(getResources().getColor(R.color.color_chart_line));
        set.setDrawCircleHole(false);
        set.setDrawCircles(true);
        set.setDrawValues(false);
        set.setHighlightEnabled(false);
        set.setLineWidth(2f);

        //真实的点
        LineDataSet dataSet3 = new LineDataSet(entries, "只画圈");
        dataSet3.setCircleRadius(6f);
        dataSet3.setCircleColor(Color.RED);
        dataSet3.setCircleHoleRadius(4f);
        dataSet3.setDrawValues(false);
        dataSet3.setHighlightEnabled(false);
        //不要画线
        dataSet3.setColor(-1, 0);
        d.addDataSet(dataSet3);

        // The connecting line is added after the red points, and only when there are points to
        // join.
        if (entryPoints.size() > 0) {
            d.addDataSet(set);
        }

        return d;
    }

    //设置X方向展示范围
    private void setXAxisMinMax() {
        XAxis xAxis = chart.getXAxis();
        // Padding by one day keeps the first and last points off the chart edges.
        xAxis.setAxisMinimum(xAxis.getAxisMinimum() - 1);
        xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 1);

        float minimum = xAxis.getAxisMinimum();
        float maximum = xAxis.getAxisMaximum();
        // The span divided by 14 gives the zoom that shows about 14 days. A padded range of 99 to
        // 131 spans 32 days, a ratio of about 2.29, so the chart zooms in on X and scrolls to the
        // newest day. Spans of 14 days or less are shown whole.
        float zoomRatio = (maximum - minimum) / 14f;
        if (zoomRatio > 1) {
            chart.zoom(zoomRatio, 0, maximum, 0);
            chart.moveViewToX(maximum);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the test home screen and closes this one.
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_result_chart_hcg_2_6_0;
    }

}
