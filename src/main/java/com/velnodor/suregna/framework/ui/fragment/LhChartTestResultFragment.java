/*
 * Draws the host LhTestResultActivity's test results as a line chart. onAttach caches the activity
 * and initView applies fixed chart options. The first onResume reverses the activity's list and
 * hands it to updateChart, which styles both axes, turns the results into entries through
 * TestDataResultUtil and installs them with setChartData. The isShow flag makes every later resume
 * return early, so the chart is built once per fragment instance. X values are hour counts since
 * the epoch, shown as dates.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.base.BaseVcFragment;
import com.velnodor.suregna.framework.ui.activity.LhTestResultActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LhChartTestResultFragment extends BaseVcFragment {
    /**
     * Log tag taken from the runtime class name.
     */
    private String TAG = getClass().getSimpleName();
    private LineChart chart;
    private LhTestResultActivity activity;
    /**
     * Set on the first resume that reaches the data step, so the list is reversed and the chart
     * built only once.
     */
    private boolean isShow = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach: ");
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (LhTestResultActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach: ");
        // Cleared so a later onResume returns before touching the activity.
        activity = null;
    }

    @Override
    protected void initView(View view) {
        Log.e(TAG, "initView: ");
        chart = view.findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.setScaleYEnabled(false);
        chart.setDragYEnabled(false);
        chart.setNoDataText("暂无测试数据");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        if (activity == null) {
            return;
        }
        if (!isShow) {
            isShow = true;
        } else {
            return;
        }
        List<TestDataResult> dataResultList = activity.getDataResultList();
        if (dataResultList != null) {
            // Reverses the activity's own list in place, so other readers of getDataResultList see
            // the reversed order afterwards.
            Collections.reverse(dataResultList);
            updateChart(dataResultList);
        } else {
            // With no list, clearing the chart makes it show its no-data text.
            chart.clear();
        }
    }

    private void updateChart(List<TestDataResult> dataResultList) {
        setXAxis();
        setYAxis();
        List<Entry> list = TestDataResultUtil.getLhLineChartList(dataResultList);
        // Zero entries also fall back to the no-data text instead of an empty grid.
        if (list.size() == 0) {
            chart.clear();
        } else {
            // Keeps a low-valued series from filling the height: with a maximum of 12.5 the left
            // axis spans 0 to 30, while with 45 the library picks the top itself.
            if (TestDataResultUtil.getMaxData(dataResultList).getValue() < 30.0) {
                chart.getAxisLeft().setAxisMaximum(30);
            }
            setChartData(list);
            // Forces a redraw so the new data and axis settings appear immediately.
            chart.invalidate();
        }
    }

    private void setXAxis() {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.enableGridDashedLine(10f, 10f, 2f);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularity(1f);
        xAxis.setAxisLineWidth(2f);
        // Context.getColor exists only from API 23, so on older devices the axis line keeps its
        // default colour.
        if (Build.VERSION.SDK_INT >= 23)
            xAxis.setAxisLineColor(activity.getColor(R.color.color_gray_dark));
        xAxis.setLabelCount(3);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            private final SimpleDateFormat mFormat = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINESE);

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The value is read as whole hours, and the cast truncates, so 24.0 and 24.9 both
                // become 86,400,000 ms.
                long millis = TimeUnit.HOURS.toMillis((long) value);
                return mFormat.format(new Date(millis));
            }
        });

    }

    private void setYAxis() {
        YAxis yAxis = chart.getAxisRight();
        yAxis.setEnabled(true);
        yAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The right axis stays enabled with blank labels, which draws its line without any
                // numbers.
                return "";
            }
        });
        yAxis.setDrawGridLines(false);

        YAxis yAxislLeft = chart.getAxisLeft();
        // A dash length of 10 with a gap of 0 makes the horizontal grid lines look solid.
        yAxislLeft.enableGridDashedLine(10f, 0f, 2f);
        yAxislLeft.setDrawGridLines(true);
        yAxislLeft.setEnabled(true);
        yAxislLeft.setAxisLineColor(getResources().getColor(R.color.color_gray_dark));
        yAxislLeft.setAxisLineWidth(2f);
        // Pins the bottom of the value axis at zero.
        yAxislLeft.setAxisMinimum(0f);
    }

    private void setChartData(List<Entry> chartList) {
        LineDataSet set = new LineDataSet(chartList, "只画线");
        // draw points as solid circles
        set.setCircleRadius(4f);
        set.setCircleHoleRadius(0f);
        set.setCircleColor(getResources().getColor(R.color.red));
        set.setColor(getResources().getColor(R.color.layegg));
        set.setDrawCircleHole(false);
        set.setDrawCircles(true);
        set.setDrawValues(true);
        // Draws a smoothed curve through the points instead of straight segments.
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setHighlightEnabled(false);
        set.setLineWidth(1f);
        LineData lineData = new LineData();
        lineData.addDataSet(set);
        // Removes any earlier data before the new set is installed.
        chart.clear();
        chart.setData(lineData);
    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_lh_chart_result_2_6_0;
    }
}
