/*
 * Shows the card that lets the user start a test for the current cycle, coloured by test type.
 * onCreateView inflates the view and reads the type, plans and stage summary from the
 * "testingParam" argument. It then wires the button and the more icon and applies the type's
 * backgrounds. The button hands the type and plans to the host's countdown-testing navigation. The
 * more icon opens the result screen with the type and stage summary, naming TestHomeActivity as
 * the origin.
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
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;

import java.util.List;

public class HomeTestEnterFragment extends BaseFragment implements
		View.OnClickListener {
	private RelativeLayout testEnterLayout;
	private Button testEnterButton;
	private ImageView testEnterMore;
	private BaseActivity activity;

	private BaseTestType testType;
	// 本周期所有测试计划
	private List<TestPlanResult> resultPlanList;
	// 本周期测试总结果
	private TestDataStage testDataStage;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		View v = inflater
				.inflate(R.layout.fragment_home_test_enter, null);
		initView(v);
		initParam();
		setListener();
		// Runs after initParam and returns early when no test type was supplied, so a missing VO
		// leaves the layout's own backgrounds.
		changeCountinuingTestPageColor();
		return v;
	}

	private void initView(View v) {
		testEnterLayout = (RelativeLayout) v.findViewById(R.id.test_enter_layout);
		testEnterButton = (Button) v.findViewById(R.id.test_enter_button);
		testEnterMore = (ImageView) v.findViewById(R.id.test_enter_more);
	}

	private void initParam() {
		TestingParamVo paramVo = (TestingParamVo) getArguments().getSerializable(
				"testingParam");
		if (paramVo == null) {
			return;
		}
		testType = paramVo.getTestType();
		resultPlanList = paramVo.getResultPlans();
		testDataStage = paramVo.getStageData();
	}

	private void setListener() {
		testEnterButton.setOnClickListener(this);
		testEnterMore.setOnClickListener(this);
	}

	private void changeCountinuingTestPageColor() {
		// Without a type there is no name to compare, so the method stops before reading it.
		if (testType == null) {
			return;
		}
		String testTypeEnName = testType.getTestTypeEnName();
		// Exact match on four names; any other name keeps the default backgrounds.
		if (testTypeEnName.equals("egg_quality")) {
			testEnterLayout.setBackgroundResource(R.drawable.assistant_cd_bg);
			testEnterButton
					.setBackgroundResource(R.drawable.assistant_cd_buttonbg);
		} else if (testTypeEnName.equals("layegg")) {
			testEnterLayout.setBackgroundResource(R.drawable.assistant_two_bg);
			testEnterButton
					.setBackgroundResource(R.drawable.assistant_two_buttonbg);
		} else if (testTypeEnName.equals("pregnant")) {
			testEnterLayout.setBackgroundResource(R.drawable.assistant_three_bg);
			testEnterButton
					.setBackgroundResource(R.drawable.assistant_three_buttonbg);
		} else if (testTypeEnName.equals("embryo")) {
			testEnterLayout.setBackgroundResource(R.drawable.assistant_four_bg);
			testEnterButton
					.setBackgroundResource(R.drawable.assistant_four_buttonbg);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.test_enter_button:
			// Only the type and plans are forwarded; the countdown entry receives no result list
			// or stage summary.
			TestingParamVo paramVo = new TestingParamVo();
			paramVo.setTestType(testType);
			paramVo.setResultPlans(resultPlanList);
			activity.gotoCountDownTestingActivity(
					TestHomeActivity.class.getName(), paramVo);
			break;
		case R.id.test_enter_more:
			// Opens the result screen with the same two keys the other home cards use.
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
