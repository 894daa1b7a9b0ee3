/*
 * Entry card for the LH (ovulation strip) test, adding the LH-specific checks that run before a
 * test starts. When no LH stage exists, the user is sent to the period page; otherwise a chain of
 * optional warning dialogs runs, near-bleed-day, likely missed ovulation, and too long since the
 * last test, and each one leads on to checkStep2 when confirmed. Starting the test packs the LH
 * stage's type, plan and past results from MainViewModel into a TestingParamVo. isNotPressed is
 * set to true wherever the flow stops to show a dialog or leave the screen.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.home.BleedWarningDialog;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.setting.NewPeriodActivity2;
import com.velnodor.suregna.culab.view.VelnodorConfirmDialog;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ViewModel.MainViewModel;
import com.velnodor.suregna.framework.ui.activity.LhTestResultActivity;
import com.velnodor.suregna.process.testing.TestingService;
import com.bramefen.generalutil.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainLhTestEntryFragment extends BaseMainTestEntryFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the plan time from the LH plan on every resume, so changes made on other
        // screens appear.
        initPlanTime(MainViewModel.get().getTestPlanResultLh());
    }


    @Override
    protected void gotoRecordActivity() {
        super.gotoRecordActivity();
        // Opens the LH result history with TestHomeActivity as the origin.
        activity.gotoNextActivity(TestHomeActivity.class.getName(), LhTestResultActivity.class.getName());
    }

    @Override
    protected void checkStep() {
        super.checkStep();
        // With no LH stage there is nothing to test against, so the user is sent to create one
        // from the period page.
        if (MainViewModel.get().getTestDataStageLh() == null) {//排卵试纸阶段为null，则跳转出血页面，进行建档
            gotoBleedActivity();
        } else {
            checkStep1Lh();
        }

    }

    private void gotoBleedActivity() {
        isNotPressed = true;
        activity.gotoNextActivity(TestHomeActivity.class.getName(), NewPeriodActivity2.class.getName());
    }

    private void checkStep1Lh() {
        // Near a bleed day the user can either record a period (confirm) or go on with the
        // remaining checks (cancel).
        if (BaseApplication.getUserInfo().isNearBleedDay()) {
            new BleedWarningDialog(activity).setOnClickListener(new BleedWarningDialog.OnClickListener() {
                @Override
                public void onConfirm() {
                    isNotPressed = true;
                    gotoBleedActivity();
                }

                @Override
                public void onCancel() {
                    checkStep1LhOther();
                }
            }).show();
            // Set right after showing the dialog, before the user answers it.
            isNotPressed = true;
        } else {
            checkStep1LhOther();
        }
    }

    /**
     * Runs the ovulation checks only when a user exists and the current time is past the
     * pre-ovulation start; in every other case, and when no check fires, it goes straight on to
     * checkStep2.
     */
    private void checkStep1LhOther() {
        Date nowDate = new Date();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (null != userInfo) {
            if ((nowDate.getTime() - userInfo.getOvulationBeforeDay()) >= 0) {//当前时间在预排卵期之内，才进行以下计算
                TestingService testingService = new TestingService(activity);
                List<TestDataResult> lhTestResults = testingService.queryResultData(MainViewModel.get().getTestDataStageLh());

                // Any stored LH result for the stage counts as having tested this cycle.
                boolean isOvulationHave = lhTestResults != null && lhTestResults.size() != 0;
                // 172800000 ms is 48 hours; the difference is negative once ovulation day has
                // passed, so that also counts as missed when there are no results.
                boolean ovulationMiss = (userInfo.getOvulationDay() - nowDate.getTime()) < 172800000 && !isOvulationHave;//当前时间距离排卵日小于48小时，为极有可能错过排卵期
                if (ovulationMiss) {
                    new VelnodorConfirmDialog(activity, R.layout.dialog_ovulation_miss).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkStep2();
                        }
                    }).show();
                    isNotPressed = true;
                    return;
                }
                //判断当前时间和上次测试时间间隔是否超过24小时（非132为28小时）
                boolean isOver24 = false;
                boolean isCode132 = false;
                long testTime = 0L;
                // Finds the newest test time (starting from 0) and notes whether any result
                // carries server code 132.
                if (isOvulationHave) {
                    for (TestDataResult lhTestResult : lhTestResults) {
                        if (lhTestResult.getTestTime().getTime() > testTime) {
                            testTime = lhTestResult.getTestTime().getTime();
                        }
                        if (lhTestResult.getServerCode() == 132) {
                            isCode132 = true;
                        }
                    }
                    Log.e("LH", "testTime: " + TimeUtil.getDateTime(testTime));
                    Log.e("LH", "nowDate: " + TimeUtil.getDateTime(nowDate.getTime()));
                    Log.e("LH", "isCode132: " + isCode132);
                    // 86400000 ms is 24 hours with code 132, and 100800000 ms is 28 hours without
                    // it. Example: last test 25 hours ago, so code 132 shows the 24-hour dialog,
                    // while no 132 goes straight to checkStep2.
                    if (isCode132 && (nowDate.getTime() - testTime) > 86400000) {
                        isOver24 = true;
                    } else if (!isCode132 && (nowDate.getTime() - testTime) > 100800000) {
                        isOver24 = true;
                    }
                    if (isOver24) {
                        if (isCode132) {
                            new VelnodorConfirmDialog(activity, R.layout.dialog_test_over_24).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkStep2();
                                }
                            }).show();
                            isNotPressed = true;
                        } else {
                            new VelnodorConfirmDialog(activity, R.layout.dialog_test_over_28).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkStep2();
                                }
                            }).show();
                            isNotPressed = true;
                        }
                        return;
                    }
                }
                // Reached when results exist and the last test is recent enough.
                checkStep2();
            } else {
                checkStep2();
            }
        } else {
            checkStep2();
        }
    }

    @Override
    protected void gotoNextTestActivity() {
        super.gotoNextTestActivity();
        new TestPlanResult().setStatus(1);
        // Holds zero or one plan, depending on whether MainViewModel has an LH plan.
        List<TestPlanResult> testPlanResults = new ArrayList<>();
        TestPlanResult testPlanResultLh = MainViewModel.get().getTestPlanResultLh();
        if (testPlanResultLh != null) {
            testPlanResults.add(testPlanResultLh);
        }
        TestingParamVo testingParamVo = new TestingParamVo();
        // Relies on checkStep having already confirmed that the LH stage is not null.
        testingParamVo.setTestType(MainViewModel.get().getTestDataStageLh().getBaseTestType());
        testingParamVo.setResultPlans(testPlanResults);
        testingParamVo.setResultDatas(MainViewModel.get().getTestDataResultListLh());
        activity.gotoStartTestActivity(TestHomeActivity.class.getName(), testingParamVo, null);
    }
}
