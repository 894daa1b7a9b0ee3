/*
 * Shows one milk test's records in three groups chosen by paper code: protein, fat and calcium, at
 * tab positions 0, 1 and 2. onCreate reads the records from the serialized TestingParamVo argument
 * and filters them into the three group lists. onCreateView creates the StageReportService, wires
 * the tabs and the chart/list toggle, then draws the protein chart. The isList flag, flipped by
 * the toggle, decides whether a tab switch draws a chart or a list. Each group's chart and list
 * are built once and reused, and tapping a list row opens a detail screen for that record.
 */
package com.velnodor.suregna.controler.history;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selledor.service.utils.BaseUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.test.TestResultTapActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.testmain.StageReportService;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestResultMilkFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private TabLayout tabLayout;
    private TabItem tabProtein;
    private TabItem tabFat;
    private TabItem tabCalcium;
    private StageReportService stageReportService;
    private RelativeLayout resultLayout;
    private TestResultActivity activity;
    private List<TestDataResultMilk> resultDatas;
    private BaseTestType testType;
    private List<TestDataResultMilk> listProtein;
    private List<TestDataResultMilk> listFat;
    private List<TestDataResultMilk> listCal;
    private RelativeLayout chartButton;
    private TextView chartView;
    private ListView proteinListView;
    private ListView fatListView;
    private ListView calListView;
    private LineChart proteinChartView;
    private LineChart fatChartView;
    private LineChart fatChartCal;
    private TestingParamVo testingParam;
    /**
     * False means chart mode. Only onClick flips it, and the tab listener reads it to choose
     * between showChart and showList.
     */
    private boolean isList = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been created with arguments holding a TestingParamVo under
        // "testingParam".
        testingParam = (TestingParamVo) getArguments().getSerializable("testingParam");
        if (testingParam!=null){
            resultDatas = testingParam.getResultMilk();
            testType = testingParam.getTestType();
            // The group lists are filled only when at least one record exists and otherwise stay
            // null. With no records onCreateView inflates the empty layout and never calls
            // showChart or showList, so those null lists are not read.
            if (resultDatas!=null&&resultDatas.size()>0) {
                listCal = getListByType("sy_cal");
                listFat = getListByType("sy_fat");
                listProtein = getListByType("sy_protein");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same non-empty test as onCreate: with records it builds the full results view,
        // otherwise it returns the plain history layout with no listeners attached.
        if (resultDatas!=null&&resultDatas.size()!=0) {
            View view = inflater.inflate(R.layout.fragment_test_result_milk, container, false);
                // Must exist before showChart or getListView runs, because both build their views
                // through it.
                stageReportService = new StageReportService(getActivity(), getActivity());
                 chartButton = (RelativeLayout) view.findViewById(R.id.chara_button);
                resultLayout = (RelativeLayout) view.findViewById(R.id.list);
                chartView = (TextView)view.findViewById( R.id.ima_button);
                tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
                // Kept for the adapter's row clicks, which navigate through it. The cast requires
                // the host to be a TestResultActivity.
                activity = (TestResultActivity) getActivity();
                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The tab position is passed straight through as the group index: 0
                        // protein, 1 fat, 2 calcium.
                        if (isList)
                            showList(tab.getPosition());
                        else
                            showChart(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
                chartButton.setOnClickListener(this);
                // The first screen is the protein chart, which matches the initial isList value of
                // false.
                showChart(0);

            return view;
        }else {
            return inflater.inflate(R.layout.activity_past, container, false);
        }
    }
    @Override
    public void onClick(View v) {
        // Only chartButton is registered here. Each click flips the mode, updates the label and
        // redraws the selected tab in the new mode, so the label and the content stay in step.
        if (v==chartButton){
            if (isList){
                isList = false;
                chartView.setText("查看列表");
                showChart(tabLayout.getSelectedTabPosition());
            }else {
                isList = true;
                chartView.setText("查看图表");
                showList(tabLayout.getSelectedTabPosition());
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    /**
     * Replaces the contents of resultLayout with the chart for the given group, or hides the
     * container when that group has no records. Each chart is built on first use and cached in its
     * field, and removeAllViews detaches the previous view before the cached one is attached
     * again. A position outside 0 to 2 leaves the container visible and unchanged.
     */
    private void showChart(int position){
        resultLayout.setVisibility(View.VISIBLE);
        if (position==0){
            if (listProtein.size()>0) {
                resultLayout.removeAllViews();
                if (proteinChartView == null) {
                    proteinChartView = stageReportService.getMPChartViewForMilk(listProtein, "sy_protein");
                }
                stageReportService.createResultRelativeLayoutChart(resultLayout, proteinChartView);
            }else {
                resultLayout.setVisibility(View.GONE);
            }
        }
        else if (position==1){
            if (listFat.size()>0) {
                resultLayout.removeAllViews();
                if (fatChartView == null) {
                    fatChartView = stageReportService.getMPChartViewForMilk(listFat, "sy_fat");
                }
                stageReportService.createResultRelativeLayoutChart(resultLayout, fatChartView);
            }else {
                resultLayout.setVisibility(View.GONE);
            }
        }
        else if (position==2){
            if (listCal.size()>0) {
                resultLayout.removeAllViews();
                if (fatChartCal == null) {
                    fatChartCal = stageReportService.getMPChartViewForMilk(listCal, "sy_cal");
                }
                stageReportService.createResultRelativeLayoutChart(resultLayout, fatChartCal);
            }else {
                resultLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Works like showChart but with a ListView from getListView, cached per group. Switching
     * between chart and list mode therefore rebuilds neither.
     */
    private void showList(int position){
        resultLayout.setVisibility(View.VISIBLE);
        if (position==0){
            if (listProtein.size()>0) {
                resultLayout.removeAllViews();
                if (proteinListView == null) {
                    proteinListView = getListView(listProtein, "sy_protein");
                }
                stageReportService.createResultRelativeLayoutList(resultLayout, proteinListView);
            }else {
                resultLayout.setVisibility(View.GONE);
            }
        }
        else if (position==1){
            if (listFat.size()>0) {
                resultLayout.removeAllViews();
                if (fatListView == null) {
                    fatListView = getListView(listFat, "sy_fat");
                }
                stageReportService.createResultRelativeLayoutList(resultLayout, fatListView);
            }else {
                resultLayout.setVisibility(View.GONE);
            }
        }
        else if (position==2){
            if (listCal.size()>0) {
                resultLayout.removeAllViews();
               if (calListView==null) {
                    calListView = getListView(listCal,"sy_cal");
                }
                stageReportService.createResultRelativeLayoutList(resultLayout, calListView);
            }else {
                resultLayout.setVisibility(View.GONE);
            }
        }

    }
    /**
     * The first row is the header view from StageReportService, and a divider height of 0 removes
     * the separator lines. The adapter gets the activity as its inflation context and the paper
     * code as its type, which row clicks later pass on.
     */
    private ListView getListView(List<TestDataResultMilk> list,String type){
        View view = stageReportService.getHeadView(null);
        ListView listView = new ListView(getActivity());
        listView.addHeaderView(view);
        listView.setDividerHeight(0);
        MyListAdapter adapter = new MyListAdapter();
        adapter.setContext(getActivity());
        adapter.setList(list);
        adapter.setType(type);
        listView.setAdapter(adapter);
        return listView;
    }
    /**
     * Keeps the records whose paper code equals type exactly, in their original order. Returns a
     * new list, which is empty when nothing matches.
     */
    private List<TestDataResultMilk> getListByType(String type){
        List<TestDataResultMilk> list = new ArrayList<>();
        for (TestDataResultMilk item:resultDatas){
            if (item.getPaperCode().equals(type)){
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Adapter for one group of records. Its context, list and type are set through setters before
     * it is attached. getItemId returns 0 for every row.
     */
    class MyListAdapter extends BaseAdapter{
        private List<TestDataResultMilk> list = new ArrayList<>();
        private Context context;
        private String type;
        public MyListAdapter() {
            super();
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Keeps the given list itself, not a copy. If the first record is older than the second,
         * it reverses the list in place so the newest record comes first: times 10, 20, 30 become
         * 30, 20, 10. Only the first two entries are compared. Because the fragment's group list
         * is the same object, that list is reordered too.
         */
        public void setList(List<TestDataResultMilk> list) {
            this.list = list;
            if (this.list.size()>1){
                if (this.list.get(0).getTestTime().getTime()<this.list.get(1).getTestTime().getTime()){
                    Collections.reverse(this.list);
                }
            }
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }
        /**
         * Adds the paper code under "testTypeName", then asks the host activity to navigate from
         * itself to TestResultTapActivity.
         */
        private void showTapActivity(Bundle bundle){
            bundle.putString("testTypeName",type);
            activity.gotoNextActivity(activity.getClass().getName(),
                    TestResultTapActivity.class.getName(),bundle);
        }
        @Override
        public Object getItem(int position) {
            return list.get(position);
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Every view below is rewritten on each call,
            // so a reused row shows only this position's data.
            if (convertView==null){
                convertView = View.inflate(context, R.layout.activity_result_list, null);
            }
            TextView executeTime = (TextView) convertView.findViewById(R.id.executeTime);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView testValue = (TextView) convertView.findViewById(R.id.testValue);
            TextView lunch = (TextView) convertView.findViewById(R.id.lunch);
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.resultLayout);
            final TestDataResultMilk data = list.get(position);
            String testTime = ToolUtil.getTimeToString(data.getTestTime());
            // The formatted time is split on spaces: the first piece is shown as the date and the
            // second as the time of day. The string therefore needs a space in it.
            executeTime.setText(testTime.split(" ")[0]);
            executeTime.setTextSize(14);
            time.setText(testTime.split(" ")[1]);
            testValue.setText(BaseUtil.formatTestValue(data.getValue()));
            String result = ToolUtil.getResultSuggest(data.getResultText());
            String resultTextColor = data.getResultTextColor();
            // The default 0xFFFFFF has no alpha byte. The OR with Color.BLACK below makes it
            // opaque white.
            int tbc = 0xFFFFFF;
            String resultTextBackGround = data.getResultTextBackGround();
            int tbg = 0xFF737373;
            if(resultTextColor!=null){
                try {
                    // Expects hex digits without alpha. For example, "1A2B3C" gives 0x1A2B3C,
                    // which becomes 0xFF1A2B3C after the OR. Any parse failure, including an
                    // eight-digit value too large for an int, keeps the default.
                    tbc = Integer.valueOf(resultTextColor, 16);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (resultTextBackGround!=null){
                try {
                    tbg = Integer.valueOf(resultTextBackGround, 16);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // A null or empty suggestion shows a fixed fallback label instead.
            if (result!=null && !result.isEmpty())
                lunch.setText(result);
            else
                lunch.setText("未知");
            // Color.BLACK is 0xFF000000, so the OR sets the alpha byte to FF and keeps the RGB
            // part.
            lunch.setTextColor(tbc | Color.BLACK);
            lunch.setBackground(DrawableUtil.getShapeDrawable(tbg|Color.BLACK));
            String note = data.getResultText();
            // The listener goes on the inner resultLayout, not on the whole row. A new listener is
            // set on every bind and captures this position's record, so a recycled row opens the
            // record it currently shows.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("milk",data);
                    showTapActivity(bundle);
                }
            });
            return convertView;
        }
    }

}
