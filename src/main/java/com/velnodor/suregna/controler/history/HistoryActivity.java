/*
 * Builds a scrolling list of past test periods read through HistoryService, with a year header
 * above each run of same-year rows. onCreate queries every period and, for each one, inflates
 * fresh row and header views through initView, loads its stages and shows a row only when the last
 * stage's type name is layegg, pregnant or embryo. The "year" entry in the "config" preferences
 * carries the year of the last visible row from one iteration to the next, so a header is added
 * only when the year changes. Tapping a row opens TestPeriodFinishActivity for that period, and
 * the back button, wired in onResume, calls onBackPressed.
 */
package com.velnodor.suregna.controler.history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.process.history.HistoryService;
import com.bramefen.generalutil.TimeUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

/**
 * 历史报告
 */
public class HistoryActivity extends BaseActivity {

	private LinearLayout periodListLayout;
	private HistoryService historyService;
	private TitleFragment titleFragment;
	/**
	 * Row view for the period being processed; replaced on every loop pass by initView, so field
	 * reads always refer to the current period's row.
	 */
	private View data;

	private TextView historyDate;
	private TextView historySuggest;
	private View header;
	private TextView historyTestTime;
	private ImageButton backButton;
	private SharedPreferences sp;
	private Boolean firstname;
	private SharedPreferences.Editor edit;
	protected int activityCloseEnterAnimation;
	protected int activityCloseExitAnimation;
	private RelativeLayout noHistoryData;
	private ImageButton cancelButton;
	private ImageButton morebutton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		historyService = new HistoryService(this);
		titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.mine_report));
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton = (ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
		periodListLayout = (LinearLayout) findViewById(R.id.periodListLayout);

		// Same view as cancelButton, looked up again; its click listener is attached in onResume.
		backButton = (ImageButton) findViewById(R.id.cancelButton);
		noHistoryData = (RelativeLayout) this.findViewById(R.id.no_history);

		sp = this.getSharedPreferences("config", MODE_PRIVATE);
		edit = sp.edit();
		// Overwrites whatever year an earlier build of this screen left behind, so header
		// comparison restarts each time the screen is created.
		edit.putString("year", "1987");
		edit.commit();
		
		final List<TestDataPeriod> periodReportPoList = historyService.queryPeriodData();
		// With an empty list nothing is added and the no-history view keeps its layout visibility.
		if (periodReportPoList.size() != 0) {
			noHistoryData.setVisibility(View.GONE);
			for (int i = 0; i < periodReportPoList.size(); i++) {
				final int position = i;
				TestDataPeriod period = periodReportPoList.get(i);
				Integer id = period.getId();
				final String periodSuggest = period.getOverSuggest();
				String startTime=null;
				String startDate=null;
				String endTime=null;
				String year=null;
				
				Timestamp startTime2 = period.getStartTime();
				if(startTime2 != null){ 
				startTime=TimeUtil.getDataTime(period.getStartTime());
				// The date part is taken before the first space and the year before the first
				// dash, so a value like "2021-03-05 10:00:00" gives startDate "2021-03-05" and
				// year "2021".
				;startDate=startTime.split(" ")[0];
				year=startDate.split("-")[0];
				}

				Timestamp endTime2 = period.getEndTime();
				if (endTime2 != null) {
					endTime = TimeUtil.getDataTime(period.getEndTime());
					endTime = endTime.split(" ")[0];
					String startMonth = startDate.split("-")[1];
					String startDay = startDate.split("-")[2];
					String endMonth = endTime.split("-")[1];
					String endDay = endTime.split("-")[2];
				} 
				// New views are needed per period because a view can have only one parent;
				// re-adding the previous row would fail.
				initView();
				List<TestDataStage> testDataStageList = historyService.queryStageByPeriodId(id);
				if (testDataStageList.size() > 0) {
					// The period's type is judged by its last stage in the returned list.
					TestDataStage stg = testDataStageList.get(testDataStageList.size() - 1);
					if (stg.getBaseTestType().getTestTypeEnName().equals("layegg")|| stg.getBaseTestType().getTestTypeEnName().equals("pregnant") || stg.getBaseTestType().getTestTypeEnName().equals("embryo")) {
						// Any mock_test stage hides both row and header; the row is still added
						// below but takes no space, and its year is not saved.
						for(int j=0;j<testDataStageList.size();j++){	
						   TestDataStage stg1 = testDataStageList.get(j);
						   String mockString="mock_test";
						   if(stg1.getBaseTestType().getTestTypeEnName().equals(mockString)){
							header.setVisibility(View.GONE);
							data.setVisibility(View.GONE);
						   }
						}
						// Header is added only for a visible row whose year differs from the last
						// saved one, e.g. years 2021, 2021, 2020 give headers before the first and
						// third rows.
						if (data.getVisibility() == View.VISIBLE && sp.getString("year", "1987").equals(year)==false) {
							periodListLayout.addView(header);
							historyTestTime.setText(year);
						}
						// The year is saved only for visible periods, so a hidden period does not take
						// the header a later visible period of the same year would show.
						if (data.getVisibility() == View.VISIBLE) {
							edit.putString("year", year);
							edit.commit();
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// Margin is in pixels, as LayoutParams margins are not scaled.
						params.topMargin = 90;
						periodListLayout.addView(data, params);
						historyDate.setText(TimeUtil.getDataTime(period.getStartTime()));
						historySuggest.setText(R.string.history_text_1);
			
						if (stg.getBaseTestType().getTestTypeEnName().equals("sperm")|| stg.getBaseTestType().getTestTypeEnName().equals("male_fsh")) {
							historyDate.setBackgroundColor(HistoryActivity.this.getResources().getColor(R.color.spream));
						} else if (stg.getBaseTestType().getTestTypeEnName().equals("egg_quality")) {
							historyDate.setBackgroundColor(HistoryActivity.this.getResources().getColor(R.color.egg_quality));
						} else if (stg.getBaseTestType().getTestTypeEnName().equals("layegg")) {
							historyDate.setBackgroundColor(HistoryActivity.this.getResources().getColor(R.color.layegg));
						} else if (stg.getBaseTestType().getTestTypeEnName().equals("pregnant")) {
							historyDate.setBackgroundColor(HistoryActivity.this.getResources().getColor(R.color.pregnant));
						} else if (stg.getBaseTestType().getTestTypeEnName().equals("embryo")) {
							historyDate.setBackgroundColor(HistoryActivity.this.getResources().getColor(R.color.embryo));
						}
						data.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								// position is captured per iteration so each row's listener sends
								// its own period object; the list is final so the inner class can
								// read it.
								bundle.putSerializable("periodId",(Serializable) periodReportPoList.get(position));
								bundle.putBoolean("booFlag",true);
								gotoNextActivity(HistoryActivity.class.getName(),TestPeriodFinishActivity.class.getName(),bundle);
							}
						});
					}
				}
			}
		}

	}

	private void initView() {
		data = View.inflate(this, R.layout.activity_history_data, null);
		header = View.inflate(this, R.layout.activity_history_header, null);
		historyDate = (TextView) data.findViewById(R.id.history_date);
		historySuggest = (TextView) data.findViewById(R.id.history_suggest);
		historyTestTime = (TextView) header.findViewById(R.id.historyTestTime);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attached on every resume; setting it again just replaces the earlier listener.
		backButton.setOnClickListener(buildCancleButtonClick());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public View.OnClickListener buildCancleButtonClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
	}

}
