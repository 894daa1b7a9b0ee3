/*
 * Adapts the shared main test-entry screen for hCG testing. It sets hCG visuals and hides the
 * new-period button. Each resume refreshes the plan time from the hCG plan in MainViewModel. The
 * record button opens the hCG result chart. Starting a test first checks the hCG stage: with none,
 * the user is sent to PregnantAskActivity. Otherwise the stage's results are checked and, if the
 * first usable one is old, a dialog must be confirmed before checkStep2 runs. gotoNextTestActivity
 * packs the hCG plan and results into a TestingParamVo for the test screen.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.PregnantAskActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.activity.DialogHcg60;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.framework.ui.activity.HcgTestResultChartActivity;
import com.velnodor.suregna.process.testing.TestingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainHcgTestEntryFragment extends BaseMainTestEntryFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutParent.setBackgroundResource(R.drawable.assistant_four_bg);
        textTitle.setText(R.string.Embryo);
        imageRight.setImageResource(R.drawable.pic_main_test_entry_right_hcg);
        imageLeft.setImageResource(R.drawable.ic_test_entry_hcg);
        btnNewPeriod.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the base class's press flag on every return to this screen.
        isNotPressed = true;
        initPlanTime(MainViewModel.get().getTestPlanResultHcg());
    }

    @Override
    protected void gotoRecordActivity() {
        super.gotoRecordActivity();
        activity.gotoNextActivity(TestHomeActivity.class.getName(), HcgTestResultChartActivity.class.getName());
    }

    @Override
    protected void checkStep() {
        super.checkStep();
        if (MainViewModel.get().getTestDataStageHcg() == null) {
            activity.gotoNextActivity(TestHomeActivity.class.getName(), PregnantAskActivity.class.getName());
        } else {
            checkStep1Hcg();
        }
    }

    private void checkStep1Hcg() {
        // Loads the stored results for the current hCG stage through a new TestingService.
        List<TestDataResult> list = new TestingService(activity).queryResultData(MainViewModel.get().getTestDataStageHcg());
        //首次有效结果距今超过60小时时先弹出提示
        if (TestDataResultUtil.getIntervalHours(TestDataResultUtil.getFirstAvailableData(list), new Date().getTime()) > 60) {
            // Example: a first usable result from 72 hours ago exceeds 60, so checkStep2 runs only
            // when the dialog's button is clicked; at exactly 60 hours it runs directly.
            new DialogHcg60(activity).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkStep2();
                }
            }).show();
            // Resets the press flag while the dialog is open, because the step is not yet
            // complete.
            isNotPressed = true;
        } else {
            checkStep2();
        }
    }

    @Override
    protected void gotoNextTestActivity() {
        super.gotoNextTestActivity();
        TestPlanResult testPlanResult = new TestPlanResult();
        testPlanResult.setStatus(1);
        List<TestPlanResult> planList = new ArrayList<>();
        TestPlanResult testPlanResultHcg = MainViewModel.get().getTestPlanResultHcg();
        // With no hCG plan the list stays empty rather than holding null.
        if (testPlanResultHcg != null) {
            planList.add(testPlanResultHcg);
        }
        TestingParamVo testingParam = new TestingParamVo();
        // Reads the hCG stage without a check, so it must be set by the time a test is started.
        testingParam.setTestType(MainViewModel.get().getTestDataStageHcg().getBaseTestType());
        testingParam.setResultPlans(planList);
        testingParam.setResultDatas(MainViewModel.get().getTestDataResultListHcg());
        activity.gotoStartTestActivity(TestHomeActivity.class.getName(), testingParam,null);
    }
}
