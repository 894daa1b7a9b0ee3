/*
 * Shows the outcome of one HCG test that arrives as a TestFinishVo extra. onCreate takes the first
 * current result, reverses a copy of the stage's history, and closes the screen if either the
 * extra or a current result is missing, so initView only runs with currentResultData set. initView
 * then fills the value, test date, pregnancy week and day, days monitored, HCG multiple, a
 * suggestion parsed from the result's JSON with its image, the paper title, and a list built by
 * getOneDayData. The title's cancel button and the OK button both hand off through
 * gotoNextActivity and then finish this screen.
 */
package com.velnodor.suregna.culab.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.NetworkImageView;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HcgSingleTestResultActivity extends BaseActivity {
    /**
     * Built in onCreate only after both exit checks pass; initView uses it just to load the
     * suggestion image.
     */
    private ApiRest apiRest;
    private TextView textValue, textTextDate, textTestDays, textTotalDays, textHcgMulti, textSuggest, textSuggestTitle;
    /**
     * Deserialized from the "testFinishVo" extra; the four fields below are copied out of it.
     */
    private TestFinishVo testFinishVo;
    // 本次trp
    private TestDataResult currentResultData;
    // 此次测试阶段的所有trp结果列表
    private List<TestDataResult> resultDataList;
    // trp结果使用的测试数据
    private TestDataStage stageData;
    // 此次之后需要prepare的内容
    private TestPlanResult testPlanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_result_hcg);

        // 传过来的activity结果
        testFinishVo = (TestFinishVo) getIntent().getExtras().getSerializable("testFinishVo");

        // The return is needed because finish() does not stop onCreate, and the getters below
        // would otherwise run on null.
        if (testFinishVo == null) {
            finish();
            return;
        }
        List<TestDataResult> currentResultList = testFinishVo.getCurrentResultDataList();
        resultDataList = testFinishVo.getResultDataList();
        stageData = testFinishVo.getStageData();
        testPlanResult = testFinishVo.getNextResultPlan();

        // With a null or empty list, currentResultData stays null and the check just below closes
        // the activity.
        if (currentResultList != null && currentResultList.size() > 0) {
            currentResultData = currentResultList.get(0);
            // Reverses a copy of the list from testFinishVo, and only when a current result
            // exists. Every helper in initView reads the history in this reversed order.
            resultDataList = new ArrayList<>(resultDataList);
            Collections.reverse(resultDataList);
        }
        if (currentResultData == null) {
            finish();
            return;
        }

        apiRest = new ApiRest(this);

        initView();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        TitleFragment f = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        f.setTitleContent("测试数据");
        f.setBackground(R.color.embryo);
        // Cancel goes back to TestHomeActivity rather than to the previous screen.
        f.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gotoNextActivity(HcgSingleTestResultActivity.class.getName(),TestHomeActivity.class.getName());
                finish();
            }
        });
        findViewById(R.id.imageHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help dialog with the sample value image.
                new DialogHcgHelp(HcgSingleTestResultActivity.this, R.drawable.dialog_value_sample).show();
            }
        });
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.image);
        TextView paperName = (TextView) findViewById(R.id.paperName);
        textValue = (TextView) findViewById(R.id.textValue);
        textTextDate = (TextView) findViewById(R.id.textTextDate);
        textTestDays = (TextView) findViewById(R.id.textTestDays);
        textTotalDays = (TextView) findViewById(R.id.textTotalDays);
        textHcgMulti = (TextView) findViewById(R.id.textHcgMulti);
        textSuggest = (TextView) findViewById(R.id.textSuggest);
        textSuggestTitle = (TextView) findViewById(R.id.textSuggestTitle);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.resultList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        textValue.setText(TestDataResultUtil.getValueString(currentResultData.getValue()));
        textTextDate.setText(TestDataResultUtil.getTestDataDate(currentResultData));
        int daysOfPregnancy = UserUtil.getDaysOfPregnancyByTestData(BaseApplication.getUserInfo(), currentResultData);
        // Splits the day count into weeks and days, e.g. 17 days gives 17 / 7 = 2 weeks and 17 % 7
        // = 3 days.
        textTotalDays.setText("孕" + daysOfPregnancy / 7 + "周" + daysOfPregnancy % 7 + "天");
        textTestDays.setText("已监测" + TestDataResultUtil.getTestDays(resultDataList, currentResultData) + "天");
        // A null return means the helper found nothing to compare against, so a fixed "no
        // comparison data" text is shown instead.
        String hcgMulti = TestDataResultUtil.getHcgMulti(resultDataList, currentResultData);
        if (hcgMulti != null) {
            textHcgMulti.setText("HCG已翻" + hcgMulti + "倍");
        } else {
            textHcgMulti.setText("无对比测试数据");
        }

        ShowInfoResponse infoResponse = null;
        // Any parse error is swallowed and leaves infoResponse null, so the suggestion title, text
        // and image keep their layout defaults.
        try {
            infoResponse = JSON.parseObject(currentResultData.getShowInfo(), ShowInfoResponse.class);
        } catch (Exception e) {
        }
        if (infoResponse != null) {
            textSuggestTitle.setText(infoResponse.getTitle());
            textSuggest.setText(infoResponse.getSubtitle());
            apiRest.getImageByHttp(imageView, infoResponse.getImgUrl());
        }

        PaperResponse paperResponse = BaseApplication.getPaper(currentResultData.getPaperCode());
        // Falls back to a fixed label when BaseApplication has no paper for this result's paper
        // code.
        paperName.setText(paperResponse != null ? paperResponse.getTitle() : "测试结果");

        List<TestDataResult> list = TestDataResultUtil.getOneDayData(resultDataList, currentResultData);
        // This adapter gets no click or delete listener, so the list here is display-only.
        ListResultAdapter2 adapter = new ListResultAdapter2(list);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OK moves on to HcgTestResultActivity and closes this screen.
                gotoNextActivity(HcgSingleTestResultActivity.class.getName(), HcgTestResultActivity.class.getName());
                finish();
            }
        });
    }

}
