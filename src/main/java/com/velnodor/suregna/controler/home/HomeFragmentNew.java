/*
 * Builds the home screen. It reads test plans and stage data through HomeService, fills two card
 * slots with introduction or start-test fragments, and shows a status panel driven by the record
 * from TestRecordManager. onResume calls refreshAll, which must run initData before
 * createFragmentList, because the card builders read dataStageMap, lastTestType and the stage
 * lists that initData fills. refreshAll also starts a 5-second poll: the handler calls
 * checkTestStatus, which swaps the panel when the normalised status changes and then schedules
 * itself again. The sync button runs MyTask; a failed sync with code 401 goes through reLogin and
 * LoginCallBack and reruns MyTask, and a finished sync checks the last device number with the
 * server and may start TCP or BLE clients in saveDevice.
 */
package com.velnodor.suregna.controler.home;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.selledor.service.utils.LogUtil;
import com.velnodor.factory.NotificationTestActivity;
import com.velnodor.suregna.Esp32.activity.HomeTestStatusEsp32Timer;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页fragment
 */
public class HomeFragmentNew extends BaseFragment implements View.OnClickListener {

	/**
	 * Log tag shared by Log and LogUtil calls here and in the inner classes.
	 */
	private static final String TAG = "HomeFragment";
	/**
	 * Host activity, cast once in onCreateView. Navigation, isHaveTestingPlan, exitAPP and every
	 * service constructor go through it, so every method below assumes onCreateView has already
	 * run.
	 */
	private BaseActivity activity;

	/**
	 * Click target that onClick routes by its id (home_new_period); wired in setListener.
	 */
	private ImageView newPeriod;
	private LinearLayout homeSync;

	/*页面绑定参数*/
	private TextView  userCode;
	/**
	 * Container for the status panel (R.id.fragment_test_manager); made VISIBLE when a result or
	 * timer fragment is placed in it and GONE otherwise.
	 */
	private FrameLayout viewTestStatus;	//测试状态视图

	/**
	 * Rebuilt by every initData. If two stages share a type, the later one in the list wins. A
	 * type that getTestTypeMap does not know looks up as null and usually yields no stage.
	 */
	private HashMap<BaseTestType, TestDataStage> dataStageMap;//检测阶段数据

	/**
	 * Stage plans for the "embryo" type; createFragmentList only uses the first element.
	 */
	private List<TestPlanStage> hcglowStage;

	/**
	 * Stage plans for the "layegg" type; createFragmentList only uses the first element.
	 */
	private List<TestPlanStage> lhStage;

	/**
	 * Filled by initData and handed to createFragmentList by both refresh methods and MyTask.
	 */
	private List<TestPlanResult> planResultList;//检测计划

	/**
	 * Type with the highest id among stages whose status is 2, or null if there is none. It is
	 * reset at the start of each initData and passed to every introduction card.
	 */
	private BaseTestType lastTestType = null;

	private List<TestDataStage> dataStageList;

	/**
	 * Recreated in every initData; the card builders call it and so depend on initData having run.
	 */
	private HomeService homeService;

	/*测试状态检查相关*/
	private int lastTestStatus = 10;
	/**
	 * Message id for the status poll. lastTestStatus, just above, holds the status the panel was
	 * last built for, normalised: 11 and 12 both become 12, and a missing or empty record becomes
	 * 10.
	 */
	private final int MSG_CHECK_TEST_STATUS = 0x44;

	/**
	 * Set in onPause and cleared in onResume; the handler reads it before it acts.
	 */
	private boolean isPause = false;

