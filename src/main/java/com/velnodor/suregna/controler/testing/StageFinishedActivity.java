/*
 * Shows the finished stage of a test. initParam reads the test parameters from the launching
 * intent's "testingParam" extra, and initView looks up the text views and title bar and starts a
 * stage-advice request. On every resume, onResume colours the screen by test type and fills in the
 * stage name and overall suggestion. When the request succeeds, StageAdviceHandler looks up the
 * advice by the stage's server code, then by the type's English name, and writes it into the
 * description view.
 */
package com.velnodor.suregna.controler.testing;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.resbean.StageAdviceResponse;
import com.selledor.service.api.home.resbean.StageDescription;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TitleNoViewFragment;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class StageFinishedActivity extends AppCompatActivity {

	private TestingParamVo testingParam;

	private BaseTestType testType;

	private TestDataStage stageData;

	private RelativeLayout stageFinishedLayout;

	private TextView stageName;
	private TextView stageSuggest;
	private TextView description;
	
	private ApiRest api;
	private StageAdviceHandler handler;

	private ImageButton returnButton;

	private RelativeLayout rlTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stage_suggest);

		initParam();
		initView();
		
	}

	private void initParam() {
		// getExtras() is dereferenced directly, so the activity must be started with extras. If
		// "testingParam" is missing, testType and stageData stay null.
		testingParam = (TestingParamVo) this.getIntent().getExtras().getSerializable("testingParam");

		if (testingParam != null) {
			testType = testingParam.getTestType();
			stageData = testingParam.getStageData();
		}
	}


	private void initView() {
		stageName = (TextView) this.findViewById(R.id.stagename);
		stageSuggest = (TextView) this.findViewById(R.id.stageresult);
		description = (TextView) this.findViewById(R.id.suggest);
		stageFinishedLayout = (RelativeLayout) this.findViewById(R.id.sugg_bg);


		// The title fragment must already sit in the layout set in onCreate; its view supplies the
		// title bar and return button that onResume recolours.
		TitleNoViewFragment f = (TitleNoViewFragment) this.getSupportFragmentManager().findFragmentById(R.id.title);

		rlTitle = (RelativeLayout) f.getView().findViewById(R.id.rl_title);

		returnButton = (ImageButton) f.getView().findViewById(R.id.cancelButton);

		// The request starts only after the views are found, because the handler writes into
		// description.
		api = new ApiRest(this);
		handler = new StageAdviceHandler(this);
		api.buildStageAdvice(handler);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each branch sets the background, title bar, return button and texts for one type.
		// male_fsh reuses the sperm colour and button. layegg passes its suggestion through
		// ToolUtil.getResultSuggest before showing it. A type matching no branch leaves the screen
		// as laid out.
		if (testType.getTestTypeEnName().equals("sperm")){
			stageFinishedLayout.setBackgroundColor(this.getResources().getColor(R.color.spream));
			rlTitle.setBackgroundColor(this.getResources().getColor(R.color.spream));
			returnButton.setBackgroundResource(R.drawable.spream_btn);
			stageName.setText(testType.getTestTypeName());
			stageSuggest.setText(stageData.getOverSuggest());
		}else if (testType.getTestTypeEnName().equals("male_fsh")){
			stageFinishedLayout.setBackgroundColor(this.getResources().getColor(R.color.spream));
			rlTitle.setBackgroundColor(this.getResources().getColor(R.color.spream));
			returnButton.setBackgroundResource(R.drawable.spream_btn);
			stageName.setText(testType.getTestTypeName());
			stageSuggest.setText(stageData.getOverSuggest());
		}else if (testType.getTestTypeEnName().equals("egg_quality")){
			stageFinishedLayout.setBackgroundColor(getResources().getColor(R.color.egg_quality));

			rlTitle.setBackgroundColor(getResources().getColor(R.color.egg_quality));

			returnButton.setBackgroundResource(R.drawable.oocy_btn);

			stageName.setText(testType.getTestTypeName());
			stageSuggest.setText(stageData.getOverSuggest());
		}else if (testType.getTestTypeEnName().equals("layegg")){
			rlTitle.setBackgroundColor(getResources().getColor(R.color.layegg));

			returnButton.setBackgroundResource(R.drawable.ovula_btn);

			stageFinishedLayout.setBackgroundColor(getResources().getColor(R.color.layegg));
			stageName.setText(testType.getTestTypeName());
			stageSuggest.setText(ToolUtil.getResultSuggest(stageData.getOverSuggest()));
		}else if (testType.getTestTypeEnName().equals("pregnant")){
			stageFinishedLayout.setBackgroundColor(getResources().getColor(R.color.pregnant));
			rlTitle.setBackgroundColor(getResources().getColor(R.color.pregnant));
			returnButton.setBackgroundResource(R.drawable.pre_btn);
			stageName.setText(testType.getTestTypeName());
			stageSuggest.setText(stageData.getOverSuggest());
		}else if (testType.getTestTypeEnName().equals("embryo")){
			stageFinishedLayout.setBackgroundColor(getResources().getColor(R.color.embryo));
			rlTitle.setBackgroundColor(getResources().getColor(R.color.embryo));
			returnButton.setBackgroundResource(R.drawable.embryo_btn);
			stageName.setText(testType.getTestTypeName());
			stageSuggest.setText(stageData.getOverSuggest());
		}
	}

	private static class StageAdviceHandler extends ApiRestCallBack<StageAdviceResponse> {
		/**
		 * Holds the activity weakly so a pending request does not keep it reachable.
		 */
		WeakReference<StageFinishedActivity> mActivity;

		protected StageAdviceHandler(StageFinishedActivity activity) {
			super(activity);
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<StageAdviceResponse> stageAdviceBean) {
			// The server code is turned into a string key. For example, server code 3 becomes "3",
			// which selects that stage's map of advice keyed by test type name.
			String stageCode = mActivity.get().stageData.getServerCode() + "";
			Map adviceMap = (Map) stageAdviceBean.getResultObj().getTypeCodes().get(stageCode);
			StageDescription stageDescription = (StageDescription) adviceMap.get(mActivity.get().testType.getTestTypeEnName());
			String advice = stageDescription.getDesc();
			// The advice is prefixed with two full-width spaces to indent its first line.
			mActivity.get().description.setText("　　"+advice);
		}
	}
}
