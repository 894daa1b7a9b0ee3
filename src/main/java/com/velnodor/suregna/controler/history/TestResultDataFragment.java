/*
 * Shows the history of valid results for one test type, either as an always-expanded list grouped
 * by year and month or as a line chart, and lets the user delete a single result. onCreateView
 * reads the testing parameters from the arguments, keeps the valid results, and splits them into
 * the parallel groups and childs lists that the expandable adapter reads by index. The chart is
 * built from a separate reversed copy with zero values removed. Deleting runs as a chain of
 * handler messages: a server delete request, then a background sync, then reloadUi, with one
 * progress dialog kept up for the whole chain. The chosen view (list or chart) is stored in the
 * host activity so that it carries over when the fragment is recreated.
 */
package com.velnodor.suregna.controler.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.utils.BaseUtil;
import com.selledor.service.utils.LogUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.TestResultTapActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.BaseResultDetailActivity;
import com.velnodor.suregna.framework.utils.LhTestData158Util;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.process.testmain.StageReportService;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Whenever there are results, the host activity must be a TestResultActivity, because onCreateView
 * casts getActivity() to it and both the list/chart choice and detail navigation go through it.
 */
public class TestResultDataFragment extends Fragment implements View.OnClickListener {

    private TextView deviceCodeInfo;
    private RelativeLayout charaButton;
    private RelativeLayout data;

    /**
     * Working list of valid results. After onCreateView it is reversed and has its zero values
     * removed, and that trimmed list is what the chart and MyAdapter read. The expandable list
     * reads childs instead.
     */
    private List<TestDataResult> resultDatas;
    private LineChart graphicalView;
    private TestResultActivity activity;

    private TextView chartView;
    private TestingParamVo testingParam;
    private BaseTestType testType;
    private TestDataStage testDataStage;
    private StageReportService stageReportService;
    private String fromActivity;
    private ListView dataList;
    /**
     * A value of 1 means the list is on screen, so the next toggle click draws the chart; 0 means
     * the chart is on screen. It runs opposite to the activity's flag: when the activity flag is
     * 0, this one becomes 1.
     */
    private int listChartFlag = 0;
    private UserInfoService userInfoService;
    private UserInfo userInfo;
    private View headView;
    /**
     * Month keys. Index i here matches index i in childs, and the group adapter depends on the two
     * lists having the same length.
     */
    public List<String> groups;
    /**
     * Results for each month, parallel to groups. These lists are built before the reversal and
     * the zero removal, so they keep the order of the source list and still contain zero-valued
     * entries.
     */
    private List<List<TestDataResult>> childs;
    /**
     * A LinkedHashMap keeps keys in insertion order, so the groups appear in the order each month
     * first shows up in the result list, not sorted.
     */
    private Map<String, List<TestDataResult>> resultDataMap;

    private SynchronizeService synchronizeService;

