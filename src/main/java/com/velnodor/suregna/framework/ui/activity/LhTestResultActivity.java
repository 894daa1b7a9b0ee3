/*
 * Shows the user's ovulation ("layegg") test results as a list and as a line chart, with two tabs
 * to switch between them. initView builds the views, wires the listeners and then calls initData.
 * initData reloads results from HomeService into the shared dataResultList, decides whether to
 * show layoutAdv, builds the list items and redraws the chart. The miss switch flips showMissData
 * and reruns initData. Deleting a row posts the change to the server, runs a sync on a pool
 * thread, then calls initData again on the UI thread.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selledor.service.utils.LogUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.material.tabs.TabLayout;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.bean.LHResultItemType;
import com.velnodor.suregna.framework.bean.LhListItem;
import com.velnodor.suregna.framework.ui.adapter.LhTestResultListAdapter2;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.framework.utils.LhTestData158Util;
import com.velnodor.suregna.framework.utils.LhTestDataMissUtil;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.testing.TestingService;

import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LhTestResultActivity extends BaseNewVcActivity implements LhTestResultListAdapter2.OnItemClickListener,
      TabLayout.OnTabSelectedListener {

   private TextView          textTotalDays;

   private TextView          textUserId;

   private LineChart         chart;

   private ProgressDialog    progressDialog;
   private SynchronizeService    synchronizeService;

   private RecyclerView        resultList;

   private TabLayout           tabLayout;


   private FrameLayout         viewPager;

   private ConstraintLayout    layoutChart;
   private ConstraintLayout    layoutList;
   private ConstraintLayout    layoutAdv;

   /**
    * Stays null until initData finds an active layegg stage, and is reset to null at the start of
    * every reload, so null also means "no active ovulation stage".
    */
   private List<TestDataResult> dataResultList = null;

   private LhTestResultListAdapter2 testResultListAdapter;

   /**
    * When false, each run of consecutive missed-test entries is folded into one header row
    * (getList); when true, every entry gets its own row (getList2).
    */
   private boolean showMissData = false;
   private TextView textMiss;

   @Override protected int layoutId() {
      return R.layout.activity_lh_result_2_6_0;
   }

   @Override protected void initView() {

      textTotalDays = findViewById(R.id.textTotalDays);
      textUserId = findViewById(R.id.textUserId);

      UserInfo userInfo = BaseApplication.getUserInfo();
      if (userInfo != null) {

         // userInfo is already non-null inside this branch, so the user number always comes from
         // getUserNo here.
         String userId = userInfo != null ? BaseApplication.getUserNo() : "";
         // 设置用户编号标题
         textUserId.setText(String.format(getString(R.string.hcg_chart_title), userId));
         // 中文拼接
         int days = getIntervalDays(new Date().getTime());
         String totalDaysStr = String.format(getString(R.string.test_result_list_text_2), userInfo.getOfenCycle(), days);
         textTotalDays.setText(totalDaysStr);
      } else {
         textUserId.setText("");
         textTotalDays.setText("");
      }

      findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            onBackPressed();
         }
      });
      findViewById(R.id.btnInstructor).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            UnicornUtil.gotoUnicornActivity(LhTestResultActivity.this);
         }
      });

      tabLayout = findViewById(R.id.tabLayout);
      viewPager = findViewById(R.id.container);
      layoutChart = findViewById(R.id.layoutChart);
      layoutList = findViewById(R.id.layoutList);
      layoutAdv=findViewById(R.id.layoutAdv);
      findViewById(R.id.layoutHeader).setBackgroundColor(getResources().getColor(R.color.color_gray_light2));
      findViewById(R.id.layoutTopList).setVisibility(View.VISIBLE);
      Switch aSwitch = findViewById(R.id.switchMiss);
      textMiss= findViewById(R.id.switchText);
      aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reloads only on a real change of state, so a repeated callback with the same value
            // does not rebuild the list and chart.
            if(isChecked!=showMissData){
               showMissData=isChecked;
               if(showMissData){
                  textMiss.setText("隐藏漏测");
               }else{
                  textMiss.setText("显示漏测");
               }
               initData();
            }
         }
      });
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.test_result_list_text_1));
      synchronizeService = new SynchronizeService(this);

      chart = this.findViewById(R.id.chart);
      chart.getDescription().setEnabled(false);
      chart.getLegend().setEnabled(false);
      chart.setBackgroundColor(Color.WHITE);
      chart.setScaleYEnabled(false);
      chart.setDragYEnabled(false);
      chart.setNoDataText(getString(R.string.hcg_chart_text_6));
      resultList = findViewById(R.id.resultList);
      LinearLayoutManager layout = new LinearLayoutManager(this);
      resultList.setLayoutManager(layout);
      testResultListAdapter = new LhTestResultListAdapter2();
      resultList.setAdapter(testResultListAdapter);
      testResultListAdapter.setOnItemClickListener(this);

      // Tab position 0 is the chart and 1 is the list, matching the cases in onTabSelected.
      tabLayout.addTab(tabLayout.newTab(), 0);
      tabLayout.addTab(tabLayout.newTab(), 1);

      tabLayout.getTabAt(0).setText(R.string.test_result_list_text_4);
      tabLayout.getTabAt(1).setText(R.string.test_result_list_text_3);
      tabLayout.addOnTabSelectedListener(this);
      // Selecting tab 1 after the listener is attached fires onTabSelected, so the screen opens on
      // the list with the chart hidden.
      tabLayout.getTabAt(1).select();

      findViewById(R.id.titleTestValue).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            gotoLhValueTip();
         }
      });
      findViewById(R.id.titleTestForecast).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            gotoLhForecastTip();
         }
      });
      findViewById(R.id.btnAdvClose).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            layoutAdv.setVisibility(View.GONE);
         }
      });
      // Runs last because initData writes to layoutAdv, the adapter and the chart, which must all
      // be set up first.
      initData();
   }

   void gotoLhValueTip() {
      gotoNextActivity(getClass().getName(), LHTestResultValueActivity.class.getName());
   }

   void gotoLhForecastTip() {
      gotoNextActivity(getClass().getName(), LHTestResultForecastActivity.class.getName());
   }

   @Override public void onBackPressed() {
      gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName());
      finish();
   }

   private void initData() {
      // 获取到list
      HomeService homeService = new HomeService(BaseApplication.getApplication());
      new TestingService(BaseApplication.getApplication());
      List<TestDataStage> testDataStages = homeService.getStageDataAll();

      dataResultList = null;
      String date144 = null;
      String date132=null;
      String date133=null;
      // Takes the first stage with status 1 whose test type name is "layegg", ignoring case; break
      // stops at that match. With no match, dataResultList stays null.
      for (TestDataStage testDataStage : testDataStages) {
         if (testDataStage.getStatus() == 1) {
            if (testDataStage.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("layegg")) {
               // 排卵测试
               dataResultList = homeService.getResultDataList(testDataStage);
               break;
            }
         }
      }
      if (dataResultList != null) {
         // Keeps the date of the first result seen for each code, in list order; codes 331 and 144
         // share date144.
         for (TestDataResult testDataResult : dataResultList) {
            int code=testDataResult.getServerCode();
            if(code==132){
               if(date132 ==null){
                  date132 = TimeUtil.getTime(testDataResult.getTestTime(),"yyyy-MM-dd");
               }
            }else if(code==331 ||code==144){
               if(date144==null){
                  date144 = TimeUtil.getTime(testDataResult.getTestTime(),"yyyy-MM-dd");
               }
            }else if(code==133){
               if(date133 ==null){
                  date133 = TimeUtil.getTime(testDataResult.getTestTime(),"yyyy-MM-dd");
               }
            }
         }
      }
      // Priority is 133, then 144/331, then 132: only the highest-priority date found is passed to
      // SpUtil.canShowLhAdv, and lower ones are not tried if it returns false. This method only
      // ever shows layoutAdv; only btnAdvClose hides it.
      if(date133!=null){
         if(SpUtil.canShowLhAdv(date133)){
            layoutAdv.setVisibility(View.VISIBLE);
         }
      }else if(date144!=null){
         if(SpUtil.canShowLhAdv(date144)){
            layoutAdv.setVisibility(View.VISIBLE);
         }
      }else if(date132!=null){
         if(SpUtil.canShowLhAdv(date132)){
            layoutAdv.setVisibility(View.VISIBLE);
         }
      }

      // The list path narrows the results with LhTestData158Util, getAvailableData and
      // LhTestDataMissUtil, which adds missed-test entries based on the user info.
      List<TestDataResult> data158List=LhTestData158Util.getTargetList(dataResultList);
      List<TestDataResult> data158List2=new LhTestDataMissUtil(TestDataResultUtil.getAvailableData(data158List)).getTargetListWithMiss(BaseApplication.getUserInfo());
      // Reverses the order returned by getTargetListWithMiss, and the rows are displayed in that
      // reversed order.
      Collections.reverse(data158List2);
      List<LhListItem> list;
      if(showMissData){
         list = getList2(data158List2);
      }else{
         list = getList(data158List2);
      }

      testResultListAdapter.setList(list);
      // The chart is drawn from the full dataResultList, not from the filtered list shown in the
      // rows.
      if(dataResultList ==null){
         chart.clear();
      }else {
         updateChart(dataResultList);
      }
   }

   /**
    * Each entry whose code is missCode or missCode2 joins the current miss group; any other entry
    * first closes that group and then becomes its own TYPE_RESULT item. Example: [R1, M1, M2, R2,
    * M3] gives [R1, header{M1, M2}, R2, header{M3}]. Null or empty input gives an empty list.
    */
   private List<LhListItem> getList(List<TestDataResult> list){
      List<LhListItem> resultList= new ArrayList<>();
      if (list != null && list.size() != 0) {
         LhListItem<List<TestDataResult>> missItem=null;
         for (TestDataResult testDataResult : list) {
            int code=testDataResult.getServerCode();
            if(code==LhTestDataMissUtil.missCode||code==LhTestDataMissUtil.missCode2){
               if(missItem==null){
                  missItem=new LhListItem<>();
                  missItem.type=LHResultItemType.TYPE_MISS_HEADER;
                  missItem.data=new ArrayList<>();
               }
               missItem.data.add(testDataResult);
            }else{
               if(missItem!=null){
                  // Closing the group before adding the next result keeps the original order.
                  // Resetting missItem to null makes the next run of misses start a new header.
                  resultList.add(missItem.copy());
                  missItem=null;
               }
               LhListItem<TestDataResult> resultItem=new LhListItem<>();
               resultItem.type=LHResultItemType.TYPE_RESULT;
               resultItem.data=testDataResult;
               resultList.add(resultItem);
            }
         }
         // Closes a run of misses that reaches the end of the list, which no later result would
         // close.
         if(missItem!=null){
            resultList.add(missItem.copy());
         }
      }
      return resultList;
   }

   /**
    * 不合并漏测数据，逐条输出
    */
   private List<LhListItem> getList2(List<TestDataResult> list){
      List<LhListItem> resultList= new ArrayList<>();
      if (list != null && list.size() != 0) {
         for (TestDataResult testDataResult : list) {
            LhListItem<TestDataResult> resultItem=new LhListItem<>();
            resultItem.type=LHResultItemType.TYPE_RESULT;
            resultItem.data=testDataResult;
            resultList.add(resultItem);
         }
      }
      return resultList;
   }

   /**
    * Loads on first access. If no active layegg stage exists, the result is still null after
    * initData.
    */
   public List<TestDataResult> getDataResultList() {
      if (dataResultList == null) {
         initData();
      }
      return dataResultList;
   }

   /**
    * Integer division of the millisecond gap by 86,400,000 drops partial days, and +1 counts the
    * cycle's first day as day 1. Example: 36 hours after lastCycle gives 129,600,000 / 86,400,000
    * = 1, so day 2.
    */
   private int getIntervalDays(long currentTime) {
      long lastCycle = BaseApplication.getUserInfo().getLastCycle();
      return ((int) ((currentTime - lastCycle) / (1000 * 60 * 60 * 24))) + 1;
   }

   /**
    * 删除测试数据，漏测数据不可删除。
    */
   @Override public void onItemDelete(int position, TestDataResult testDataResult) {
      // Missed-test entries are generated on the list side, so they are refused here before any
      // request is made.
      if(testDataResult.getServerCode()==LhTestDataMissUtil.missCode||testDataResult.getServerCode()==LhTestDataMissUtil.missCode2){
         showToast("漏测数据不可删除");
      }else{
         // The dialog stays up through the request and the sync; it is dismissed in onError or in
         // the UI callback after the sync.
         progressDialog.show();
         doDeleteData(testDataResult.getServerNum());
      }
   }

   private void doDeleteData(int num) {

      // Sends the server number of the result with the literal "embryo". Success moves on to the
      // sync step, and failure dismisses the dialog and shows a toast.
      HttpClient4Server.changeTestData(PhoneUtils
            .getHeader(this, null, BaseApplication.getUser_2().getToken(), null), num, "embryo", new Callback.CommonCallback<String>() {
         @Override public void onSuccess(String s) {
            LogUtil.e("DEL", "结束delete数据：" + s);
            // The same dialog is reused, with its message changed to the sync text while
            // setSynchronizeData runs.
            progressDialog.setMessage(getString(R.string.dialog_text_sync_ing));
            setSynchronizeData();
         }

         @Override public void onError(Throwable throwable, boolean b) {
            LogUtil.e("DEL", "delete数据失败：" + throwable);
            progressDialog.dismiss();
            showToast("删除失败");
         }

         @Override public void onCancelled(CancelledException e) {

         }

         @Override public void onFinished() {

         }
      });
   }

   private void setSynchronizeData() {
      LogUtil.e("DEL", "结束delete数据，开始同步数据");
      // The sync runs on a pool thread. Dismissing the dialog and initData touch views, so they
      // are posted back with runOnUiThread and happen only after executeSyncTestData returns.
      GlobalThreadPoolUtil.execute(new Runnable() {
         @Override public void run() {
            synchronizeService.executeSyncTestData(BaseApplication.getUser_2().getToken());
            runOnUiThread(new Runnable() {
               @Override public void run() {
                  progressDialog.dismiss();
                  initData();
               }
            });
         }
      });
   }

   /**
    * 查看详情
    */
   @Override public void onItemClick(int position, TestDataResult testDataResult) {
      // Missed-test entries open LhTestMissActivity and all others open BaseResultDetailActivity;
      // both receive the result under the key "result".
      if(testDataResult.getServerCode()==LhTestDataMissUtil.missCode||testDataResult.getServerCode()==LhTestDataMissUtil.missCode2){
         Bundle bundle = new Bundle();
         bundle.putSerializable("result", testDataResult);
         gotoNextActivity(getClass().getName(), LhTestMissActivity.class.getName(), bundle);

      }else {
         Bundle bundle = new Bundle();
         bundle.putSerializable("result", testDataResult);
         gotoNextActivity(getClass().getName(), BaseResultDetailActivity.class.getName(), bundle);
      }
   }

   /**
    * Axes are set up before the data is loaded. If getLhLineChartList gives no points, the chart
    * is cleared and shows its no-data text.
    */
   private void updateChart(List<TestDataResult> dataResultList) {
      setXAxis();
      setYAxis();
      List<Entry> values = TestDataResultUtil.getLhLineChartList(dataResultList);
      if (values.size() == 0) {
         chart.clear();
      } else {
         TestDataResult testDataResult = TestDataResultUtil.getMaxData(dataResultList);
         // With no max result, num defaults to 30.0, so no cap is set. A largest value below 30
         // sets the left axis maximum to 30, which keeps low readings on a fixed scale; at 30 or
         // above, this method sets no maximum.
         Double num = testDataResult != null ? testDataResult.getValue() : 30.0;
         if (num < 30.0) {
            chart.getAxisLeft().setAxisMaximum(30);
         }
         setChartData(values);
         chart.invalidate();
      }
   }

   /**
    * Each point's circle colour is parsed from its result's hex string with radix 16, and the OR
    * with 0xFF000000 makes it fully opaque. Example: "FF8800" becomes 0xFFFF8800. Points without
    * data or with unparseable strings add no colour.
    */
   private void setChartData(List<Entry> values) {
      List<Integer> colors = new ArrayList<>();
      for (Entry entry : values) {
         TestDataResult data = (TestDataResult) entry.getData();
         if (data != null) {
            String color = data.getResultTextBackGround();
            try {
               colors.add(Integer.valueOf(color, 16) | 0xFF000000);
            } catch (Exception e) {
               //ignore
            }
         }
      }
      LineDataSet set1;

      set1 = new LineDataSet(values, "只画线");

      set1.setCircleRadius(4f);
      set1.setCircleHoleRadius(0f);
      set1.setCircleColor(getResources().getColor(R.color.red));
      set1.setColor(getResources().getColor(R.color.layegg));
      set1.setDrawCircleHole(false);
      set1.setDrawCircles(true);
      set1.setDrawValues(true);

      set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
      set1.setHighlightEnabled(false);
      set1.setLineWidth(1f);
      // Per-point colours are used only when every point produced one; otherwise all circles keep
      // the red set by setCircleColor.
      if (values.size() == colors.size()) {
         set1.setCircleColors(colors);
      }

      LineData data = new LineData();
      data.addDataSet(set1);
      // Clearing first drops the previous dataset and state before the new data is attached.
      chart.clear();
      chart.setData(data);
   }

   private void setYAxis() {
      // The right axis is enabled but returns empty labels and draws no grid lines, so it only
      // draws its axis line.
      YAxis yAxisR = chart.getAxisRight();
      yAxisR.setEnabled(true);
      yAxisR.setValueFormatter(new IAxisValueFormatter() {
         @Override public String getFormattedValue(float value, AxisBase axis) {
            return "";
         }
      });
      yAxisR.setDrawGridLines(false);
      YAxis yAxis = chart.getAxisLeft();
      yAxis.enableGridDashedLine(10, 0, 2);
      yAxis.setDrawGridLines(true);
      yAxis.setEnabled(true);
      yAxis.setAxisLineColor(getResources().getColor(R.color.color_gray_dark));
      yAxis.setAxisLineWidth(2f);
      // The left axis always starts at 0.
      yAxis.setAxisMinimum(0f);
   }

   private void setXAxis() {
      XAxis xAxis = chart.getXAxis();
      xAxis.setPosition(XAxis.XAxisPosition.TOP);
      xAxis.enableGridDashedLine(10, 10, 2);
      xAxis.setDrawGridLines(true);
      xAxis.setGranularity(1f);
      xAxis.setAxisLineWidth(2f);
      // Version check!
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         xAxis.setAxisLineColor(getColor(R.color.color_gray_dark));
      }
      xAxis.setLabelCount(3);
      // X values are hours since the epoch; the formatter converts them to milliseconds and
      // formats them with the resource pattern. Example: 480000 hours gives 1,728,000,000,000 ms.
      // Granularity 1 keeps labels at least one hour apart.
      xAxis.setValueFormatter(new IAxisValueFormatter() {
         private final SimpleDateFormat mFormat = new SimpleDateFormat(getString(R.string.test_result_list_text_5), Locale.CHINESE);

         @Override public String getFormattedValue(float value, AxisBase axis) {
            long millis = TimeUnit.HOURS.toMillis((long) value);
            return mFormat.format(new Date(millis));
         }
      });
   }

   /**
    * Positions other than 0 and 1 are ignored.
    */
   @Override public void onTabSelected(TabLayout.Tab tab) {
      int id = tab.getPosition();
      switch (id) {
         case 0:
            showChart();
            break;
         case 1:
            showList();
            break;
         default:
      }
   }

   @Override public void onTabUnselected(TabLayout.Tab tab) {

   }

   @Override public void onTabReselected(TabLayout.Tab tab) {

   }

   /**
    * The list and chart containers are kept mutually exclusive: exactly one is visible after
    * either method runs.
    */
   private void showList() {
      layoutChart.setVisibility(View.GONE);
      layoutList.setVisibility(View.VISIBLE);
   }

   private void showChart() {
      layoutChart.setVisibility(View.VISIBLE);
      layoutList.setVisibility(View.GONE);
   }
}
