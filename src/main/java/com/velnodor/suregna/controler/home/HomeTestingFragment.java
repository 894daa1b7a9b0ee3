/*
 * Shows the progress of a running test on the home screen, coloured and labelled by test type.
 * onCreateView reads the type and plans from the "testingParam" argument and seeds the progress
 * number with TestingServiceFactory.computePastTime. Between onStart and onStop an inner
 * TestingBroadcast receiver, registered through TestingServiceFactory, updates that number on
 * progress events. When the test finishes, the receiver sets the number to 100, builds a
 * TestFinishVo and asks the host activity to open the finish screen. Tapping the progress area
 * reopens the countdown testing screen with the type and plans.
 */
package com.velnodor.suregna.controler.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.broadcast.TestingBroadcast;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.service.TestingServiceFactory;

import java.util.List;

public class HomeTestingFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "HomeTestingFragment";

	private RelativeLayout testingLayout;
	private TextView testingType;

	private RelativeLayout progessLayout;
	private TextView progessNum;

	private BaseActivity activity;
	/**
	 * Non-null only while registered; the null checks in register and unregister allow one
	 * registration per onStart/onStop pair.
	 */
	private MyTestingBroadcast myTestingBroadcast;

	private BaseTestType testType;
	// 本周期所有测试计划
	private List<TestPlanResult> resultPlanList;

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container,
			Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		View v = inflater.inflate(R.layout.fragment_home_testing, null);
		initView(v);
		initParam();
		setListener();
		initPageColor();
		// Initial value shown before any broadcast arrives, computed from the type and this
		// cycle's plans.
		int pastTime = TestingServiceFactory.computePastTime(testType,
				resultPlanList);
		progessNum.setText("" + pastTime);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so broadcasts update the views only while
		// the fragment is started.
		registerBroadcast();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterBroadcast();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initView(View v) {
		testingLayout = (RelativeLayout) v.findViewById(R.id.testing_layout);
		testingType = (TextView) v.findViewById(R.id.testing_type);
		progessLayout = (RelativeLayout) v
				.findViewById(R.id.testing_progress_layout);
		progessNum = (TextView) v.findViewById(R.id.testing_progress_num);
	}

	private void initParam() {
		TestingParamVo paramVo = (TestingParamVo) getArguments().getSerializable(
				"testingParam");
		if (paramVo == null) {
			return;
		}
		testType = paramVo.getTestType();
		resultPlanList = paramVo.getResultPlans();
	}

	private void setListener() {
		progessLayout.setOnClickListener(this);
	}

	private void initPageColor() {
		String testTypeEnName = testType.getTestTypeEnName();
		if (testTypeEnName.equals("egg_quality")) {
			testingLayout.setBackgroundResource(R.drawable.assistant_cd_bg);
			// Each of the four known types sets a background and a label; any other name, "sperm"
			// included, keeps the layout defaults.
			testingType.setText(getResources().getString(R.string.Oocytes));
		} else if (testTypeEnName.equals("layegg")) {
			testingLayout.setBackgroundResource(R.drawable.assistant_two_bg);
			testingType.setText(getResources().getString(
					R.string.OvulationPrediction));
		} else if (testTypeEnName.equals("pregnant")) {
			testingLayout.setBackgroundResource(R.drawable.assistant_three_bg);
			testingType.setText(getResources().getString(R.string.Pregnancy));

		} else if (testTypeEnName.equals("embryo")) {
			testingLayout.setBackgroundResource(R.drawable.assistant_four_bg);
			testingType.setText(getResources().getString(R.string.Embryo));
		}
	}

	private void registerBroadcast() {
		// Skips registration when a receiver already exists, so a repeated call never registers
		// twice.
		if (myTestingBroadcast == null) {
			myTestingBroadcast = new MyTestingBroadcast();
			TestingServiceFactory.registerTestingReceiver(activity,
					myTestingBroadcast);
		}
	}

	private void unregisterBroadcast() {
		if (myTestingBroadcast != null) {
			TestingServiceFactory.unregisterTestingReceiver(activity,
					myTestingBroadcast);
			// Cleared so the next onStart creates and registers a new receiver.
			myTestingBroadcast = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.testing_progress_layout:
			TestingParamVo paramVo = new TestingParamVo();
			// Same type and plans as the arguments, so the countdown screen resumes this cycle's
			// test.
			paramVo.setTestType(testType);
			paramVo.setResultPlans(resultPlanList);
			activity.gotoCountDownTestingActivity(
					TestHomeActivity.class.getName(), paramVo);
			break;
		default:
			break;
		}
	}

	/**
	 * 进度跟新广播
	 */
	private class MyTestingBroadcast extends TestingBroadcast {
		@Override
		public void showProgress(float progress) {
			// The cast truncates, so a progress of 42.9 is displayed as "42".
			progessNum.setText("" + (int) progress);
		}

		@Override
		public void getPhotoSuccess(float progress) {
			// Photo events move the number for every type except "sperm".
			if (!"sperm".equals(testType.getTestTypeEnName())){
				progessNum.setText("" + (int) progress);
			}
		}

		@Override
		public void deviceState(int state) {
		}

		@Override
		public void serverState(int state) {

		}

		@Override
		public void testFinish(int result, TestResultProcessBean proBean) {
			// Superclass handling runs first, then the number is forced to 100 before leaving the
			// page.
			super.testFinish(result, proBean);
			progessNum.setText("100");
			CurrentPeriodTestDataService service = new CurrentPeriodTestDataService(
					activity);
			TestFinishVo finishVo = null;
			// With no process bean the finish VO is built with a null result list; the result code
			// is passed either way.
			if (proBean != null) {
				finishVo = service.buildTestFinishVo(testType,
						proBean.getTestDataResultList(), result);
			} else {
				finishVo = service.buildTestFinishVo(testType, null, result);
			}
			// Control passes to the finish screen, with TestHomeActivity named as the origin.
			activity.gotoTestFinishActivity(TestHomeActivity.class.getName(),
					finishVo);

		}

		@Override
		public void onOpenWarning(String msg, boolean preIllegal) {
			super.onOpenWarning(msg, preIllegal);
			if(activity instanceof TestHomeActivity){
				TestHomeActivity homeActivity = (TestHomeActivity) activity;
			}
		}

		@Override
		public void onCloseWarning() {
			super.onCloseWarning();
			if(activity instanceof TestHomeActivity){
				TestHomeActivity homeActivity = (TestHomeActivity) activity;
			}
		}

	}
}