    private TestingService testingService;
    /**
     * Replaced on every getResultListView call. getGroupView expands groups through this field, so
     * it must point at the view that owns the current adapter.
     */
    private FloatingGroupExpandableListView expandableListView;
    private Activity mainActivity;
    /**
     * Shared by the whole delete chain. It is shown when a delete starts, its message changes at
     * each step, and it is dismissed only after the reload. It starts out non-cancelable so the
     * user cannot leave partway through.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field so the child-row code can resolve color resources through it.
        mainActivity=getActivity();
        // The arguments bundle must be present, because fromActivity and testingParam are read
        // from it without a null check.
        final Bundle bundle = getArguments();

        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        synchronizeService=new SynchronizeService(getActivity());

        testingService=new TestingService(getActivity());

        fromActivity = bundle.getString("fromActivity");
        testingParam=(TestingParamVo) bundle.getSerializable("testingParam");
        resultDatas=new LinkedList<TestDataResult>();
        // When testingParam is absent, no results are copied, and testType and testDataStage stay
        // null.
        if(testingParam!=null) {
            List<TestDataResult> resultDataList=testingParam.getResultDatas();
            if(resultDataList!=null) {
                for(TestDataResult result : resultDataList) {
                    // Only results flagged valid are kept. Invalid ones never reach the grouping,
                    // the chart or the list.
                    if(result.isIsvalid()) {
                        resultDatas.add(result);
                    }
                }
            }
            testType=testingParam.getTestType();
            testDataStage=testingParam.getStageData();
        }
        userInfoService=new UserInfoService(getActivity().getApplicationContext());
        userInfo=userInfoService.queryUserInfo();

        // The grouping below and everything after it work on whatever list this call returns.
        resultDatas=LhTestData158Util.getTargetList(resultDatas);

        // 按年月分组
        this.groups=new ArrayList<>();
        this.childs=new ArrayList<>();
        resultDataMap=new LinkedHashMap<>();
        for(TestDataResult result : resultDatas) {
            // The timestamp string is cut at the first space, and its date part is split on '-'.
            // The first two fields become the key: a date part "Y-M-D" gives the key "Y年M月", so
            // two results from the same month end up in one list. The string must contain at least
            // two dash-separated fields before the space.
            String onlyTime=ToolUtil.getTimestampToString(result.getTestTime()).split(" ")[0];
            String key=onlyTime.split("-")[0]+"年"+onlyTime.split("-")[1]+"月";
            if(resultDataMap.containsKey(key)) {
                resultDataMap.get(key).add(result);
            } else {
                List<TestDataResult> resultDataList=new ArrayList<>();
                resultDataList.add(result);
                resultDataMap.put(key,resultDataList);
            }
        }
        // The map is flattened into two parallel lists because the expandable adapter looks groups
        // up by position, not by key.
        for(Map.Entry<String,List<TestDataResult>> entry : resultDataMap.entrySet()) {
            this.groups.add(entry.getKey());
            this.childs.add(entry.getValue());
        }

        final View view;

        // If nothing is left after filtering, the alternate layout is inflated. In that case
        // charaButton, data, chartView, stageReportService and activity stay null, so reloadUi and
        // onClick can only work after this non-empty branch has run.
        if (resultDatas.size() != 0) {
            view = inflater.inflate(R.layout.fragment_test_result_data, null);

            charaButton = (RelativeLayout) view.findViewById(R.id.chara_button);
            data = (RelativeLayout) view.findViewById(R.id.list);
            chartView=(TextView) view.findViewById(R.id.ima_button);
            deviceCodeInfo= (TextView) view.findViewById(R.id.device_code_info);
            if(BaseApplication.getDevice()!=null && BaseApplication.getDevice().getDeviceCode()!=null){
                deviceCodeInfo.setText("用户: "+BaseApplication.getDevice().getDeviceCode());
            }

            // The reversal comes after the grouping. It changes the order seen by the chart and by
            // MyAdapter, but not the order of the month groups or of their children.
            Collections.reverse(resultDatas);

            stageReportService=new StageReportService(getActivity(),getActivity());

            // getResultListView creates its list view with this activity field, so the field has
            // to be assigned before the call below.
            activity=(TestResultActivity) getActivity();

            // setListener reads testType.getTestTypeEnName(), so a non-null testType is a
            // precondition on this path.
            setListener();

            headView=stageReportService.getHeadView(testType);
            dataList=getResultListView();


            // Stepping i back after a removal keeps the loop from skipping the element that shifts
            // into the removed slot. For values [5,0,0,7]: i=1 removes the first 0, giving
            // [5,0,7]; i drops to 0 and then rises to 1, so the second 0 is checked and removed
            // too, leaving [5,7].
            for(int i=0;i<resultDatas.size();i++)
            {
                if(resultDatas.get(i).getValue()==0)
                {
                    resultDatas.remove(i);
                    i--;
                }
            }

            // The chart gets the zero-free list, while the list view built above reads childs,
            // which still holds the zero-valued results.
            graphicalView=stageReportService.getMPChartView(resultDatas,testType);

            data.removeAllViewsInLayout();
            // The activity's flag picks the starting view. A value of 0 shows the list and labels
            // the button for switching to the chart; any other value shows the chart, and the
            // local flag stays 0.
            if(activity.getListChartFlag()==0)
            {
                stageReportService.createResultRelativeLayoutList(data,dataList);
                chartView.setText(getString(R.string.chart_text));
                listChartFlag=1;
            }
            else {
                stageReportService.createResultRelativeLayoutChart(data,graphicalView);
                chartView.setText(getString(R.string.list_text));
            }

        } else {

            view = inflater.inflate(R.layout.activity_past, null);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Runs after a delete and a sync. It re-queries the results for the stored stage, rebuilds
     * groups and childs, and always switches to the list view. If the query returns null, the
     * previous resultDatas, already reversed and without zeros, is regrouped.
     */
    private void reloadUi() {

        List<TestDataResult> resultDatas1=testingService.queryResultData(testDataStage);
        if(resultDatas1!=null) {
            resultDatas=new LinkedList<TestDataResult>();
            for(TestDataResult result: resultDatas1) {
                if(result.isIsvalid()) {
                    resultDatas.add(result);
                }
            }
            // This applies the same filtering as onCreateView, so a reloaded list matches one
            // built on first display.
            resultDatas=LhTestData158Util.getTargetList(resultDatas);
        }

        this.groups=new ArrayList<>();
        this.childs=new ArrayList<>();
        resultDataMap=new LinkedHashMap<>();
        for(TestDataResult result : resultDatas) {
            String onlyTime=ToolUtil.getTimestampToString(result.getTestTime()).split(" ")[0];
            String key=onlyTime.split("-")[0]+"年"+onlyTime.split("-")[1]+"月";
            if(resultDataMap.containsKey(key)) {
                resultDataMap.get(key).add(result);
            } else {
                List<TestDataResult> resultDataList=new ArrayList<>();
                resultDataList.add(result);
                resultDataMap.put(key,resultDataList);
            }
        }
        for(Map.Entry<String,List<TestDataResult>> entry : resultDataMap.entrySet()) {
            this.groups.add(entry.getKey());
            this.childs.add(entry.getValue());
        }

        // The reversal and zero removal are repeated here because the re-queried list is fresh and
        // in source order.
        if(resultDatas.size()!=0)
        {
            Collections.reverse(resultDatas);

            for(int i=0;i<resultDatas.size();i++)
            {
                if(resultDatas.get(i).getValue()==0)
                {
                    resultDatas.remove(i);
                    i--;
                }
            }

            headView=stageReportService.getHeadView(testType);
            // A new adapter and list view are built so that the rebuilt groups and childs lists
            // are read from scratch.
            dataList=getResultListView();

            data.removeAllViewsInLayout();
            stageReportService.createResultRelativeLayoutList(data,dataList);
            chartView.setText(getString(R.string.chart_text));

        }else {
            // When no results are left, the container is simply emptied and no other layout is
            // swapped in.
            data.removeAllViewsInLayout();
        }
    }

