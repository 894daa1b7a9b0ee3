/*
 * Shows the detail of one LH test result passed in the launching intent. It reads the result,
 * resolves its test type and the display info stored on it as JSON, then fills a header with
 * image, time, titles and forecast. It also shows the reagent name, the value with its unit and a
 * rate suggestion. The only action is a button that closes the screen.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.NetworkImageView;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.util.ToolUtil;

public class LhTestResultActivity extends BaseActivity {
    private ApiRest apiRest;

    private NetworkImageView finishImage;
    private TextView textTip;
    private TextView textTitle;
    private TextView textSubTitle;
    private TextView textReagentName;
    private TextView textValue;
    private TextView textPregnancyRate;
    private TextView textPregnancyForecast,textPregnancyForecastExp;

    private BaseTestType baseTestType;
    private TestDataResult testDataResult;
    private ShowInfoResponse showInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_lh);
        // initParam must run first, because initView reads the baseTestType, showInfo and
        // testDataResult fields that it sets.
        initParam();
        initView();
    }

    private void initParam() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Expects extras holding a serialized result under "result"; a null result leaves
        // baseTestType and showInfo null.
        this.testDataResult = (TestDataResult) bundle.getSerializable("result");
        if (this.testDataResult != null) {
            this.baseTestType = this.testDataResult.getStorgeTestDataStage().getBaseTestType();
            this.showInfo = JSON.parseObject(this.testDataResult.getShowInfo(), ShowInfoResponse.class);
        }
        apiRest = new ApiRest(this);
    }

    private void initView() {
        TitleFragment modelTitleBar = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        modelTitleBar.setTitleContent(getString(R.string.result_test_title));
        modelTitleBar.setBackground(baseTestType);

        finishImage = (NetworkImageView) findViewById(R.id.imageView_finish_image);
        textTip = (TextView) findViewById(R.id.text_finish_tip);
        textTitle = (TextView) findViewById(R.id.text_finish_title);
        textSubTitle = (TextView) findViewById(R.id.text_finish_subtitle);
        textReagentName = (TextView) findViewById(R.id.reagent_name);
        textValue = (TextView) findViewById(R.id.text_finish_value);
        textPregnancyRate = (TextView) findViewById(R.id.text_pregnancy_rate);
        textPregnancyForecast = (TextView) findViewById(R.id.text_pregnancy_forecast);
        textPregnancyForecastExp = (TextView) findViewById(R.id.textExp);

        findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The header is filled only when display info with an image URL exists; otherwise those
        // views keep their layout defaults. The time label uses the plain string form of
        // getTestTime().
        if(showInfo != null && showInfo.getImgUrl() != null) {
            apiRest.getImageByHttp(finishImage, showInfo.getImgUrl());
            textTip.setText("" + testDataResult.getTestTime());
            textTitle.setText(showInfo.getTitle());
            textSubTitle.setText(showInfo.getSubtitle());

            textPregnancyForecast.setText(showInfo.getBrief().getText());
            textPregnancyForecastExp.setText("");
            textPregnancyForecastExp.setText(showInfo.getBrief().getExp());
        }

        // The paper looked up by the result's code supplies the reagent title and unit. With a
        // paper, the value is followed by a space and the unit, and a null unit leaves just the
        // trailing space. Without a paper, only the formatted value is shown.
        PaperResponse paper = BaseApplication.getPaper(testDataResult.getPaperCode());
        String value = BaseUtil.formatTestValue(testDataResult.getValue());
        if(paper!=null){
            textReagentName.setText(paper.getTitle());
            textValue.setText(value + " " + (paper.getUnit()==null ? "" : paper.getUnit()));
        }else{
            textReagentName.setText("");
            textValue.setText(value);
        }
        //0无结果
        if(testDataResult.getValue() == 0){
            textValue.setText("-");
        }

        String resultText = ToolUtil.getResultSuggest(testDataResult.getResultRateText());
        // Cleared first, so a null suggestion leaves the label empty rather than showing the
        // layout's text.
        textPregnancyRate.setText("");
        if (resultText != null) {
            textPregnancyRate.setText(resultText);
        }
    }
}
