/*
 * Shows one stored test result: the result arrives as a serializable extra, is written into text
 * views, and the return button leaves through the normal back path. onCreate runs initParam,
 * initView and initType in that order, because initType writes into the views found by initView
 * using the data read by initParam. A milk result in the extras is shown in preference to a
 * general result when both exist. The test type defaults to the application's "milk" entry and
 * decides the colours and how the value line is rewritten. The value text is built in stages, so
 * later branches overwrite or append to what earlier ones set.
 */
package com.velnodor.suregna.controler.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.NetworkImageView;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataResultMilk;

public class TestResultTapActivity extends BaseActivity implements View.OnClickListener,
        TestFinishFragmentNew.OnTestFinishFragmentListener {

    // 数据
    private BaseTestType baseTestType;
    /**
     * Filled from the "milk" extra; when non-null it is the result shown, even if "result" is also
     * present.
     */
    private TestDataResultMilk testDataResultMilk;
    /**
     * Filled from the "result" extra; it is also the only source of the stage test type, the
     * dilution flags, the overflow flag and the server code.
     */
    private TestDataResult testDataResult;
    private ReagentResponse reagentResponse;
    private String testName;
    private ShowInfoResponse showInfo;
    private ApiRest apiRest;

    // 页面元素
    private NetworkImageView finishImage;
    private TextView textTip, textTitle, textSubTitle, textReagentName,
            textValue, textRange, textType, textHint, textPlanTime;
    private Button btnCancel;
    private RelativeLayout layoutPlanTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result_tap);
        apiRest = new ApiRest(this);

        initParam();
        initView();
        initType();
    }

    private void initView() {
        finishImage = (NetworkImageView) findViewById(R.id.imageView_finish_image);
        textTip = (TextView) findViewById(R.id.text_finish_tip);
        textTitle = (TextView) findViewById(R.id.text_finish_title);
        textSubTitle = (TextView) findViewById(R.id.text_finish_subtitle);
        textReagentName = (TextView) findViewById(R.id.reagent_name);
        textValue = (TextView) findViewById(R.id.text_finish_value);
        textRange = (TextView) findViewById(R.id.text_finish_range);
        textHint = (TextView) findViewById(R.id.text_finish_hint);
        btnCancel = (Button) findViewById(R.id.button_start);
        findViewById(R.id.text10).setVisibility(View.GONE);
        layoutPlanTime = (RelativeLayout) findViewById(R.id.layout_next_plan_time);
        textPlanTime = (TextView) findViewById(R.id.text_next_plan_time);
        // The start button is reused as a return button, so it gets a fixed label and this
        // activity as its click listener.
        btnCancel.setText("返回");
        btnCancel.setOnClickListener(TestResultTapActivity.this);
        if (null != showInfo && null != showInfo.getImgUrl()) apiRest.getImageByHttp(finishImage, showInfo.getImgUrl());
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.result_test_title));
        titleFragment.setBackground(baseTestType);
    }

    private void initParam() {
        // Default type; it is replaced just below when a general result carries its own stage
        // type, so a milk-only launch keeps the milk colours.
        baseTestType = BaseApplication.getTestTypeMap().get("milk");
        Bundle bundle = getIntent().getExtras();
        testDataResultMilk = (TestDataResultMilk) bundle.getSerializable("milk");
        testDataResult = (TestDataResult) bundle.getSerializable("result");
        if (testDataResult != null) {
            baseTestType = testDataResult.getStorgeTestDataStage().getBaseTestType();
        }
    }

    private void initType() {
        // Dilution info is only taken from the general result; for a milk result these stay null
        // and false.
        Integer diluteMethod = null;
        boolean diluted = false;
        ShowInfoResponse showInfoResponse = null;
        if (testDataResultMilk != null) {
            // Show info is stored on the result as a JSON string and parsed with fastjson; its
            // title, subtitle, range, image and hint fill the upper part of the screen.
            showInfoResponse = JSON.parseObject(testDataResultMilk.getShowInfo(), ShowInfoResponse.class);
            textTip.setText("测试日期：" + testDataResultMilk.getTestTime());
            PaperResponse response = BaseApplication.getPaper(testDataResultMilk.getPaperCode());
            String value = BaseUtil.formatTestValue(testDataResultMilk.getValue());
            if (null != response) {
                textReagentName.setText(response.getTitle());
                // The value gets a space and then the paper's unit; when the paper has no unit the
                // trailing space is still appended.
                textValue.setText(value + " " + ((response.getUnit() != null) ? response.getUnit() : ""));
            } else {
                // An unknown paper code gets a generic label and the bare formatted value.
                textReagentName.setText("测试结果");
                textValue.setText(value);
            }
        } else if (testDataResult != null) {
            textTip.setText("测试日期：" + testDataResult.getTestTime());
            PaperResponse response = BaseApplication.getPaper(testDataResult.getPaperCode());
            String value = BaseUtil.formatTestValue(testDataResult.getValue());
            if (null != response) {
                textReagentName.setText(response.getTitle());
                textValue.setText(value + " " + ((response.getUnit() != null) ? response.getUnit() : ""));
            } else {
                textReagentName.setText("测试结果");
                textValue.setText(value);
            }
            // A zero value replaces number and unit with the below-range text; the embryo branch
            // further down may replace it again.
            if (testDataResult.getValue().doubleValue() == 0) {
                textValue.setText("低于检测范围");
            }
            showInfoResponse = JSON.parseObject(testDataResult.getShowInfo(), ShowInfoResponse.class);
            diluted = testDataResult.isDiluted();
            diluteMethod = testDataResult.getDiluteMethod();
        }
        // Range, image and hint are only set when present; otherwise their views keep the layout's
        // default visibility.
        if (showInfoResponse != null) {
            textTitle.setText(showInfoResponse.getTitle());
            textSubTitle.setText(showInfoResponse.getSubtitle());
            if (showInfoResponse.getRange() != null) {
                textRange.setVisibility(View.VISIBLE);
                textRange.setText("参考范围：" + showInfoResponse.getRange());
            }
            if (showInfoResponse.getImgUrl() != null) {
                apiRest.getImageByHttp(finishImage, showInfoResponse.getImgUrl());
            }
            if (showInfoResponse.getHint() != null) {
                textHint.setText(showInfoResponse.getHint());
                textHint.setVisibility(View.VISIBLE);
            }
        }
        // Each known type sets the tip colour and a darker button background, and an unknown type
        // leaves both as laid out; the milk type uses the egg_quality colours.
        if (baseTestType.getTestTypeEnName().equals("milk")) {
            textTip.setTextColor(getResources().getColor(R.color.egg_quality));
            btnCancel.setBackgroundResource(R.color.egg_quality_down);
        } else if (baseTestType.getTestTypeEnName().equals("layegg")) {
            textTip.setTextColor(getResources().getColor(R.color.layegg));
            btnCancel.setBackgroundResource(R.color.layegg_down);
        } else if (baseTestType.getTestTypeEnName().equals("pregnant")) {
            textTip.setTextColor(getResources().getColor(R.color.pregnant));
            btnCancel.setBackgroundResource(R.color.pregnant_down);
            // Only a general result carries a server code; each of the three listed codes replaces
            // the value with a fixed label, and any other code keeps the numeric text.
            if (testDataResult != null) {
                Integer serverCode = testDataResult.getServerCode();
                if (serverCode.equals(143)) {
                    textValue.setText("阳性");
                } else if (serverCode.equals(141)) {
                    textValue.setText("阴性");
                } else if (serverCode.equals(142)) {
                    textValue.setText("意念灰");
                }
            }
        } else if (baseTestType.getTestTypeEnName().equals("embryo")) {
            textTip.setTextColor(getResources().getColor(R.color.embryo));
            btnCancel.setBackgroundResource(R.color.embryo_down);
            // A zero embryo value gets its own text instead of the below-range text set earlier.
            if (testDataResult.getValue().doubleValue() == 0) {
                textValue.setText("尿液中未检测到HCG");
            } else {
                if (testDataResult.isOverflow()) {
                    // Appends rather than sets, so the suffix follows the value and unit already
                    // in the view.
                    textValue.append("以上");
                }
                // With diluted true and method 2 this adds "本次测试已用2管稀释", and method -1 adds the
                // generic diluted note. Method 0 or below -1 adds nothing, while not diluted or a
                // null method adds the undiluted note.
                if (diluted && diluteMethod != null) {
                    if (diluteMethod >= 1) {
                        textValue.append("\n本次测试已用" + diluteMethod + "管稀释");
                    } else if (diluteMethod == -1) {
                        textValue.append("\n本次测试已稀释");
                    }
                } else {
                    textValue.append("\n本次测试未稀释");
                }
            }
        }
    }

    @Override
    public void onClickFinish() {
        // Finishing from the finish fragment opens the test home screen and closes this one.
        this.gotoNextActivity(this.getClass().getName(), TestHomeActivity.class.getName());
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both the countdown close icon id and the return button id go through onBackPressed; here
        // only the return button registers this listener.
        if (v.getId() == R.id.countdown_close || v.getId() == R.id.button_start) {
            this.onBackPressed();
        }
    }
}
