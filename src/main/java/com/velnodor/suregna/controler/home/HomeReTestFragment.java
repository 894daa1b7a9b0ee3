/*
 * Shows a home-screen card that offers to repeat a test for the current cycle, coloured by test
 * type. onCreateView inflates the layout and loads the TestingParamVo stored under the
 * "testingParam" argument into fields. It then attaches both clickable views to this fragment and
 * applies the backgrounds for the type. A button click packs the type, plans and results into a
 * fresh VO for the host's start-test navigation. A click on the more icon sends the type and stage
 * summary in a Bundle to the result screen, with TestHomeActivity named as the origin.
 */
package com.velnodor.suregna.controler.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.history.TestResultActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;

import java.util.List;

public class HomeReTestFragment extends BaseFragment implements View.OnClickListener {

	private RelativeLayout reTestLayout;
	private Button reTestButton;
	private ImageView reTestMore;
	/**
	 * Host activity cached in onCreateView; both click actions navigate through its helper
	 * methods.
	 */
	private BaseActivity activity;

	/**
	 * Test type from the arguments; its English name picks the colour scheme, and both click
	 * actions forward it.
	 */
	private BaseTestType testType;
	// 本周期所有测试计划
	private List<TestPlanResult> resultPlanList;
	// 本周所有测试结果集合
	private List<TestDataResult> resultDataList;
	// 本周期测试总结果
	private TestDataStage testDataStage;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires a host that extends BaseActivity; any other host throws
		// ClassCastException here.
		activity = (BaseActivity) getActivity();
		View v = inflater
				.inflate(R.layout.fragment_home_retest, null);
		// Order matters: views must exist before listeners and backgrounds are set, and initParam
		// must fill testType before the colour step reads it.
		initView(v);
		initParam();
		setListener();
		changeCountinuingTestPageColor();
		return v;
	}

	private void initView(View v) {
		reTestLayout = (RelativeLayout) v.findViewById(R.id.retest_layout);
		reTestButton = (Button) v.findViewById(R.id.retest_button);
		reTestMore = (ImageView) v.findViewById(R.id.retest_more);
	}

	private void initParam() {
		// Reads back the VO the creator stored under "testingParam"; when it is missing, every
		// data field stays null.
		TestingParamVo paramVo = (TestingParamVo) getArguments().getSerializable(
				"testingParam");
		if (paramVo == null) {
			return;
		}
		testType = paramVo.getTestType();
		resultPlanList = paramVo.getResultPlans();
		resultDataList = paramVo.getResultDatas();
		testDataStage = paramVo.getStageData();
	}

	private void setListener() {
		reTestButton.setOnClickListener(this);
		reTestMore.setOnClickListener(this);
	}

	private void changeCountinuingTestPageColor() {
		String testTypeEnName = testType.getTestTypeEnName();
		// Exact, case-sensitive match on four names; any other name leaves the backgrounds defined
		// in the layout.
		if (testTypeEnName.equals("egg_quality")) {
			reTestLayout.setBackgroundResource(R.drawable.assistant_cd_bg);
			reTestButton
					.setBackgroundResource(R.drawable.assistant_cd_buttonbg);
		} else if (testTypeEnName.equals("layegg")) {
			reTestLayout.setBackgroundResource(R.drawable.assistant_two_bg);
			reTestButton
					.setBackgroundResource(R.drawable.assistant_two_buttonbg);
		} else if (testTypeEnName.equals("pregnant")) {
			reTestLayout.setBackgroundResource(R.drawable.assistant_three_bg);
			reTestButton
					.setBackgroundResource(R.drawable.assistant_three_buttonbg);
		} else if (testTypeEnName.equals("embryo")) {
			reTestLayout.setBackgroundResource(R.drawable.assistant_four_bg);
			reTestButton
					.setBackgroundResource(R.drawable.assistant_four_buttonbg);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.retest_button:
			// A new VO is built rather than reusing the arguments one, so the stage summary is
			// dropped and only type, plans and results reach the test start.
			TestingParamVo paramVo = new TestingParamVo();
			paramVo.setTestType(testType);
			paramVo.setResultPlans(resultPlanList);
			paramVo.setResultDatas(resultDataList);
			activity.gotoStartTestActivity(TestHomeActivity.class.getName(),
					paramVo);
			break;
		case R.id.retest_more:
			// The same two keys, "testType" and "testDataStage", carry the data to
			// TestResultActivity from every result link in these home fragments.
			Bundle bundle = new Bundle();
			bundle.putSerializable("testType", testType);
			bundle.putSerializable("testDataStage", testDataStage);
			activity.gotoNextActivity(TestHomeActivity.class.getName(),
					TestResultActivity.class.getName(), bundle);
			break;
		default:
			break;
		}
	}

}
