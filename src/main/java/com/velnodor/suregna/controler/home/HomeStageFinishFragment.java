/*
 * Shows the card for a finished test stage: a coloured banner, the stage name, for some types the
 * stage's overall suggestion, and a button that opens the result screen. onCreateView inflates the
 * view and reads the type and stage summary from the "testingParam" argument. It then attaches the
 * click listener and fills colours and text according to the type. The click packs the type and
 * stage summary into a Bundle and asks the host activity to open TestResultActivity, with
 * TestHomeActivity as the origin.
 */
package com.velnodor.suregna.controler.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.history.TestResultActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.entity.vo.TestingParamVo;

public class HomeStageFinishFragment extends BaseFragment implements
		View.OnClickListener {
	private RelativeLayout stageFinishLayout;
	private TextView stageFinishName;
	private TextView stageDetail;
	private Button stageFinishButton;
	private BaseActivity activity;

	private BaseTestType testType;
	/**
	 * Stage summary; its overall suggestion is displayed only for "layegg" and "embryo", and the
	 * button click forwards it.
	 */
	private TestDataStage testDataStage;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		View v = inflater
				.inflate(R.layout.fragment_home_stage_finish, null);
		initView(v);
		// Must run before initPageColor, which reads both testType and testDataStage.
		initParam();
		setListener();
		initPageColor();
		return v;
	}

	private void initView(View v) {
		stageFinishLayout = (RelativeLayout) v
				.findViewById(R.id.stage_finish_layout);
		stageFinishName = (TextView) v.findViewById(R.id.stage_finish_name);
		stageDetail = (TextView) v.findViewById(R.id.stage_finish_detail);
		stageFinishButton = (Button) v.findViewById(R.id.stage_finish_button);
	}

	private void initParam() {
		TestingParamVo paramVo = (TestingParamVo) getArguments().getSerializable(
				"testingParam");
		if(paramVo == null){
			return;
		}
		testType = paramVo.getTestType();
		testDataStage = paramVo.getStageData();
	}

	private void setListener() {
		stageFinishButton.setOnClickListener(this);
	}

	private void initPageColor() {
		String testTypeEnName = testType.getTestTypeEnName();
		// The name comes from string resources for "egg_quality" and "layegg" and from the type's
		// own name for "pregnant" and "embryo"; an unmatched name changes neither colour nor text.
		if (testTypeEnName.equals("egg_quality")) {
			stageFinishLayout.setBackgroundResource(R.drawable.assistant_cd_bg);
			stageFinishButton
					.setBackgroundResource(R.drawable.assistant_cd_buttonbg);
			stageFinishName.setText(R.string.Oocytes);
		} else if (testTypeEnName.equals("layegg")) {
			stageFinishLayout
					.setBackgroundResource(R.drawable.assistant_two_bg);
			stageFinishButton
					.setBackgroundResource(R.drawable.assistant_two_buttonbg);
			stageFinishName.setText(R.string.OvulationPrediction);
			// Eight leading spaces indent the text, so a suggestion "Rest" is displayed as eight
			// blanks followed by "Rest".
			stageDetail.setText("        " + testDataStage.getOverSuggest());
		} else if (testTypeEnName.equals("pregnant")) {
			stageFinishLayout
					.setBackgroundResource(R.drawable.assistant_three_bg);
			stageFinishButton
					.setBackgroundResource(R.drawable.assistant_three_buttonbg);
			stageFinishName.setText(testType.getTestTypeName());
		} else if (testTypeEnName.equals("embryo")) {
			stageFinishLayout
					.setBackgroundResource(R.drawable.assistant_four_bg);
			stageFinishButton
					.setBackgroundResource(R.drawable.assistant_four_buttonbg);
			stageFinishName.setText(testType.getTestTypeName());
			stageDetail.setText("        " + testDataStage.getOverSuggest());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stage_finish_button://查看结果
			// Only the type and stage summary travel to the result screen, under the keys the
			// other home cards also use.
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
