/*
 * Shows the details of one stored test result. initView binds the views and asks the
 * TestResultPresenter to initialise its data, and onLoadData, the contract callback, receives the
 * test type and the result record. onLoadData first fills the value, time, reagent title, rate
 * suggestion and the show-info JSON (image, titles, brief). It then applies overrides in order: an
 * overflow appends "+", a layegg result with server code 158 shows "<2", and an embryo type
 * recolours the screen and describes the dilution.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.BaseUtil;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.base.BaseNewActivity;
import com.velnodor.suregna.framework.ui.presenter.ITestResultContract;
import com.velnodor.suregna.framework.ui.presenter.TestResultPresenter;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.util.ToolUtil;

public class BaseResultDetailActivity extends BaseNewActivity<TestResultPresenter> implements ITestResultContract.V {

    /**
     * Uses the runtime simple name, so subclasses log under their own class name.
     */
    private final String TAG = getClass().getSimpleName();

    protected TitleFragment titleFragment;

    protected TextView textTitle;
    protected TextView textSubTitle;
    protected TextView textTime;
    protected TextView textReagentName;
    protected TextView textValue;
    protected TextView textPregnancyRate;
    protected TextView textPregnancyForecast;
    protected TextView textPregnancyForecastExp;
    protected TextView textPregnancyRateTitle;
    protected TextView textPregnancyForecastTitle;
    protected TextView textTimeTitle;
    protected TextView textReagentNameTitle;
    protected TextView textValueTitle;
    protected TextView textImportant;

    protected NestedScrollView imageBackground;
    protected ImageView imageResult;
    protected Button btnReturn;

    /**
     * Divider lines, recoloured for embryo results.
     */
    protected View view1, view2, view3, view4, view5;

    @Override
    protected TestResultPresenter createPresenter() {
        return new TestResultPresenter();
    }

    @Override
    protected void initView() {
        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.result_test_title));
        textTime = (TextView) findViewById(R.id.text_finish_tip);
        textTitle = (TextView) findViewById(R.id.text_finish_title);
        textSubTitle = (TextView) findViewById(R.id.text_finish_subtitle);
        textReagentName = (TextView) findViewById(R.id.reagent_name);
        textValue = (TextView) findViewById(R.id.text_finish_value);
        textImportant = (TextView) findViewById(R.id.textImportant);
        textPregnancyRate = (TextView) findViewById(R.id.text_pregnancy_rate);
        textPregnancyForecast = (TextView) findViewById(R.id.text_pregnancy_forecast);
        textPregnancyForecastExp = (TextView) findViewById(R.id.textExp);
        textPregnancyRateTitle = (TextView) findViewById(R.id.text4);
        textPregnancyForecastTitle = (TextView) findViewById(R.id.text5);
        textTimeTitle = (TextView) findViewById(R.id.text1);
        textReagentNameTitle = (TextView) findViewById(R.id.text2);
        textValueTitle = (TextView) findViewById(R.id.text3);
        imageBackground = findViewById(R.id.nestedScrollView);
        imageResult = findViewById(R.id.imageView_finish_image);
        btnReturn = (Button) findViewById(R.id.button_start);
        view1 = findViewById(R.id.vLine1);
        view2 = findViewById(R.id.vLine2);
        view3 = findViewById(R.id.vLine3);
        view4 = findViewById(R.id.vLine4);
        view5 = findViewById(R.id.vLine5);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All views must be bound before this call, since onLoadData writes into the fields above.
        mPresenter.initData();
    }

    /**
     * Acts only for server code 156. It makes the warning visible and picks warning 2 when the
     * sample counts as diluted, otherwise warning 1. Any other code, or a null result, leaves
     * textImportant as it was.
     */
    private void showHcgNoValue(TestDataResult testDataResult, boolean isDiluteOverMin) {
        if (null != testDataResult && testDataResult.getServerCode() == 156) {
            textImportant.setVisibility(View.VISIBLE);

            if (isDiluteOverMin) {
                textImportant.setText(R.string.hcg_result_no_value_warnning_2);
            } else {
                textImportant.setText(R.string.hcg_result_no_value_warnning_1);
            }
        }
    }

    @Override
    public void onLoadData(BaseTestType baseTestType, TestDataResult testDataResult) {
        // Nothing is drawn unless both arguments are present.
        if (baseTestType == null || testDataResult == null) {
            return;
        }
        titleFragment.setBackground(baseTestType);
        // A null paper response leaves the reagent name empty instead of failing.
        PaperResponse paperResponse = BaseApplication.getPaper(testDataResult.getPaperCode());

        String format = BaseUtil.formatTestValue(testDataResult.getValue());
        textValue.setText(format);
        textTime.setText(TimeUtil.getTime(testDataResult.getTestTime()));
        textReagentName.setText(paperResponse == null ? "" : paperResponse.getTitle());
        // The rate line is cleared first, so a null suggestion does not leave old text behind.
        String suggestion = ToolUtil.getResultSuggest(testDataResult.getResultRateText());
        textPregnancyRate.setText("");
        if (null != suggestion) {
            textPregnancyRate.setText(suggestion);
        }
        ShowInfoResponse showInfoResponse = null;
        // The show info is a JSON string. A parse exception is only logged, which leaves
        // showInfoResponse null and skips the image and titles block.
        try {
            showInfoResponse = JSON.parseObject(testDataResult.getShowInfo(), ShowInfoResponse.class);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        if (showInfoResponse != null) {
            Glide.with(this).load(showInfoResponse.getImgUrl()).into(imageResult);
            textTitle.setText(showInfoResponse.getTitle());
            textSubTitle.setText(showInfoResponse.getSubtitle());
            // Forecast fields are cleared before the optional brief, so a missing brief shows
            // blank lines.
            textPregnancyForecast.setText("");
            textPregnancyForecastExp.setText("");
            if (showInfoResponse.getBrief() != null) {
                textPregnancyForecast.setText(showInfoResponse.getBrief().getText());
                textPregnancyForecastExp.setText(showInfoResponse.getBrief().getExp());
            }
        }
        // Overflow appends "+" to the formatted value; for example, a formatted "25" becomes
        // "25+".
        if (testDataResult.isOverflow()) {
            textValue.setText(format + "+");
        }
        // getTestTypeEnName must be non-null here. For layegg with code 158, the value becomes the
        // fixed "<2" and the forecast shows the result text, replacing any "+" or brief text set
        // above.
        if (baseTestType.getTestTypeEnName().equalsIgnoreCase("layegg") && testDataResult.getServerCode() == 158) {
            textValue.setText("<2");
            textPregnancyForecast.setText(testDataResult.getResultText());
        }

        // Embryo results restyle the screen in the embryo colour and replace the rate line with a
        // dilution description.
        if(baseTestType.getTestTypeEnName().equalsIgnoreCase("embryo")) {
            // Code 156 shows a dash instead of a number.
            if(testDataResult.getServerCode() == 156) {
                textValue.setText("-");
            }
            // Hidden by default for embryo; showHcgNoValue at the end of this branch shows it
            // again for code 156.
            textImportant.setVisibility(View.GONE);
            imageBackground.setBackgroundResource(R.drawable.pic_hcg_result);
            int color = getResources().getColor(R.color.embryo);
            textTimeTitle.setTextColor(color);
            textReagentNameTitle.setTextColor(color);
            textValueTitle.setTextColor(color);
            textPregnancyRateTitle.setTextColor(color);
            textPregnancyForecastTitle.setTextColor(color);
            btnReturn.setBackgroundColor(color);
            view1.setBackgroundColor(color);
            view2.setBackgroundColor(color);
            view3.setBackgroundColor(color);
            view4.setBackgroundColor(color);
            view5.setBackgroundColor(color);

            // The three field titles are relabelled for embryo results.
            textPregnancyRateTitle.setText(R.string.test_result_detail_text_10);
            textPregnancyForecastTitle.setText(R.string.test_result_detail_text_11);
            textValueTitle.setText(R.string.test_result_detail_text_12);

            boolean isDiluted = testDataResult.isDiluted();
            Integer diluteMethod = testDataResult.getDiluteMethod();
            // diluteMethod from 1 to 99 prints the number plus text_3 (5 gives "5" followed by
            // text_3). Above 100 it prints the excess over 100 plus text_4 (104 gives "4" followed
            // by text_4). A value of 0 gives text_5, and -1 defers to isDiluted. Exactly 100, or
            // values below -1, match no branch and keep the suggestion set earlier.
            if(diluteMethod!= null) {
                if(diluteMethod >= 1 && diluteMethod < 100) {
                    String desc = diluteMethod + getString(R.string.test_diluteMethod_text_3);
                    textPregnancyRate.setText(desc);
                } else if(diluteMethod > 100) {
                    String desc = (diluteMethod - 100) + getString(R.string.test_diluteMethod_text_4);
                    textPregnancyRate.setText(desc);
                } else if(diluteMethod == 0) {
                    textPregnancyRate.setText(R.string.test_diluteMethod_text_5);
                } else if(diluteMethod == -1) {
                    if(isDiluted) {
                        textPregnancyRate.setText(R.string.test_diluteMethod_text_6);
                    } else {
                        textPregnancyRate.setText(R.string.test_diluteMethod_text_5);
                    }
                }
            } else {
                // With no diluteMethod stored, only the isDiluted flag chooses between text_6 and
                // text_5.
                if(isDiluted) {
                    textPregnancyRate.setText(R.string.test_diluteMethod_text_6);
                } else {
                    textPregnancyRate.setText(R.string.test_diluteMethod_text_5);
                }
            }
            // Dilution counts when the flag is set or diluteMethod is positive; for example,
            // isDiluted false with diluteMethod 3 passes true.
            showHcgNoValue(testDataResult,isDiluted || (diluteMethod!= null && diluteMethod > 0));
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_test_result_2_6_0;
    }

}