	// polls the test status while the fragment is visible
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives while paused is dropped without being rescheduled, so the
			// 5-second loop stops. onResume restarts it through refreshAll.
			if (isPause) {
				return;
			}
			super.handleMessage(msg);
			if (msg.what == MSG_CHECK_TEST_STATUS) {
				checkTestStatus();
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only finds views and wires clicks. Data and cards come later from onResume via
		// refreshAll, so the view fields exist before any refresh touches them.
		activity = (BaseActivity) getActivity();
		View layout = inflater.inflate(R.layout.fragment_home_new, null);
		initFindViewById(layout);
		setListener();
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before refreshAll so that the poll scheduled there is not dropped by the
		// handler.
		isPause = false;
		refreshAll();
	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * initData must come first, because createFragmentList and the builders read the fields it
	 * sets. The user code is written only when a user is logged in; otherwise the layout's text
	 * stays. The first status poll fires 5000 ms later.
	 */
	public void refreshAll() {
		initData();
		createFragmentList(planResultList, dataStageList);

		if (BaseApplication.getUser_2() != null) {
			userCode.setText(BaseApplication.getUserNo());
		}

		handler.sendEmptyMessageDelayed(MSG_CHECK_TEST_STATUS, 5000);
	}

	/**
	 * Rebuilds the cards only: it neither updates the user code nor schedules a poll.
	 */
	public void refreshWomen() {
		initData();
		createFragmentList(planResultList, dataStageList);
	}


	private void initFindViewById(View v) {
		newPeriod = v.findViewById(R.id.home_new_period);
		homeSync = v.findViewById(R.id.layout_home_sync);
		userCode = v.findViewById(R.id.device_code);
		viewTestStatus = v.findViewById(R.id.fragment_test_manager);
	}

	/**
	 * Example of the lastTestType pick. Stages with (type id 3, status 2), (type id 5, status 1)
	 * and (type id 4, status 2) in that order give lastTestType id 4: id 3 is taken first, and
	 * then id 4 beats it. Because maxTypeId starts at 0, a status-2 stage whose type id is 0 or
	 * lower is never picked.
	 */
	private void initData() {
		lastTestType = null;

		homeService = new HomeService(activity);
		planResultList = homeService.getResultPlanAll();
		// getTestTypeMap().get may return null for an unknown name; the null is passed straight to
		// getStagePlan.
		this.hcglowStage = homeService.getStagePlan(BaseApplication.getTestTypeMap().get("embryo"));
		this.lhStage = homeService.getStagePlan(BaseApplication.getTestTypeMap().get("layegg"));

		dataStageList = homeService.getStageDataAll();
		dataStageMap = new HashMap<>();
		int maxTypeId = 0;

		for (TestDataStage tmpStage : dataStageList) {
			dataStageMap.put(tmpStage.getBaseTestType(), tmpStage);
			if (tmpStage.getStatus() == 2 && tmpStage.getBaseTestType().getId() > maxTypeId) {
				lastTestType = tmpStage.getBaseTestType();
				maxTypeId = tmpStage.getBaseTestType().getId();
			}
		}
	}

	private void setListener() {
		newPeriod.setOnClickListener(this);
		homeSync.setOnClickListener(this);
	}

	/**
	 * Builds cards in the order layegg, pregnant, embryo, milk. It places the first in
	 * fragment_two and the third in fragment_three. For a logged-in user it also sets up the
	 * status panel, seeds lastTestStatus and may navigate to a result screen.
	 */
	private List<Fragment> createFragmentList(List<TestPlanResult> planResultList, List<TestDataStage> dataStageList) {

		// No user: introduction cards only. The status panel and lastTestStatus are left as they
		// were.
		if (BaseApplication.getUser_2() == null) {

			Fragment firstRowFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("layegg"));
			Fragment secondRowFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("pregnant"));
			Fragment thirdRowFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("embryo"));
			Fragment femaleFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap().get("milk"));
			List<Fragment> fragList = new ArrayList<>();
			fragList.add(firstRowFragment);
			fragList.add(secondRowFragment);
			fragList.add(thirdRowFragment);
			fragList.add(femaleFragment);

			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_two, firstRowFragment);
			ft.replace(R.id.fragment_three, thirdRowFragment);
			ft.commit();
			return fragList;

		} else {
			//排卵, lh plan
			Fragment firstRowFragment = null;
			// The layegg card is a start-test card built from the plans that queryResultPlan
			// returns for the first lh stage. With no stage it stays null and falls back to an
			// introduction card below.
			if (this.lhStage != null && this.lhStage.size() > 0) {
				firstRowFragment = this.createStartTestFragment(BaseApplication.getTestTypeMap().get(
						"layegg"), this.homeService.queryResultPlan(this.lhStage.get(0)));
			}
			//hcg plan and ui
			List<TestPlanStage> hStage = this.hcglowStage;
			Fragment thirdRowFragment = null;
			if (hStage != null && hStage.size() > 0) {
				thirdRowFragment = this.createStartTestFragment(BaseApplication.getTestTypeMap()
						.get("embryo"), this.homeService.queryResultPlan(this.hcglowStage.get(0)));
			}

			if (firstRowFragment == null) {
				firstRowFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap()
						.get("layegg"));
			}

			// Passing a null plan means the card's resultPlans list holds one null element,
			// because createHomeStartTestFragment always wraps its argument in a list.
			Fragment secondRowFragment = this.createHomeStartTestFragment(BaseApplication.getTestTypeMap()
							.get("pregnant"), (TestPlanResult) null);
			if (thirdRowFragment == null) {
				thirdRowFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap()
						.get("embryo"));
			}

			Fragment femaleFragment = null;
			if (BaseApplication.getBornDate() == null) {
				femaleFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap()
						.get("milk"));
			} else {
				if (BaseApplication.getBornDate() != null) {
					femaleFragment = this.createHomeIntroductionFramgent(BaseApplication.getTestTypeMap()
							.get("milk"));
				}
			}

			List<Fragment> fragList = new ArrayList<>();
			fragList.add(firstRowFragment);
			fragList.add(secondRowFragment);
			fragList.add(thirdRowFragment);
			fragList.add(femaleFragment);

			if (BaseApplication.getBornDate() != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_two, firstRowFragment);
				ft.replace(R.id.fragment_three, thirdRowFragment);
				ft.commit();
			} else {
				FragmentTransaction ft = this.getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_two, firstRowFragment);
				ft.replace(R.id.fragment_three, thirdRowFragment);
				ft.commit();
			}

			// Mirrors checkTestStatus but also seeds lastTestStatus, so the poll only reacts to
			// later changes. Example: a record at 11 sets lastTestStatus to 12 and shows the
			// timer; the next poll also normalises 11 to 12, finds no change and swaps nothing.
			TestRecord testRecord = TestRecordManager.getTestRecord();
			if (testRecord != null && testRecord.getRecordTestStatus() == 13) {
				lastTestStatus = 13;
				HomeTestStatusResult result = new HomeTestStatusResult();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_test_manager, result);
				ft.commit();
				viewTestStatus.setVisibility(View.VISIBLE);
			} else if (testRecord != null && (testRecord.getRecordTestStatus() == 12 ||
					testRecord.getRecordTestStatus() == 11)) {
				lastTestStatus = 12;
				// isEsp32 only decides which timer fragment class fills the panel.
				if(BaseApplication.isEsp32()) {
					HomeTestStatusEsp32Timer timerFragment = new HomeTestStatusEsp32Timer();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_test_manager, timerFragment);
					ft.commit();
				}else{
					HomeTestStatusTimer timerFragment = new HomeTestStatusTimer();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_test_manager, timerFragment);
					ft.commit();
				}
				viewTestStatus.setVisibility(View.VISIBLE);
			} else {
				// Any other status hides the panel. For 15 and 14 the record is cleared, so the
				// next poll reads 10 and the dialog or navigation does not repeat.
				lastTestStatus = 10;
				viewTestStatus.setVisibility(View.GONE);
				if (testRecord != null && testRecord.getRecordTestStatus() == 15) {
					TestRecordManager.clearTestRecord();
					showTestErrorDialog();

				} else if (testRecord != null && testRecord.getRecordTestStatus() == 14) {
					TestRecordManager.clearTestRecord();
					TestFinishVo testFinishVo = TestRecordManager.getTestResult();
					if (testFinishVo != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("testFinishVo", testFinishVo);
						// An embryo result goes to BaseCurrentTestResultActivity when isHcgNewUi
						// is set, and a layegg result always does. Every other type opens
						// TestFinishResultActivity from TestHomeActivity.
						if (("embryo".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName()) && BaseApplication.getUserInfo().isHcgNewUi()) ||
								"layegg".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName())) {
							activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), bundle);
						} else {
							activity.gotoNextActivity(TestHomeActivity.class.getName(), TestFinishResultActivity.class.getName(), bundle);
						}
					} else {
						// With no stored result, the current-result screen still opens, with an
						// empty bundle.
						activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), new Bundle());
					}
				}
			}

			return fragList;
		}
	}

	/**
	 * Normalises the record's status: 13 stays 13, 11 and 12 become 12, a missing or empty record
	 * becomes 10, and anything else passes through unchanged. The panel is touched only when this
	 * differs from lastTestStatus.
	 */
	private void checkTestStatus() {
		TestRecord testRecord = TestRecordManager.getTestRecord();
		int currentStatus;
		if (testRecord != null && !testRecord.isEmpty()) {
			if (testRecord.getRecordTestStatus() == 13) {
				currentStatus = 13;
			} else if (testRecord.getRecordTestStatus() == 12 ||
					testRecord.getRecordTestStatus() == 11) {
				currentStatus = 12;
			} else {
				currentStatus = testRecord.getRecordTestStatus();
			}
		} else {
			currentStatus = 10;
		}
		if (currentStatus != lastTestStatus) {
			// Updated before branching, so the 15 and 14 checks below read the new status. After
			// handling 14, the record is cleared; the next poll reads 10, which differs from 14,
			// so it only hides the panel again.
			lastTestStatus = currentStatus;
			if (currentStatus == 13) {
				HomeTestStatusResult result = new HomeTestStatusResult();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_test_manager, result);
				ft.commit();
				viewTestStatus.setVisibility(View.VISIBLE);
			} else if (currentStatus == 12) {
				if(BaseApplication.isEsp32()) {
					HomeTestStatusEsp32Timer timerFragment = new HomeTestStatusEsp32Timer();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_test_manager, timerFragment);
					ft.commit();
				}else{
					HomeTestStatusTimer timerFragment = new HomeTestStatusTimer();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_test_manager, timerFragment);
					ft.commit();
				}
				viewTestStatus.setVisibility(View.VISIBLE);
			} else {
				viewTestStatus.setVisibility(View.GONE);
				if (lastTestStatus == 15) {
					TestRecordManager.clearTestRecord();
					showTestErrorDialog();
				} else if (lastTestStatus == 14) {
					TestRecordManager.clearTestRecord();
					TestFinishVo testFinishVo = TestRecordManager.getTestResult();
					if (testFinishVo != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("testFinishVo", testFinishVo);
						if (("embryo".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName()) && BaseApplication.getUserInfo().isHcgNewUi()) ||
								"layegg".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName())) {
							activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), bundle);
						} else {
							activity.gotoNextActivity(TestHomeActivity.class.getName(), TestFinishResultActivity.class.getName(), bundle);
						}
					} else {
						activity.gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), new Bundle());
					}
				}
			}
		}
		// Reschedules on every call, whether or not anything changed. The loop ends only when the
		// handler drops a message during a pause.
		handler.sendEmptyMessageDelayed(MSG_CHECK_TEST_STATUS, 5000);
	}

	private void showTestErrorDialog() {
		// Single-button dialog; OK only dismisses it.
		ToolUtil.buildAlertDialog(getActivity(), getString(R.string.dialog_title_hint), getString(R.string
						.home_man_retest_text),
				getString(R.string.dialog_ok),
				(dialog, which) -> {
					dialog.dismiss();
				}).show();
	}

	/**
	 * Status 0 gives a start card. Status 1 first resets the plan to 0 and saves it, then gives a
	 * start card. Status 3 gives a retest card. Any other value, 2 included, returns null, which
	 * the caller must handle.
	 */
	private Fragment createFragmentByPlanStatus(int planStatus, BaseTestType testType, TestPlanResult testPlanResult) {
		if (planStatus == 0) {
			return this.createHomeStartTestFragment(testType, testPlanResult);
		} else {
			if (planStatus == 1) {
				testPlanResult.setStatus(0);
				this.homeService.updateTestPlan(testPlanResult);
				return this.createHomeStartTestFragment(testType, testPlanResult);
			} else {
				if (planStatus == 3) {
					return this.createHomeReTestFragment(testType, testPlanResult);
				} else {
					return null;
				}
			}
		}
	}

	private Fragment createFragmentByStageDataStatus(int stageDataStatus, BaseTestType testType) {
		// Only stage status 2 yields a card; every other status gives null.
		return stageDataStatus == 2 ? this.createHomeStageFinishFragment(testType) : null;
	}

	/**
	 * A null type returns a bare Fragment with no arguments, so its slot stays blank.
	 * prevDataStage follows a fixed chain: layegg takes the egg_quality stage, pregnant takes the
	 * layegg stage and embryo takes the pregnant stage. Any other name, such as milk, gets null.
	 */
	private Fragment createHomeIntroductionFramgent(BaseTestType testType) {
		HomeIntroductionFramgent framgent = new HomeIntroductionFramgent();
		Bundle bundle = new Bundle();
		TestingParamVo param = new TestingParamVo();
		param.setTestType(testType);
		TestDataStage prevDataStage = null;
		if (testType == null) {
			return new Fragment();
		} else {
			if (testType.getTestTypeEnName().equals("layegg")) {
				prevDataStage = this.dataStageMap.get(BaseApplication.getTestTypeMap().get("egg_quality"));
			} else {
				if (testType.getTestTypeEnName().equals("pregnant")) {
					prevDataStage = this.dataStageMap.get(BaseApplication.getTestTypeMap().get("layegg"));
				} else {
					if (testType.getTestTypeEnName().equals("embryo")) {
						prevDataStage = this.dataStageMap.get(BaseApplication.getTestTypeMap()
								.get("pregnant"));
					}

				}
			}

			bundle.putSerializable("testingParam", param);
			bundle.putSerializable("prevDataStage", prevDataStage);
			bundle.putSerializable("lastTestType", this.lastTestType);
			framgent.setArguments(bundle);
			return framgent;
		}
	}

	/**
	 * Wraps the single plan (possibly null) in a one-element list. Stage data and result data come
	 * from dataStageMap for this type; when no stage exists, getResultDataList receives null.
	 */
	private Fragment createHomeStartTestFragment(BaseTestType testType, TestPlanResult testPlanResult) {
		if (testType == null) {
			return new Fragment();
		} else {
			HomeStartTestFragment framgent = new HomeStartTestFragment();
			Bundle bundle = new Bundle();
			TestingParamVo param = new TestingParamVo();
			param.setTestType(testType);
			List<TestPlanResult> testPlanResults = new ArrayList<>();
			testPlanResults.add(testPlanResult);
			param.setResultPlans(testPlanResults);
			param.setResultDatas(this.homeService.getResultDataList(this.dataStageMap.get(testType)));
			param.setStageData(this.dataStageMap.get(testType));
			bundle.putSerializable("testingParam", param);
			framgent.setArguments(bundle);
			return framgent;
		}
	}

	/**
	 * Same as createHomeStartTestFragment, but the caller's plan list is used as is instead of a
	 * one-element wrapper.
	 */
	private Fragment createStartTestFragment(BaseTestType testType, List<TestPlanResult> testPlanResults) {
		if (testType == null) {
			return new Fragment();
		} else {
			HomeStartTestFragment framgent = new HomeStartTestFragment();
			Bundle bundle = new Bundle();
			TestingParamVo param = new TestingParamVo();
			param.setTestType(testType);
			param.setResultPlans(testPlanResults);
			param.setResultDatas(this.homeService.getResultDataList(this.dataStageMap.get(testType)));
			param.setStageData(this.dataStageMap.get(testType));
			bundle.putSerializable("testingParam", param);
			framgent.setArguments(bundle);
			return framgent;
		}
	}

	private Fragment createHomeTestingFragment(BaseTestType testType, TestPlanResult testPlanResult) {
		// Unlike the other builders, this one does not check testType for null, and it passes no
		// stage or result data.
		HomeTestingFragment framgent = new HomeTestingFragment();
		Bundle bundle = new Bundle();
		TestingParamVo param = new TestingParamVo();
		param.setTestType(testType);
		List<TestPlanResult> testPlanResults = new ArrayList<>();
		testPlanResults.add(testPlanResult);
		param.setResultPlans(testPlanResults);
		bundle.putSerializable("testingParam", param);
		framgent.setArguments(bundle);
		return framgent;
	}

	private Fragment createHomeTestEnterFragment(BaseTestType testType, TestPlanResult testPlanResult) {
		// No null check on testType. It passes stage data but no result data.
		HomeTestEnterFragment framgent = new HomeTestEnterFragment();
		Bundle bundle = new Bundle();
		TestingParamVo param = new TestingParamVo();
		param.setTestType(testType);
		List<TestPlanResult> testPlanResults = new ArrayList<>();
		testPlanResults.add(testPlanResult);
		param.setResultPlans(testPlanResults);
		param.setStageData(this.dataStageMap.get(testType));
		bundle.putSerializable("testingParam", param);
		framgent.setArguments(bundle);
		return framgent;
	}

	private Fragment createHomeStageFinishFragment(BaseTestType testType) {
		if (testType == null) {
			return new Fragment();
		} else {
			// Carries only the type and its stage data, with no plans.
			HomeStageFinishFragment framgent = new HomeStageFinishFragment();
			Bundle bundle = new Bundle();
			TestingParamVo param = new TestingParamVo();
			param.setTestType(testType);
			param.setStageData(this.dataStageMap.get(testType));
			bundle.putSerializable("testingParam", param);
			framgent.setArguments(bundle);
			return framgent;
		}
	}

	private Fragment createHomeReTestFragment(BaseTestType testType, TestPlanResult testPlanResult) {
		if (testType == null) {
			return new Fragment();
		} else {
			// Builds a retest card with the same arguments as a start card: a one-element plan
			// list, result data and stage data.
			HomeReTestFragment framgent = new HomeReTestFragment();
			Bundle bundle = new Bundle();
			TestingParamVo param = new TestingParamVo();
			param.setTestType(testType);
			List<TestPlanResult> testPlanResults = new ArrayList<>();
			testPlanResults.add(testPlanResult);
			param.setResultPlans(testPlanResults);
			param.setResultDatas(this.homeService.getResultDataList(this.dataStageMap.get(testType)));
			param.setStageData(this.dataStageMap.get(testType));
			bundle.putSerializable("testingParam", param);
			framgent.setArguments(bundle);
			return framgent;
		}
	}

	public boolean isStartPeriod() {
		// Returns true unconditionally.
		return true;
	}

	@Override
	public void onClick(View paramView) {
		// With no logged-in user, any click opens the login screen instead of acting.
		if (BaseApplication.getUser_2() == null) {
			activity.gotoNextActivity(TestHomeActivity.class.getName(), LoginActivity.class.getName());
		} else {
			switch (paramView.getId()) {
				case R.id.home_new_period:
					activity.gotoNextActivity(TestHomeActivity.class.getName(), NotificationTestActivity.class.getName());
					break;
				case R.id.layout_home_sync:
					// no sync while a countdown test is running
					if(ToolUtil.isServiceRunning(activity,"com.velnodor.suregna.service.CountDownTestingService")) {
						Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
						return;
					}
					// Both branches show the same OK/cancel flow and differ only in title and
					// message. OK opens a progress dialog and starts MyTask, which becomes
					// responsible for dismissing it.
					if (this.activity.isHaveTestingPlan()) {
						ToolUtil.buildAlertDialog(this.activity, getString(R.string.dialog_title_warning),
								getString(R.string.dialog_has_testing_task),
								getString(R.string.dialog_ok), (dialog, which) -> {
									dialog.dismiss();
									ProgressDialog progressDialog = ToolUtil.buildProgressDialog(this.activity, null,
											getString(R.string.dialog_text_sync_ing));
									progressDialog.show();
									new MyTask(progressDialog).execute(new String[0]);
								}, getString(R.string.dialog_cancel), (dialog, which) -> {
									dialog.dismiss();
								}).show();
					} else {
						ToolUtil.buildAlertDialog(this.activity, getString(R.string.dialog_title_hint),
								getString(R.string.dialog_text_no_need), getString(R.string.dialog_ok),
								(dialog, which) -> {
									dialog.dismiss();
									ProgressDialog progressDialog = ToolUtil.buildProgressDialog(this.activity, null,
											getString(R.string.dialog_text_sync_ing));
									progressDialog.show();
									new MyTask(progressDialog).execute(new String[0]);
								}
								, getString(R.string.dialog_cancel), (dialog, which) -> {
									dialog.dismiss();
								}).show();
					}

					break;

				default:
					break;
			}

		}
	}

	/**
	 * doInBackground runs the sync on a worker thread with the current user's token and keeps the
	 * service's last code for onPostExecute on the main thread. The boolean result travels as
	 * "true" or "false".
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog;
		private Integer lastCode;

		public MyTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		protected String doInBackground(String... url) {
			SynchronizeService service = new SynchronizeService(activity);
			boolean result = service.executeSyncAll(BaseApplication.getUser_2().getToken());
			lastCode = service.getLastCode();
			return Boolean.toString(result);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.e(TAG, "onPostExecute: " + result);
			if (result.equals("false")) {
				// On 401 the progress dialog stays open and is handed to reLogin; LoginCallBack
				// reruns MyTask with the same dialog, and that run dismisses it. Any other failure
				// calls exitAPP.
				if (lastCode != null && lastCode.intValue() == 401) {
					reLogin(progressDialog);
					return;
				}
				activity.exitAPP();
			}
			initData();
			// Once the state is saved or the fragment is gone, the cards are left to onResume,
			// which rebuilds them.
			if (isAdded() && !isStateSaved()) {
				createFragmentList(planResultList, dataStageList);
			}
			progressDialog.dismiss();

			// The server device check runs after each sync that reaches this point.
			String lastNo = DeviceRecordManager.getLastDeviceNo(activity);
			deviceVerifyByHttp(lastNo);
		}
	}

	/**
	 * Carries the progress dialog from the failed sync into the retried MyTask.
	 */
	private class LoginCallBack extends ApiRestCallBack<Map<String, String>> {
		private ProgressDialog progressDialog;

		protected LoginCallBack(ProgressDialog progressDialog) {
			super(activity);
			this.progressDialog = progressDialog;
		}

		@Override
		public void onSucceed(BaseResBean<Map<String, String>> result) {
			// Stores the new token on the in-memory user and persists it. A nonzero row result
			// retries the sync; zero sends the user to login and finishes the activity.
			Map<String, String> resultObj = result.getResultObj();
			String token = resultObj.get("token");
			BaseApplication.getUser_2().setToken(token);
			int res = new UserService(activity).modifyUser(BaseApplication.getUser_2());
			if (res != 0) {
				new MyTask(progressDialog).execute(new String[0]);
			} else {
				LogUtil.i(TAG, "修改数据库失败！！");
				activity.gotoNextActivity(activity.getClass().getName(), LoginActivity.class.getName());
				activity.finish();
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> result) {
			// A failed re-login also ends at the login screen and finishes the host activity.
			LogUtil.i(TAG, "token验证失败,重新登录失败！！");
			activity.gotoNextActivity(activity.getClass().getName(), LoginActivity.class.getName());
			activity.finish();
		}
	}


	private void reLogin(ProgressDialog progressDialog) {
		LoginReqBean loginReqBean = new LoginReqBean();
		// A null user leaves the request without username or password, and it is still sent.
		User user = BaseApplication.getUser_2();
		if (user != null) {
			loginReqBean.setUsername(user.getUsername());
			loginReqBean.setPassword(user.getPassword());
		}
		LoginCallBack loginCallBack = new LoginCallBack(progressDialog);
		// The dialog is given to the callback both through its constructor and through this
		// setter.
		loginCallBack.setProgressDialog(progressDialog);

		ApiRest apiRest = new ApiRest(activity);
		apiRest.login(loginReqBean, loginCallBack);
	}

	private void deviceVerifyByHttp(String deviceNoFromBD) {
		// Skips the call when there is no stored device number or no logged-in user, since the
		// request header needs both the token and the number.
		if (deviceNoFromBD == null || deviceNoFromBD.isEmpty() || BaseApplication.getUser_2() == null) {
			return;
		}

		HttpClient4Server.getDeviceStatus(PhoneUtils.getHeader(activity.getApplicationContext(),
				null, BaseApplication.getUser_2().getToken(), deviceNoFromBD), deviceNoFromBD, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus success： " + result);
				// The reply is parsed with fastjson. Only wifi or BT connection types are stored
				// and applied; errors, cancels and other types change nothing.
				DeviceFromServer device = JSON.parseObject(result, DeviceFromServer.class);
				if (device != null) {
					int deviceConnType = device.getDeviceConnType();
					if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI || deviceConnType == UserInfo.DEVICE_CONN_TYPE_BT) {
						DeviceRecordManager.setDeviceFromServer(activity.getApplicationContext(), device);
						saveDevice(deviceConnType, device.getDeviceNo(), device.getDeviceSubConnType());
					}
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {

			}
		});
	}



	/**
	 * Writes both connection types into the stored UserInfo if one exists, and always records the
	 * device number. Example: wifi with sub type 1 starts both the TCP and the BLE clients, plain
	 * wifi starts TCP only, BT starts neither, and ESP32 starts BLE only.
	 */
	private void saveDevice(int deviceConnType, String deviceNo, int deviceSubConnType) {
		UserInfoService userInfoService = new UserInfoService(activity.getApplicationContext());
		UserInfo userInfo = userInfoService.queryUserInfo();
		if (userInfo != null) {
			userInfo.setDeviceConnType(deviceConnType);
			userInfo.setDeviceSubConnType(deviceSubConnType);
			userInfoService.modifyUserInfo(userInfo);
		}
		DeviceRecordManager.setLastDeviceNo(activity.getApplicationContext(), deviceNo);
		if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
			TcpClientImpl.getInstance(activity.getApplicationContext()).start(deviceNo);
		}
		if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceSubConnType == 1) {
			BleClientImpl.getInstance(activity.getApplicationContext()).start(deviceNo);
		} else if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_ESP32) {
			BleClientImpl.getInstance(activity.getApplicationContext()).start(deviceNo);
		}
	}
}
