/*
 * Shows the summary of a finished test period and lets the user open each test's result. onCreate
 * binds the views first, then builds the history and testing services, then runs initParam.
 * initParam reads the period from the intent extras, loads its stages through HistoryService, and
 * indexes them by test type English name in dataStageMap. It also writes a status line and colour
 * for each of six fixed rows. onResume attaches the row click listeners, and each listener reads
 * the shared period and dataStageMap at click time to build the bundle for TestResultActivity.
 */
package com.velnodor.suregna.controler.history;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.process.history.HistoryService;
import com.velnodor.suregna.process.testing.TestingService;
import com.bramefen.generalutil.TimeUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestPeriodFinishActivity extends BaseActivity {

	private Button newPeriodButton;

	private TitleFragment titleFragment;

	private TextView periodTime;

	private RelativeLayout periodReportTitle;

	private TextView periodSuggest;

	/**
	 * Status labels for the six rows, in the order sperm, male_fsh, egg_quality, layegg, pregnant
	 * and embryo; the matching layouts below are the clickable rows.
	 */
	private TextView stageThreeItemStatus;
	private TextView stageThreeItemStatus1;
	private TextView stageThreeItemStatus2;
	private TextView stageLayeggStatus;
	private TextView stagePregnantStatus;
	private TextView stageEmbryoStatus;
	private RelativeLayout stageThreeItemLayout;
	private RelativeLayout stageThreeItemLayout1;
	private RelativeLayout stageThreeItemLayout2;
	private RelativeLayout stageLayeggLayout;
	private RelativeLayout stagePregnantLayout;
	private RelativeLayout stageEmbryoLayout;

	private ImageButton cancelButton;

	private ImageButton morebutton;

	private ProgressDialog processDialog;

	private String fromClass;
	private boolean booFlag;
	/**
	 * Period object taken from the intent extras; the click listeners pass it on as
	 * "testDataPeriod".
	 */
	private TestDataPeriod period;
	private Integer periodId;

	/**
	 * Stages of the shown period, keyed by BaseTestType English name; if two stages share a type,
	 * the later one in the query result replaces the earlier, and a type with no stage is simply
	 * absent, so get returns null.
	 */
	private Map<String, TestDataStage> dataStageMap = new HashMap<String, TestDataStage>();

	private HistoryService historyService;

	private TestingService testingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_period_finish);
		// Views must be bound before initParam runs, because initParam writes text and visibility
		// into them.
		initView();

		historyService = new HistoryService(this);
		// Both services are created before initParam, which needs historyService to query the
		// stages.
		testingService = new TestingService(this);
		initParam();
	}

	private void initView() {
		stageThreeItemStatus = (TextView) findViewById(R.id.stageThreeItemStatus);
		stageThreeItemStatus1 = (TextView) findViewById(R.id.stageThreeItemStatus1);
		stageThreeItemStatus2 = (TextView) findViewById(R.id.stageThreeItemStatus2);
		stageLayeggStatus = (TextView) findViewById(R.id.stageLayeggStatus);
		stagePregnantStatus = (TextView) findViewById(R.id.stagePregnantStatus);
		stageEmbryoStatus = (TextView) findViewById(R.id.stageEmbryoStatus);
		periodSuggest = (TextView) findViewById(R.id.period_suggest);
		stageThreeItemLayout = (RelativeLayout) findViewById(R.id.stageThreeItemLayout);
		stageThreeItemLayout1 = (RelativeLayout) findViewById(R.id.stageThreeItemLayout1);
		stageThreeItemLayout2 = (RelativeLayout) findViewById(R.id.stageThreeItemLayout2);
		stageLayeggLayout = (RelativeLayout) findViewById(R.id.stageLayeggLayout);
		stagePregnantLayout = (RelativeLayout) findViewById(R.id.stagePregnantLayout);
		stageEmbryoLayout = (RelativeLayout) findViewById(R.id.stageEmbryoLayout);
		newPeriodButton = (Button) findViewById(R.id.newPeriodButton);
		periodTime = (TextView) findViewById(R.id.period);
		periodReportTitle = (RelativeLayout) findViewById(R.id.title);
		titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);
		titleFragment
				.setTitleContent(getString(R.string.finish_period));
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton = (ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
	}

	private void initParam() {
		// Assumes the activity was started with extras holding a TestDataPeriod under the key
		// "periodId"; without extras or that entry, the calls on bundle or period below fail.
		Bundle bundle = this.getIntent().getExtras();
		fromClass = bundle.getString("fromClass");
		booFlag = bundle.getBoolean("booFlag");
		period = (TestDataPeriod) bundle.getSerializable("periodId");
		// When booFlag is true the new period button is hidden, so only the result rows stay
		// actionable.
		if (booFlag) {
			newPeriodButton.setVisibility(View.GONE);
		}
		String time = TimeUtil.getDate(period.getStartTime());
		periodSuggest.setText(period.getOverSuggest());
		// The shown period line is a fixed string resource followed by the start date that
		// TimeUtil formats from period.getStartTime().
		periodTime.setText(getString(R.string.history_finish_text_1) + time);
		periodId = period.getId();
		// Stages are fetched by the period's id and drive both the map used by the click listeners
		// and the row labels set below.
		List<TestDataStage> datalist = historyService
				.queryStageByPeriodId(periodId);
		for (int i = 0; i < datalist.size(); i++) {
			// Every stage is put in the map, whatever its status, so a row can still pass a stage
			// on click even if its label was not updated.
			dataStageMap.put(datalist.get(i).getBaseTestType()
					.getTestTypeEnName(), datalist.get(i));
			// Only stages whose status equals 2 change a row label; getStatus must not return null
			// here, and rows for other stages keep the text and colour from the layout.
			if (datalist.get(i).getStatus().equals(2)) {
				if (datalist.get(i).getBaseTestType().getTestTypeEnName()
						.equals("sperm")) {
					// For the three rows sperm, male_fsh and egg_quality, code 200 or 300 gives
					// text_2 in the row colour. Codes 210, 220, 230, 310, 320 or 330 give text_3
					// in the same colour. Any other code gives text_4 with the colour left
					// unchanged. For example, a sperm stage with code 220 shows text_3 in the
					// spream colour, and one with code 500 shows text_4.
					if (datalist.get(i).getServerCode() == 200
							|| datalist.get(i).getServerCode() == 300) {
						stageThreeItemStatus.setTextColor(getResources()
								.getColor(R.color.spream));
						stageThreeItemStatus
								.setText(R.string.history_finish_text_2);
					} else if (datalist.get(i).getServerCode() == 210
							|| datalist.get(i).getServerCode() == 220
							|| datalist.get(i).getServerCode() == 230
							|| datalist.get(i).getServerCode() == 310
							|| datalist.get(i).getServerCode() == 320
							|| datalist.get(i).getServerCode() == 330) {
						// The sperm and male_fsh rows both use the spream colour; only egg_quality
						// uses its own colour.
						stageThreeItemStatus.setTextColor(getResources()
								.getColor(R.color.spream));
						stageThreeItemStatus
								.setText(R.string.history_finish_text_3);
					} else {
						stageThreeItemStatus
								.setText(R.string.history_finish_text_4);
					}

				} else if (datalist.get(i).getBaseTestType()
						.getTestTypeEnName().equals("male_fsh")) {
					if (datalist.get(i).getServerCode() == 200
							|| datalist.get(i).getServerCode() == 300) {
						stageThreeItemStatus1.setTextColor(getResources()
								.getColor(R.color.spream));
						stageThreeItemStatus1
								.setText(R.string.history_finish_text_2);
					} else if (datalist.get(i).getServerCode() == 210
							|| datalist.get(i).getServerCode() == 220
							|| datalist.get(i).getServerCode() == 230
							|| datalist.get(i).getServerCode() == 310
							|| datalist.get(i).getServerCode() == 320
							|| datalist.get(i).getServerCode() == 330) {
						stageThreeItemStatus1.setTextColor(getResources()
								.getColor(R.color.spream));
						stageThreeItemStatus1
								.setText(R.string.history_finish_text_3);
					} else {
						stageThreeItemStatus1
								.setText(R.string.history_finish_text_4);
					}
				} else if (datalist.get(i).getBaseTestType()
						.getTestTypeEnName().equals("egg_quality")) {
					if (datalist.get(i).getServerCode() == 200
							|| datalist.get(i).getServerCode() == 300) {
						stageThreeItemStatus2.setTextColor(getResources()
								.getColor(R.color.egg_quality));
						stageThreeItemStatus2
								.setText(R.string.history_finish_text_2);
					} else if (datalist.get(i).getServerCode() == 210
							|| datalist.get(i).getServerCode() == 220
							|| datalist.get(i).getServerCode() == 230
							|| datalist.get(i).getServerCode() == 310
							|| datalist.get(i).getServerCode() == 320
							|| datalist.get(i).getServerCode() == 330) {
						stageThreeItemStatus2.setTextColor(getResources()
								.getColor(R.color.egg_quality));
						stageThreeItemStatus2
								.setText(R.string.history_finish_text_3);
					} else {
						stageThreeItemStatus2
								.setText(R.string.history_finish_text_4);
					}
				} else if (datalist.get(i).getBaseTestType()
						.getTestTypeEnName().equals("layegg")) {
					// For layegg, pregnant and embryo, both the 200/300 group and the 210 to 330
					// group show text_5 in the row colour. Any other code shows text_4, so these
					// rows only tell a known code apart from an unknown one.
					if (datalist.get(i).getServerCode() == 200
							|| datalist.get(i).getServerCode() == 300) {
						stageLayeggStatus.setTextColor(getResources().getColor(
								R.color.layegg));
						stageLayeggStatus
								.setText(R.string.history_finish_text_5);
					} else if (datalist.get(i).getServerCode() == 210
							|| datalist.get(i).getServerCode() == 220
							|| datalist.get(i).getServerCode() == 230
							|| datalist.get(i).getServerCode() == 310
							|| datalist.get(i).getServerCode() == 320
							|| datalist.get(i).getServerCode() == 330) {
						stageLayeggStatus.setTextColor(getResources().getColor(
								R.color.layegg));
						stageLayeggStatus
								.setText(R.string.history_finish_text_5);
					} else {
						stageLayeggStatus
								.setText(R.string.history_finish_text_4);
					}
				} else if (datalist.get(i).getBaseTestType()
						.getTestTypeEnName().equals("pregnant")) {
					if (datalist.get(i).getServerCode() == 200
							|| datalist.get(i).getServerCode() == 300) {
						stagePregnantStatus.setTextColor(getResources()
								.getColor(R.color.pregnant));
						stagePregnantStatus
								.setText(R.string.history_finish_text_5);
					} else if (datalist.get(i).getServerCode() == 210
							|| datalist.get(i).getServerCode() == 220
							|| datalist.get(i).getServerCode() == 230
							|| datalist.get(i).getServerCode() == 310
							|| datalist.get(i).getServerCode() == 320
							|| datalist.get(i).getServerCode() == 330) {
						stagePregnantStatus.setTextColor(getResources().getColor(
								R.color.pregnant));
						stagePregnantStatus
								.setText(R.string.history_finish_text_5);
					} else {
						stagePregnantStatus
								.setText(R.string.history_finish_text_4);
					}

				} else if (datalist.get(i).getBaseTestType()
						.getTestTypeEnName().equals("embryo")) {
					if (datalist.get(i).getServerCode() == 200
							|| datalist.get(i).getServerCode() == 300) {
						stageEmbryoStatus.setTextColor(getResources().getColor(
								R.color.embryo));
						stageEmbryoStatus
								.setText(R.string.history_finish_text_5);
					} else if (datalist.get(i).getServerCode() == 210
							|| datalist.get(i).getServerCode() == 220
							|| datalist.get(i).getServerCode() == 230
							|| datalist.get(i).getServerCode() == 310
							|| datalist.get(i).getServerCode() == 320
							|| datalist.get(i).getServerCode() == 330) {
						stageEmbryoStatus.setTextColor(getResources().getColor(
								R.color.embryo));
						stageEmbryoStatus
								.setText(R.string.history_finish_text_5);
					} else {
						stageEmbryoStatus
								.setText(R.string.history_finish_text_4);
					}
				}
			}
		}
	}

	/**
	 * Called from onResume, so the listeners are set again on each resume; setOnClickListener
	 * replaces the previous listener, so they do not pile up.
	 */
	private void buttonOnClick() {
		stageThreeItemLayout.setOnClickListener(buildStageThreeItemLayoutListener());
		stageThreeItemLayout1.setOnClickListener(buildStageThreeItemLayout1Listener());
		stageThreeItemLayout2.setOnClickListener(buildStageThreeItemLayout2Listener());
		stageLayeggLayout.setOnClickListener(buildStageLayeggLayoutListener());
		stagePregnantLayout.setOnClickListener(buildStagePregnantLayoutListener());
		stageEmbryoLayout.setOnClickListener(buildStageEmbryoLayoutListener());
		newPeriodButton.setOnClickListener(buildStartNewPersionButtonClick());
	}

	/**
	 * Opens TestResultActivity for sperm with only the period and test type; no stage is passed
	 * for this row.
	 */
	private View.OnClickListener buildStageThreeItemLayoutListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The test type comes from the application-wide map by English name; if the key is
				// missing, null is put in the bundle.
				BaseTestType testType = BaseApplication.getTestTypeMap().get(
						"sperm");
				Bundle bundle = new Bundle();
				bundle.putSerializable("testDataPeriod", period);
				bundle.putSerializable("testType", testType);
				gotoNextActivity(TestPeriodFinishActivity.class.getName(),
						TestResultActivity.class.getName(), bundle);
			}
		};
	}

	/**
	 * Same as the sperm row but for male_fsh, again without a stage.
	 */
	private View.OnClickListener buildStageThreeItemLayout1Listener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				BaseTestType testType = BaseApplication.getTestTypeMap().get(
						"male_fsh");
				Bundle bundle = new Bundle();
				bundle.putSerializable("testDataPeriod", period);
				bundle.putSerializable("testType", testType);
				gotoNextActivity(TestPeriodFinishActivity.class.getName(),
						TestResultActivity.class.getName(), bundle);
			}
		};
	}

	/**
	 * The egg_quality row also passes its stored stage, but without the isFromHistory flag that
	 * the last three rows add.
	 */
	private View.OnClickListener buildStageThreeItemLayout2Listener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				BaseTestType testType = BaseApplication.getTestTypeMap().get(
						"egg_quality");
				Bundle bundle = new Bundle();
				bundle.putSerializable("testDataPeriod", period);
				bundle.putSerializable("testType", testType);
				// The stage is taken from dataStageMap when the row is clicked, not when the
				// listener is built, so it reflects the map filled in initParam; a period with no
				// egg_quality stage passes null.
				bundle.putSerializable("testDataStage",
						(Serializable) dataStageMap.get("egg_quality"));
				gotoNextActivity(TestPeriodFinishActivity.class.getName(),
						TestResultActivity.class.getName(), bundle);
			}
		};
	}

	/**
	 * The layegg, pregnant and embryo rows pass the period, test type, stage and isFromHistory set
	 * to true, so the result screen gets the stored stage and the history flag.
	 */
	private View.OnClickListener buildStageLayeggLayoutListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				BaseTestType testType = BaseApplication.getTestTypeMap().get(
						"layegg");
				Bundle bundle = new Bundle();
				bundle.putSerializable("testDataPeriod", period);
				bundle.putSerializable("testType", testType);
				// The boolean is autoboxed to Boolean, which is Serializable, so putSerializable
				// accepts it.
				bundle.putSerializable("isFromHistory", true);
				bundle.putSerializable("testDataStage",
						(Serializable) dataStageMap.get("layegg"));
				gotoNextActivity(TestPeriodFinishActivity.class.getName(),
						TestResultActivity.class.getName(), bundle);
			}
		};
	}

	/**
	 * Same bundle as the layegg row, keyed on pregnant.
	 */
	private View.OnClickListener buildStagePregnantLayoutListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				BaseTestType testType = BaseApplication.getTestTypeMap().get(
						"pregnant");
				Bundle bundle = new Bundle();
				bundle.putSerializable("testDataPeriod", period);
				bundle.putSerializable("testType", testType);
				bundle.putSerializable("isFromHistory", true);
				bundle.putSerializable("testDataStage",
						(Serializable) dataStageMap.get("pregnant"));
				gotoNextActivity(TestPeriodFinishActivity.class.getName(),
						TestResultActivity.class.getName(), bundle);
			}
		};
	}

	/**
	 * Same bundle as the layegg row, keyed on embryo.
	 */
	private View.OnClickListener buildStageEmbryoLayoutListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				BaseTestType testType = BaseApplication.getTestTypeMap().get(
						"embryo");
				Bundle bundle = new Bundle();
				bundle.putSerializable("testDataPeriod", period);
				bundle.putSerializable("testType", testType);
				bundle.putSerializable("isFromHistory", true);
				bundle.putSerializable("testDataStage",
						(Serializable) dataStageMap.get("embryo"));
				gotoNextActivity(TestPeriodFinishActivity.class.getName(),
						TestResultActivity.class.getName(), bundle);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached here rather than in onCreate, which still runs before any click
		// because onResume always follows onCreate.
		buttonOnClick();
	}

	private View.OnClickListener buildCancleButtonClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TestPeriodFinishActivity.this.onBackPressed();
			}
		};
	}

	private View.OnClickListener abc() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TestPeriodFinishActivity.this.onBackPressed();
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private View.OnClickListener buildStartNewPersionButtonClick() {
		return null;
	}

	/**
	 * Static nested class, so it holds no implicit reference to the enclosing activity; the
	 * activity is reached only through the weak reference.
	 */
	private static class NewPeriodHandler extends ApiRest {
		/**
		 * A weak reference lets the activity be garbage collected while a request made through
		 * this handler is still pending.
		 */
		private WeakReference<TestPeriodFinishActivity> activityWeak;

		private NewPeriodHandler(TestPeriodFinishActivity activity) {
			super(activity);
			activityWeak = new WeakReference<TestPeriodFinishActivity>(activity);
		}

		private void showDialog(String message) {
			TestPeriodFinishActivity activity = null;
			if (null != activityWeak) {
				activity = activityWeak.get();
			}
			// Stops when the activity has been collected, so nothing is drawn on a destroyed
			// screen.
			if (null == activity) {
				return;
			}
		};
	}

}
