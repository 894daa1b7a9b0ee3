/*
 * Shows test results either as an expandable list grouped by month or as a line chart, with a
 * button that switches between the two. onCreateView reads the results and test type from the
 * arguments and sorts the results into year-month buckets, kept in the parallel lists groups and
 * childs. It then builds both views through StageReportService and shows the one that the hosting
 * TestResultActivity has recorded. The list adapter reads groups and childs by position, and for
 * egg_quality it pairs each two consecutive results into one row. onClick swaps the views and
 * stores the choice back in the activity, where onCreateView reads it.
 */
package com.velnodor.suregna.controler.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.selledor.service.utils.BaseUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.TestResultTapActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.testmain.StageReportService;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TestResultDataFragment2 extends Fragment implements OnClickListener {

	private ListView dataList;
	private LineChart graphicalView;
	private TestResultActivity activity;
	private String fromActivity;
	private BaseTestType testType;
	private StageReportService stageReportService;
	private View headView;
	/**
	 * Set to 1 while the list is shown and 0 while the chart is shown, so onClick knows which view
	 * to switch to. The activity's flag uses the opposite values: 0 means list.
	 */
	private int listChartFlag = 0;
	private TestingParamVo testingParam;
	private List<TestDataResult> resultDatas;
	private RelativeLayout data;
	private RelativeLayout charaButton;
	private TextView chartView;// 切换图标

	private FloatingGroupExpandableListView expandableListView;
	/**
	 * Holds the group titles, in the same order as childs: groups.get(i) is the header for the
	 * results in childs.get(i).
	 */
	public List<String> groups;
	private List<List<TestDataResult>> childs;
	/**
	 * A LinkedHashMap, so groups keep the order in which each month first appears in resultDatas
	 * rather than a hash order.
	 */
	private Map<String, List<TestDataResult>> resultDataMap;
	private UserInfo userInfo;// 用户个人信息
	private UserInfoService userInfoService;
	private TextView deviceCodeInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 获取参数,检测数据
		Bundle extras = getArguments();
		this.fromActivity = extras.getString("fromActivity");
		this.testingParam = (TestingParamVo) extras.getSerializable("testingParam");
		if (this.testingParam != null) {
			this.resultDatas = this.testingParam.getResultDatas();
			this.testType = this.testingParam.getTestType();
		}
		this.userInfoService = new UserInfoService(this.getActivity().getApplicationContext());
		this.userInfo = userInfoService.queryUserInfo();
		groups = new ArrayList<String>();
		childs = new ArrayList<List<TestDataResult>>();
		resultDataMap = new LinkedHashMap<String, List<TestDataResult>>();
		for (TestDataResult testDataResult : resultDatas) {
			// Takes the text before the first space and then its first two dash-separated parts.
			// For example, "YYYY-MM-DD hh:mm" becomes the key "YYYY年MM月", so results from the same
			// month share one group.
			String yearAndMonth = ToolUtil.getTimestampToString(testDataResult.getTestTime()).split(" ")[0];
			String group = yearAndMonth.split("-")[0] + "年" + yearAndMonth.split("-")[1] + "月" ;
			if (resultDataMap.containsKey(group)) {
				resultDataMap.get(group).add(testDataResult);
			} else {
				List<TestDataResult> list = new ArrayList<TestDataResult>();
				list.add(testDataResult);
				resultDataMap.put(group, list);
			}
		}
		Set<Entry<String, List<TestDataResult>>> set = resultDataMap.entrySet();
		for (Entry<String, List<TestDataResult>> entry : set) {
			groups.add(entry.getKey());
			childs.add(entry.getValue());
		}
		View contentView;
		// With no results, the plain activity_past layout is returned instead, and none of the
		// list, chart or toggle fields are set up.
		if (resultDatas.size() != 0) {
			contentView = inflater.inflate(R.layout.fragment_test_result_data, null);
			charaButton = (RelativeLayout) contentView.findViewById(R.id.chara_button);
			data = (RelativeLayout) contentView.findViewById(R.id.list);
			chartView = (TextView) contentView.findViewById(R.id.ima_button);
			deviceCodeInfo = (TextView)contentView.findViewById(R.id.device_code_info);
			// The device code line is filled only when both the device and its code are non-null;
			// otherwise the layout's own text is left in place.
			if(BaseApplication.getDevice()!=null && BaseApplication.getDevice().getDeviceCode()!=null){
				deviceCodeInfo.setText("用户: "+BaseApplication.getDevice().getDeviceCode());
			}
			// The ArrayList copy is reversed, so the list held by testingParam keeps its order.
			// The groups built above come from that unreversed order, while the chart built below
			// receives the reversed copy.
			resultDatas = new ArrayList<TestDataResult>(resultDatas);
			Collections.reverse(resultDatas);
			this.stageReportService = new StageReportService(getActivity(), this.getActivity());
			// Must run before getResultListView, which uses activity as the list's context. The
			// cast requires the host to be a TestResultActivity.
			this.activity = (TestResultActivity) this.getActivity();

			setListener();

			headView = this.stageReportService.getHeadView(testType);
			dataList = getResultListView();
			graphicalView = this.stageReportService.getMPChartView(resultDatas, testType);
			// Empties the container so that exactly one of the list or the chart is added to it
			// below.
			data.removeAllViewsInLayout();

			// Restores the mode kept by the activity: 0 opens the list, and anything else opens
			// the chart. The button label then names the other mode, the one a click switches to.
			if (activity.getListChartFlag() == 0) {
				this.stageReportService.createResultRelativeLayoutList(data, dataList);
				listChartFlag = 1;
				chartView.setText(getString(R.string.chart_text));
			} else {
				this.stageReportService.createResultRelativeLayoutChart(data, graphicalView);
				listChartFlag = 0;
				chartView.setText(getString(R.string.list_text));
			}
		} else {
			contentView = inflater.inflate(R.layout.activity_past, null);
		}
		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Wraps the adapter in WrapperExpandableListAdapter so FloatingGroupExpandableListView can
	 * keep the current group header floating at the top. Dividers and the default expand arrow are
	 * removed.
	 */
	private ListView getResultListView() {
		expandableListView = new FloatingGroupExpandableListView(activity);
		WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(new MyExpandableListViewAdapter());
		expandableListView.setDividerHeight(0);// 去掉分割线
		expandableListView.setGroupIndicator(null);
		expandableListView.setAdapter(wrapperAdapter);
		return expandableListView;
	}

	/**
	 * 设置点击监听
	 */
	private void setListener() {
		// Pregnancy results get no toggle at all. The fragment stays in whichever mode the
		// activity flag chose in onCreateView.
		if ("pregnant".equals(testType.getTestTypeEnName())) {
			charaButton.setVisibility(View.GONE);
			chartView.setVisibility(View.GONE);
		} else {
			charaButton.setOnClickListener(this);
		}
	}

	/**
	 * Flat list adapter over resultDatas. For egg_quality it shows one row per pair, so row n
	 * reads entries 2n and 2n+1 and displays their values as "first/second".
	 */
	private class MyAdapter extends BaseAdapter {

		public int getCount() {
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				// Integer division drops an unpaired last result: 5 results give 2 rows, covering
				// entries 0 to 3.
				return resultDatas.size() / 2;
			}
			return resultDatas.size();
		}

		public Object getItem(int position) {
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				return resultDatas.get(2 * position);
			}
			return resultDatas.get(position);
		}

		public long getItemId(int position) {
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				return 2 * position;
			}
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(getActivity(), R.layout.activity_result_list, null);
			TextView result = (TextView) view.findViewById(R.id.testValue);
			TextView executeTime = (TextView) view.findViewById(R.id.executeTime);
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				executeTime.setText("" + resultDatas.get(2 * position).getTestTime());
				result.setText(BaseUtil.formatTestValue(resultDatas.get(2 * position).getValue()) + "/"
						+ BaseUtil.formatTestValue(resultDatas.get(2 * position + 1).getValue()));
			} else {
				result.setText(BaseUtil.formatTestValue(resultDatas.get(position).getValue()));
				executeTime.setText("" + resultDatas.get(position).getTestTime());
			}
			return view;
		}
	}

	private class MyExpandableListViewAdapter extends android.widget.BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// For egg_quality, each child row covers two stored results, so a group of 5 results
			// shows 2 rows and its fifth result is not displayed.
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				return childs.get(groupPosition).size() / 2;
			}
			return childs.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				return childs.get(groupPosition).get(childPosition * 2);
			}
			return childs.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is the index of the first result in the pair, so rows in a group get ids 0,
			// 2, 4, and so on.
			if (testType.getTestTypeEnName().equals("egg_quality")) {
				return childPosition * 2;
			}
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = View.inflate(getActivity(), R.layout.activity_test_item, null);
			// Expands each group as its header is drawn, so every month appears open and the
			// header does not respond as a collapse toggle.
			expandableListView.expandGroup(groupPosition);
			TextView time = (TextView) view.findViewById(R.id.time);// 时间
			TextView days = (TextView) view.findViewById(R.id.days);
			TextView date = (TextView) view.findViewById(R.id.date);

			TextView result = (TextView) view.findViewById(R.id.Result);// 检测结果
			TextView pregnancyRate = (TextView) view.findViewById(R.id.pregnancy_rate);// 着床率
			time.setText(groups.get(groupPosition));
			// The label and which result fields are visible depend on the test type. Types not
			// listed here keep the layout defaults.
			if (testType.getTestTypeEnName().equals("sperm")) {
				date.setText("SEMEN");
				result.setVisibility(View.GONE);

			} else if (testType.getTestTypeEnName().equals("male_fsh")) {
				date.setText("MFSH");
			} else if (testType.getTestTypeEnName().equals("egg_quality")) {
				date.setText("FSH/LH");
			} else if (testType.getTestTypeEnName().equals("layegg")) {
				date.setText("LH");
				pregnancyRate.setVisibility(View.VISIBLE);
			} else if (testType.getTestTypeEnName().equals("pregnant")) {
				date.setText("HCG_HIGH");
				date.setVisibility(View.GONE);
			} else if (testType.getTestTypeEnName().equals("embryo")) {
				date.setText("HCG_LOW");
			}
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			final ChildElement childElement;

			// View-holder pattern: the child views are looked up once, stored as the row's tag,
			// and reused when the list recycles the row. The sperm-specific hiding happens only
			// here, which holds because testType does not change for the fragment.
			if (convertView == null) {
				childElement = new ChildElement();
				convertView = View.inflate(getActivity(), R.layout.activity_result_list, null);

				childElement.data = (TextView) convertView.findViewById(R.id.executeTime);// 日
				childElement.time = (TextView) convertView.findViewById(R.id.time);// 时间
				childElement.result = (TextView) convertView.findViewById(R.id.testValue);// 检测结果
				childElement.suggestText = (TextView) convertView.findViewById(R.id.lunch);// 结果描述
				childElement.suggestion = (ImageView) convertView.findViewById(R.id.resultSuggest);// 检测结果是否正常提示
				childElement.resultLayout = (LinearLayout) convertView.findViewById(R.id.resultLayout);// 点击侦听
				childElement.resultRelayout = (RelativeLayout) convertView.findViewById(R.id.result_relayout);
				childElement.goneView = convertView.findViewById(R.id.gone_view);
				childElement.layoutTestValue = (RelativeLayout) convertView.findViewById(R.id.layout_test_Value);
				childElement.layoutResultRate = (RelativeLayout) convertView.findViewById(R.id.result_rate);
				childElement.suggestTextRate = (TextView) convertView.findViewById(R.id.textview_rate);
				childElement.layoutDays = (RelativeLayout) convertView.findViewById(R.id.layout_test_days);
				childElement.days = (TextView) convertView.findViewById(R.id.testdays);
				if (testType.getTestTypeEnName().equals("sperm")) {
					childElement.resultRelayout.setVisibility(View.GONE);
					childElement.goneView.setVisibility(View.VISIBLE);
				}
				convertView.setTag(childElement);
			} else {
				childElement = (ChildElement) convertView.getTag();
			}
			// When getChildView is already called on the UI thread, Activity.runOnUiThread runs
			// this Runnable at once, so the row is bound before it is returned.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (testType.getTestTypeEnName().equals("egg_quality")) {
						TestDataResult testData1 = childs.get(groupPosition).get(childPosition * 2);
						TestDataResult testData2 = childs.get(groupPosition).get(1 + childPosition * 2);
						String time = ToolUtil.getTimeToString(testData1.getTestTime());
						String date = time.split(" ")[0];
						// The day of the month is the third dash-separated part of the date, and
						// the clock time is what follows the space. "YYYY-MM-DD hh:mm" gives "DD"
						// and "hh:mm".
						childElement.data.setText(date.split("-")[2]);
						childElement.time.setText(time.split(" ")[1]);
						childElement.result.setText(BaseUtil.formatTestValue(testData1.getValue()) + "/"
								+ BaseUtil.formatTestValue(testData2.getValue()));
					} else {
						TestDataResult testData = childs.get(groupPosition).get(childPosition);
						String time = ToolUtil.getTimeToString(testData.getTestTime());
						String date = time.split(" ")[0];
						childElement.data.setText(date.split("-")[2]);
						childElement.time.setText(time.split(" ")[1]);
						childElement.result.setText(BaseUtil.formatTestValue(testData.getValue()));
					}
					// The verdict, colours and click target come from the first result of an
					// egg_quality pair, or from the row's own result for every other type.
					int entryIndex = testType.getTestTypeEnName().equals("egg_quality") ? childPosition * 2 : childPosition;
					String suggest = ToolUtil.getResultSuggest(childs.get(groupPosition).get(entryIndex).getResultText());
					String color = childs.get(groupPosition).get(entryIndex).getResultTextColor();
					String background = childs.get(groupPosition).get(entryIndex).getResultTextBackGround();
					
					if (testType.getTestTypeEnName().equals("pregnant")) {
						childElement.layoutTestValue.setVisibility(View.GONE);
					}
					// The colour strings are parsed as hex without alpha, and 0xFF000000 is ORed
					// in below to force them opaque. "FF0000" becomes 0xFFFF0000. With no colour
					// the text is white and the background gray. A value with alpha digits, such
					// as "80FF0000", is above Integer.MAX_VALUE and fails to parse, so the default
					// is kept.
					int textColor = 0x00FFFFFF;
					try {
						if (color != null) {
							textColor = Integer.valueOf(color, 16);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					int backColor = 0xFF737373;
					try {
						if (background != null) {
							backColor = Integer.valueOf(background, 16);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If the result has no verdict text, a fixed placeholder is shown so the badge
					// is never blank.
					if (suggest != null && !suggest.isEmpty()) {
						childElement.suggestText.setText(suggest);
					} else {
						childElement.suggestText.setText("未知");
					}
					childElement.suggestText.setTextColor(0xFF000000 | textColor);
					childElement.suggestText.setBackground(DrawableUtil.getShapeDrawable(0xFF000000 | backColor));
					
					// Ovulation results show a second badge, for the implantation rate, with the
					// same colour parsing and defaults. It indexes by childPosition, which equals
					// entryIndex for this type.
					if(testType.getTestTypeEnName().equals("layegg")){//是排卵蛋白
						childElement.layoutResultRate.setVisibility(View.VISIBLE);
						String suggestRate = ToolUtil.getResultSuggest(
								childs.get(groupPosition).get(childPosition).getResultRateText());
						String colorRate = childs.get(groupPosition).get(childPosition).getResultTextRateColor();
						String backgroundRate = childs.get(groupPosition).get(childPosition).getResultTextRateBackGround();
						int textColorRate = 0x00FFFFFF;
						try {
							if (colorRate != null) {
								textColorRate = Integer.valueOf(colorRate, 16);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						int backColorRate = 0xFF737373;
						try {
							if (backgroundRate != null) {
								backColorRate = Integer.valueOf(backgroundRate, 16);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (suggestRate != null && !suggestRate.isEmpty()) {
							childElement.suggestTextRate.setText(suggestRate);
						} else {
							// With no rate text, the badge falls back to the fixed text "低".
							childElement.suggestTextRate.setText("低");
						}
						childElement.suggestTextRate.setTextColor(0xFF000000 | textColorRate);
						childElement.suggestTextRate.setBackground(DrawableUtil.getShapeDrawable(0xFF000000 | backColorRate));
					}
					
					String overSuggest = childs.get(groupPosition).get(entryIndex).getOverSuggest();
					
					// The listener is set again on every bind, so a recycled row opens the result
					// it currently shows rather than the one it was built for.
					final TestDataResult testData = childs.get(groupPosition).get(entryIndex);
					childElement.resultLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("result", testData);
							showTapActivity(bundle);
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

		private void showTapActivity(Bundle bundle) {
			// Sends the selected result to TestResultTapActivity, passing this activity's class
			// name as the source.
			activity.gotoNextActivity(activity.getClass().getName(), TestResultTapActivity.class.getName(), bundle);
		}
	}

	/**
	 * Per-row holder stored in the row's tag, so getChildView avoids repeated findViewById calls
	 * on recycled rows.
	 */
	private final class ChildElement {
		private TextView data;
		private TextView time;
		private TextView result;
		private TextView suggestText;
		private TextView suggestTextRate;
		private ImageView suggestion;
		private LinearLayout resultLayout;
		private RelativeLayout resultRelayout;
		private View goneView;
		private RelativeLayout layoutTestValue;
		private RelativeLayout layoutResultRate;
		private RelativeLayout layoutDays;
		private TextView days;
	}

	@Override
	public void onClick(View v) {
		// Clears the container first so that the layout helper adds into an empty container.
		data.removeAllViews();
		switch (v.getId()) {
		case R.id.chara_button:
			if (listChartFlag == 1) {
				this.stageReportService.createResultRelativeLayoutChart(data, graphicalView);
				listChartFlag = 0;
				// Stores the new mode in the activity using its encoding: 1 for chart and 0 for
				// list.
				activity.setListChartFlag(1);
				chartView.setText(getString(R.string.list_text));
			} else {
				this.stageReportService.createResultRelativeLayoutList(data, dataList);
				listChartFlag = 1;
				activity.setListChartFlag(0);
				chartView.setText(getString(R.string.chart_text));
			}
			break;
		}
	}

	/**
	 * Returns a 1-based day count from the user's last cycle start. Both values are in
	 * milliseconds: a difference of 172,800,000 ms (two days) gives 2 + 1 = 3, and a test on the
	 * same day gives 1.
	 */
	private int getIntervalDays(long testTime) {
		long interval = testTime - userInfo.getLastCycle();
		return (int) (interval / (24 * 60 * 60 * 1000) + 1);
	}
}