    /**
     * Each call builds a new floating-group list view around a new adapter. The adapter is wrapped
     * in WrapperExpandableListAdapter, the form this list view takes. Setting the divider height
     * to 0 and the group indicator to null removes the default separators and expand arrows.
     */
    private ListView getResultListView()
    {
        expandableListView=new FloatingGroupExpandableListView(activity);

        MyExpandableListViewAdapter adapter=new MyExpandableListViewAdapter();

        WrapperExpandableListAdapter wrapperAdapter=new WrapperExpandableListAdapter(adapter);
        expandableListView.setDividerHeight(0);
        expandableListView.setGroupIndicator(null);
        expandableListView.setAdapter(wrapperAdapter);


        return expandableListView;
    }


    /**
     * For the "pregnant" type the list/chart toggle and its label are hidden, so only the list can
     * be shown. Every other type gets this fragment as the click handler for the toggle.
     */
    private void setListener() {
        String enName=testType.getTestTypeEnName();
        if("pregnant".equals(enName)) {
            charaButton.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);
        } else {
            charaButton.setOnClickListener(this);
        }
    }

    /**
     * 发送删除数据的消息
     *
     * @param serverNum 服务器端数据编号
     */
    private void showDeleteAskDialog(int serverNum) {
        // No prompt is shown here. The server number is sent as a string in msg.obj, and the
        // handler parses it back with Integer.parseInt before starting the delete.
        Message msg=new Message();
        msg.what=MSG_DELETE_DATA;
        msg.obj= Integer.toString(serverNum);
        mHandler.sendMessage(msg);
    }

    /**
     * 执行删除
     *
     * @param serverNum 服务器端数据编号
     */
    private void doDeleteData(int serverNum) {
        // The request headers carry the current user's token; the other header arguments are
        // passed as null.
        Map<String, String> headMap=PhoneUtils.getHeader(getActivity(),null,
                BaseApplication.getUser_2().getToken(),null);

        LogUtil.e("DEL","开始delete数据");

        // The server is asked to change the record with this number for the current test type.
        // Success moves the chain on to the sync step, and an error ends it with a failure
        // message. The cancel and finish callbacks do nothing.
        HttpClient4Server.changeTestData(headMap,serverNum, testType.getTestTypeEnName(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                LogUtil.e("DEL","结束delete数据："+s);
                mHandler.sendEmptyMessage(MSG_SYNC_DATA);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                mHandler.sendEmptyMessage(MSG_DELETE_DATA_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    private void setSynchronizeData(){
        LogUtil.e("DEL","结束delete数据，开始同步数据");
        // executeSyncAll blocks, so it runs on a new thread. When it returns, the reload is posted
        // through mHandler with a 1000 ms delay, and reloadUi then touches the views on the
        // handler's thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                synchronizeService.executeSyncAll(BaseApplication.getUser_2().getToken());
                mHandler.sendEmptyMessageDelayed(MSG_RELOAD_UI,1000);
            }
        }.start();
    }

    /**
     * These message codes are used only to tell the steps apart in handleMessage; only their being
     * distinct matters.
     */
    private final int MSG_DELETE_DATA=9029;
    private final int MSG_SYNC_DATA=9030;
    private final int MSG_DELETE_DATA_ERROR=9031;
    private final int MSG_RELOAD_UI=9032;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Messages
     * flow as DELETE, then SYNC, then RELOAD_UI on success, or DELETE, then DELETE_DATA_ERROR on
     * failure.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_DELETE_DATA:
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("正在删除数据");
                    progressDialog.show();
                    doDeleteData(Integer.parseInt(msg.obj.toString()));
                    break;
                case MSG_SYNC_DATA:
                    progressDialog.setMessage("正在同步数据");
                    setSynchronizeData();
                    break;
                case MSG_DELETE_DATA_ERROR:
                    // On failure the dialog is not dismissed. It becomes cancelable instead, and
                    // the new message asks the user to close it.
                    progressDialog.setMessage("删除数据失败,请点击退出");
                    progressDialog.setCancelable(true);
                    break;
                case MSG_RELOAD_UI:
                    progressDialog.setMessage("正在刷新列表");
                    reloadUi();
                    // The dismiss comes after reloadUi returns, so the dialog covers the whole
                    // rebuild.
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // Every click first empties the content container, before its view id is checked.
        data.removeAllViews();
        switch (v.getId()) {

            case R.id.chara_button:

                // A value of 1 means the list is showing, so the chart is built from the current
                // resultDatas and the flags flip: local 0, activity 1. Otherwise a new list view
                // is built and the flags flip back: local 1, activity 0.
                if(listChartFlag==1)
                {
                    graphicalView=stageReportService.getMPChartView(resultDatas,testType);
                    data.removeAllViewsInLayout();
                    stageReportService.createResultRelativeLayoutChart(data,graphicalView);

                    listChartFlag=0;
                    activity.setListChartFlag(1);
                    chartView.setText(getString(R.string.list_text));
                }
                else
                {
                    headView=stageReportService.getHeadView(testType);
                    dataList=getResultListView();

                    graphicalView=stageReportService.getMPChartView(resultDatas,testType);
                    data.removeAllViewsInLayout();
                    stageReportService.createResultRelativeLayoutList(data,dataList);

                    listChartFlag=1;
                    activity.setListChartFlag(0);
                    chartView.setText(getString(R.string.chart_text));
                }

                break;

            default:
                break;
        }

    }

    /**
     * Gives the 1-based day count from the user's last cycle start, dividing by 86,400,000 ms per
     * day; that product fits in an int. A timestamp 36 hours after the start gives 129,600,000 /
     * 86,400,000 = 1, plus 1, which is 2.
     */
    private int getIntervalDays(long timestamp) {
        return (int) ((timestamp - userInfo.getLastCycle()) / (1 * 24 * 3600 * 1000)) + 1;
    }

    /**
     * A flat adapter over resultDatas. For "egg_quality", consecutive entries are paired into one
     * row: 5 entries give a count of 2, rows 0 and 1 read indices 0/1 and 2/3, and index 4 is
     * never shown.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (testType.getTestTypeEnName().equals("egg_quality")) {
                return resultDatas.size() / 2;
            } else {
                return resultDatas.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (testType.getTestTypeEnName().equals("egg_quality")) {
                return resultDatas.get(position * 2);
            } else {
                return resultDatas.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            if (testType.getTestTypeEnName().equals("egg_quality")) {
                return position * 2;
            } else {
                return position;
            }
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View view;
            // A new row is inflated on every call; convertView is not reused.
            view = View.inflate(getActivity(), R.layout.activity_result_list2, null);
            final TextView days = (TextView) view.findViewById(R.id.testValue);
            final TextView data = (TextView) view.findViewById(R.id.executeTime);

            if (testType.getTestTypeEnName().equals("egg_quality")) {
                data.setText(""
                        + resultDatas.get(position * 2).getTestTime());
                days.setText(BaseUtil.formatTestValue(resultDatas.get(position * 2).getValue())
                        + "/"
                        + BaseUtil.formatTestValue(resultDatas
                        .get(position * 2 + 1).getValue()));

            } else {
                days.setText(BaseUtil.formatTestValue(resultDatas.get(position).getValue()));
                data.setText(""
                        + resultDatas.get(position).getTestTime());
            }
            return view;
        }
    }

    /**
     * Reads groups and childs by position. Groups come from month keys, and each child row is one
     * result, or a pair of results for "egg_quality".
     */
    private class MyExpandableListViewAdapter extends BaseExpandableListAdapter
    {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            if (testType.getTestTypeEnName().equals("egg_quality")) {
                // For "egg_quality", integer division means a month with an odd count drops its
                // last entry: 3 entries give 1 row.
                return childs.get(groupPosition).size() / 2;
            } else {
                return childs.get(groupPosition).size();
            }

        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (testType.getTestTypeEnName().equals("egg_quality")) {
                // For "egg_quality", the child object is the even-indexed entry of each pair,
                // which is the one the row's result text and colors are read from.
                return childs.get(groupPosition).get(childPosition*2);
            } else {
                return childs.get(groupPosition).get(childPosition);
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (testType.getTestTypeEnName().equals("egg_quality")) {
                return childPosition * 2;
            } else {
                return childPosition;
            }
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, so they are not stable across reloads.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // A new header row is inflated on every call. Calling expandGroup here keeps every
            // group expanded whenever its header is drawn.
            convertView= View.inflate(getActivity(), R.layout.activity_test_item, null);

            expandableListView.expandGroup(groupPosition);

            final TextView time= (TextView) convertView.findViewById(R.id.time);
            final TextView treatmentDays= (TextView) convertView.findViewById(R.id.days);
            TextView numerial= (TextView) convertView.findViewById(R.id.date);
            TextView testResult = (TextView) convertView.findViewById(R.id.Result);
            TextView pregnancyRate= (TextView) convertView.findViewById(R.id.pregnancy_rate);

            time.setText("测试日期");

            // The column labels depend on the test type; any type not listed keeps the layout's
            // default labels.
            if (testType.getTestTypeEnName().equals("sperm")) {
                numerial.setText("SEMEN");
                testResult.setVisibility(View.GONE);
            } else if (testType.getTestTypeEnName().equals("male_fsh")) {
                numerial.setText("MFSH");
            } else if (testType.getTestTypeEnName().equals("egg_quality")) {
                numerial.setText("FSH/LH");
            } else if (testType.getTestTypeEnName().equals("layegg")) {
                numerial.setText("LH数值");
                testResult.setText("排卵预测");
                pregnancyRate.setVisibility(View.VISIBLE);
            } else if (testType.getTestTypeEnName().equals("pregnant")) {
                numerial.setText("HCG_HIGH");
                numerial.setVisibility(View.GONE);
            } else if (testType.getTestTypeEnName().equals("embryo")) {
                numerial.setText("HCG数值");
                testResult.setText("胚胎监测");
                pregnancyRate.setVisibility(View.VISIBLE);
                pregnancyRate.setText("稀释方法");
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // View holder pattern: the lookups happen only when a row is first inflated, and
            // recycled rows get their holder back from the tag.
            ChildElement childElement = null;
            if (null == convertView) {
                childElement = new ChildElement();
                convertView = View.inflate(getActivity(), R.layout.activity_result_list2, null);

                childElement.data = (TextView) convertView.findViewById(R.id.executeTime);
                childElement.time = (TextView) convertView.findViewById(R.id.time);
                childElement.result = (TextView) convertView.findViewById(R.id.testValue);
                childElement.suggestText = (TextView) convertView.findViewById(R.id.lunch);
                childElement.suggestion = (ImageView) convertView.findViewById(R.id.resultSuggest);
                childElement.resultLayout = (LinearLayout) convertView.findViewById(R.id.resultLayout);
                childElement.resultRelayout= (RelativeLayout) convertView.findViewById(R.id.result_relayout);
                childElement.goneView =convertView.findViewById(R.id.gone_view);
                childElement.layoutTestValue= (RelativeLayout) convertView.findViewById(R.id.layout_test_Value);
                childElement.layoutResultRate= (RelativeLayout) convertView.findViewById(R.id.result_rate);
                childElement.suggestTextRate= (TextView) convertView.findViewById(R.id.textview_rate);
                childElement.layoutDays= (RelativeLayout) convertView.findViewById(R.id.layout_test_days);
                childElement.days= (TextView) convertView.findViewById(R.id.testdays);
                childElement.btnDelete= (Button) convertView.findViewById(R.id.btnDelete);

                // This visibility is set only at inflation. That works because testType is
                // assigned only in onCreateView, so recycled rows always belong to the same type.
                if (testType.getTestTypeEnName().equals("sperm"))
                {
                    childElement.resultRelayout.setVisibility(View.GONE);
                    childElement.goneView.setVisibility(View.VISIBLE);
                }

                convertView.setTag(childElement);
            } else {
                childElement = (ChildElement) convertView.getTag();
            }

            final ChildElement childElement1 = childElement;
            // runOnUiThread runs the binding at once when called on the UI thread and posts it
            // otherwise. All row contents and listeners are set inside this block.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (testType.getTestTypeEnName().equals("egg_quality")) {

                        // Pairs are laid out as FSH at index 2k and LH at 2k+1; the row shows the
                        // day of the month, the time, and "FSH/LH" values.
                        TestDataResult FSHData = childs.get(groupPosition).get(childPosition * 2);
                        TestDataResult LHData = childs.get(groupPosition).get(childPosition * 2 + 1);

                        String time = ToolUtil.getTimeToString(FSHData.getTestTime());
                        String onlyTime = time.split(" ")[0];

                        childElement1.data.setText(onlyTime.split("-")[2]);
                        childElement1.time.setText(time.split(" ")[1]);
                        childElement1.result.setText(BaseUtil.formatTestValue(FSHData.getValue())
                                + "/" + BaseUtil.formatTestValue(LHData.getValue()));

                    } else {

                        TestDataResult testData = childs.get(groupPosition).get(childPosition);
                        String time = ToolUtil.getTimeToString(testData.getTestTime());
                        String onlyTime = time.split(" ")[0];
                        String[] stringTimes = onlyTime.split("-");
                        // Other types show month-day. For "layegg", this is then replaced with the
                        // paper's short title, or an empty string when no paper is found, at 12
                        // sp.
                        childElement1.data.setText(stringTimes[1] + "-" + stringTimes[2]);
                        if (testType.getTestTypeEnName().equals("layegg")) {

                            PaperResponse paperResponse = BaseApplication.getPaper(testData
                                    .getPaperCode());
                            String paperTitle = "";
                            if (paperResponse == null) {
                                paperTitle = "";
                            } else {
                                paperTitle = paperResponse.getShortTitle();
                            }
                            childElement1.data.setText(paperTitle);
                            childElement1.data.setTextSize(12);
                        }

                        childElement1.time.setText(time.split(" ")[1]);
                        childElement1.result.setText(BaseUtil.formatTestValue(testData.getValue()));

                    }

                    // The suggestion text and its colors come from getChild. For "egg_quality",
                    // that is the FSH entry of the pair.
                    String resultSuggest = ToolUtil.getResultSuggest(((TestDataResult) getChild(groupPosition,
                            childPosition)).getResultText());
                    String textColor = ((TestDataResult) getChild(groupPosition, childPosition))
                            .getResultTextColor();
                    String textBackGround = ((TestDataResult) getChild(groupPosition, childPosition))
                            .getResultTextBackGround();
                    boolean  isDilute=childs.get(groupPosition).get(childPosition).isDiluted();
                    Integer diluteNum=childs.get(groupPosition).get(childPosition).getDiluteMethod();

                    int resultTextColor = 0;
                    int resultTextBackground = 0;
                    if(testType.getTestTypeEnName().equals("pregnant"))
                    {
                        childElement1.layoutTestValue.setVisibility(View.GONE);
                    }

                    // Colors arrive as hex strings parsed in base 16; "ff0000" gives 0xff0000. A
                    // null value, or one that fails to parse, such as eight hex digits beyond int
                    // range, falls back to the default.
                    if (textColor != null) {
                        try {
                            resultTextColor = Integer.valueOf(textColor, 16);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultTextColor = 0xffffff;
                        }
                    } else {
                        resultTextColor = 0xffffff;
                    }
                    if (textBackGround != null) {
                        try {
                            resultTextBackground = Integer.valueOf(textBackGround, 16);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultTextBackground = 0xff737373;
                        }
                    } else {
                        resultTextBackground = 0xff737373;
                    }

                    if (resultSuggest != null && !resultSuggest.isEmpty()) {
                        childElement1.suggestText.setText(resultSuggest);
                    } else {
                        childElement1.suggestText.setText("未知");
                    }

                    // ORing with 0xff000000 forces a fully opaque alpha, so a six-digit parsed
                    // value such as 0xff0000 becomes the opaque color 0xffff0000.
                    childElement1.suggestText.setTextColor(0xff000000 | resultTextColor);

                    Drawable drawable = DrawableUtil
                            .getShapeDrawable(0xff000000 | resultTextBackground);
                    childElement1.suggestText.setBackground(drawable);

                    // For "embryo", an overflowed value is shown with a trailing "+" and a zero
                    // value as "-". The dilution column is then cleared and filled from the
                    // dilution method below.
                    if (testType.getTestTypeEnName().equals("embryo")) {
                        TestDataResult testData1 = childs.get(groupPosition).get(childPosition);
                        if(testData1.isOverflow())
                            childElement1.result.setText(BaseUtil.formatTestValue(testData1.getValue())+"+");
                        else if(testData1.getValue()==0)
                            childElement1.result.setText("-");
                        childElement1.layoutResultRate.setVisibility(View.VISIBLE);
                        childElement1.suggestTextRate.setBackgroundColor(Color.WHITE);
                        childElement1.suggestTextRate.setText(null);
                        if(diluteNum!=null)
                        {
                            // Dilution codes are traced like this: 5 gives "5管稀释", 103 gives
                            // "3滴稀释", 0 gives "未稀释", and -1 defers to isDiluted. Exactly 100, or
                            // anything below -1, matches no branch, so the text stays empty after
                            // the earlier setText(null).
                            if(diluteNum>=1 && diluteNum<100 )
                            {
                                String content=diluteNum+"管稀释";
                                childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_blue));
                                childElement1.suggestTextRate.setText(content);
                            }
                            else if(diluteNum>100)
                            {
                                String content=(diluteNum-100)+"滴稀释";
                                childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_blue));
                                childElement1.suggestTextRate.setText(content);
                            }
                            else if(diluteNum==0)
                            {
                                childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_green));
                                childElement1.suggestTextRate.setText("未稀释");
                            }
                            else if(diluteNum==-1)
                            {
                                if(isDilute)
                                {
                                    childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_red));
                                    childElement1.suggestTextRate.setText("1管稀释");
                                }
                                else {
                                    childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_green));
                                    childElement1.suggestTextRate.setText("未稀释");
                                }
                            }
                        }
                        else {
                            // When there is no dilution method, the isDiluted flag alone picks
                            // between the red one-tube text and the green undiluted text.
                            if(isDilute)
                            {
                                childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_red));
                                childElement1.suggestTextRate.setText("1管稀释");
                            }
                            else {
                                childElement1.suggestTextRate.setTextColor(mainActivity.getResources().getColor(R.color.hcg_green));
                                childElement1.suggestTextRate.setText("未稀释");
                            }
                        }
                    }

                    if (testType.getTestTypeEnName().equals("layegg")) {
                        childElement1.layoutResultRate.setVisibility(View.VISIBLE);
                        String onlyTime1 = "";

                        TestDataResult testData1 = childs.get(groupPosition).get(childPosition);
                        // For "layegg", results whose server code is 156 or 158 show "<2" in place
                        // of the formatted value. The time is redrawn as month-day hour:minute.
                        if (testData1.getServerCode().intValue() == 156 || testData1.getServerCode().intValue() == 158)
                            childElement1.result.setText("<2");
                        onlyTime1 = TimeUtil.getTime(testData1.getTestTime(), "MM-dd HH:mm");
                        childElement1.time.setText(onlyTime1);

                        String resultSuggest1 = ToolUtil.getResultSuggest(childs.get(groupPosition)
                                .get(childPosition).getResultRateText());
                        String textColor1 = childs.get(groupPosition).get(childPosition)
                                .getResultTextRateColor();
                        String textBackGround1 = childs.get(groupPosition).get(childPosition)
                                .getResultTextRateBackGround();

                        int resultTextColor1 = 0;
                        int resultTextBackground1 = 0;
                        // The rate colors use the same hex parsing and the same defaults as the
                        // main suggestion above.
                        if (textColor1 != null) {
                            try {
                                resultTextColor1 = Integer.valueOf(textColor1, 16);
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultTextColor1 = 0xffffff;
                            }
                        } else {
                            resultTextColor1 = 0xffffff;
                        }
                        if (textBackGround1 != null) {
                            try {
                                resultTextBackground1 = Integer.valueOf(textBackGround1, 16);
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultTextBackground1 = 0xff737373;
                            }
                        } else {
                            resultTextBackground1 = 0xff737373;
                        }

                        if (resultSuggest1 != null && !resultSuggest1.isEmpty()) {
                            childElement1.suggestTextRate.setVisibility(View.VISIBLE);
                            childElement1.suggestTextRate.setText(resultSuggest1);
                        } else {
                            // INVISIBLE, not GONE, keeps the rate cell's space, so rows stay
                            // aligned.
                            childElement1.suggestTextRate.setVisibility(View.INVISIBLE);
                        }

                        childElement1.suggestTextRate.setTextColor(0xff000000 | resultTextColor1);

                        Drawable drawable1 = DrawableUtil
                                .getShapeDrawable(0xff000000 | resultTextBackground1);
                        childElement1.suggestTextRate.setBackground(drawable1);
                    }

                    childs.get(groupPosition).get(childPosition).getOverSuggest();

                    // The result is captured for the listeners below. They are reassigned on every
                    // bind, so a recycled row always acts on the result it currently shows.
                    final TestDataResult testData=(TestDataResult) getChild(groupPosition, childPosition);

                    childElement1.resultLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("result",testData);
                            showTapActivity(bundle);
                        }
                    });
                    childElement1.btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting uses the result's server number and goes straight into the
                            // handler chain with no confirmation.
                            showDeleteAskDialog(testData.getServerNum());
                        }
                    });
                }
            });
            return convertView;
        }



        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * "layegg" and "embryo" results open the generic detail activity; every other type opens the
     * tap activity. The host's class name is passed as the origin along with the bundle holding
     * the result.
     */
    private void showTapActivity(Bundle bundle) {
        if (testType.getTestTypeEnName().equals("layegg")
                || testType.getTestTypeEnName().equals("embryo")) {
            activity.gotoNextActivity(activity.getClass()
                    .getName(), BaseResultDetailActivity.class.getName(), bundle);
        } else {
            activity.gotoNextActivity(activity.getClass()
                    .getName(), TestResultTapActivity.class.getName(), bundle);
        }
    }



    /**
     * Holds the row's views, looked up once at inflation and stored as the row's tag so that
     * recycled rows skip findViewById.
     */
    private final class ChildElement {
        private TextView data;
        private TextView time;
        private TextView result;
        private TextView suggestText;
        private ImageView suggestion;
        private LinearLayout resultLayout;
        private RelativeLayout resultRelayout;
        private View goneView;
        private RelativeLayout layoutTestValue;
        private RelativeLayout layoutResultRate;
        private TextView suggestTextRate;
        private RelativeLayout layoutDays;
        private TextView days;
        private Button btnDelete;
    }

}
