/*
 * Drives the home card from which a user starts a test of one type. `onCreateView` reads the
 * `TestingParamVo` from the fragment arguments, styles the card for that type, shows the newest
 * plan time and scans stored results for an ovulation code. The start button either resumes an
 * in-memory test record or runs pre-test checks: a near-bleed warning for `layegg` and a 60-hour
 * interval check for `embryo`. It then scans and verifies a device over HTTP when none is cached,
 * and finally opens the test screen. All paths read the type, plan, result and stage fields set
 * once in `initParam`, and `isNotPressed` guards the start button against repeated taps.
 */
package com.velnodor.suregna.controler.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.activity.TestManagerEsp32Activity;
import com.velnodor.suregna.Esp32.activity.TestWaitingResultEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.history.TestResultActivity;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.controler.setting.NewPeriodActivity2;
import com.velnodor.suregna.culab.activity.BreastSelectActivity;
import com.velnodor.suregna.culab.activity.DeviceSaveSuccessDialog;
import com.velnodor.suregna.culab.activity.DialogHcg60;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.culab.activity.TestWaitingResultActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.culab.view.VelnodorConfirmDialog;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.HcgTestResultChartActivity;
import com.velnodor.suregna.framework.ui.activity.LhTestResultActivity;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;

/**
 * 首页开始测试 fragment
 */
public class HomeStartTestFragment extends BaseFragment implements View.OnClickListener {

    // 本fragment所在的活动
    private BaseActivity activity;
    private TextView startTestType;//开始结果类型
    private TextView startTestYear;//开始计划日期年份
    private TextView startPlanTime;// 开始计划日期时间
    private FrameLayout line;// 分割线
    private TextView startIntroduce;//开始介绍
    private ImageView startTestMore;// 开始介绍更多
    private ConstraintLayout startTestLayout;//开始布局
    private FrameLayout startTestButton;// 开始按钮
    private TextView buttonText; // 开始按钮的文字
    private TextView testResult;// 测试结果
    private ImageView imageRight;// 右侧大背景图
    /**
     * Icon that opens the new-period screen; `initPageColor` makes it visible only for the
     * `layegg` type.
     */
    private ImageView homeNewPeriod;
    // 测试业务数据
    private List<TestDataResult> resultDataList;
    /**
     * Test plans from the arguments; the last element is treated as the current plan whose time is
     * displayed.
     */
    private List<TestPlanResult> planResultList;
    private TestPlanResult testPlanResultUseful;
    /**
     * Stage handed to `TestingService.queryResultData` by the LH and HCG checks to load the
     * results of the current stage.
     */
    private TestDataStage testDataStage;
    /**
     * Its English name selects every type-specific branch here: `milk`, `layegg`, `pregnant` or
     * `embryo`. Later code reads it without a null check, so the arguments must supply it.
     */
    private BaseTestType testType;

    /**
     * Set in `onCreateView` when any stored result carries server code 133, 145 or 146; `onResume`
     * reads it to hide the plan time.
     */
    private boolean ovulated = false;
    /**
     * Cleared on the first accepted tap of the start button so further taps do nothing. Restored
     * in `onResume` and wherever a dialog or the scan screen takes over the flow.
     */
    private boolean isNotPressed = true;        //防止重复点击开始按钮


    /**
     * Order matters here: `initParam` must fill `testType` before `initPageColor` and the branches
     * below read it, and `initView` must bind the views before they are styled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 初始化activity
        activity = (BaseActivity) getActivity();
        //开始检测的参数列表
        initParam();
        // 初始化视图
        View testResultView = initView(inflater);
        // 初始化页面颜色和文字
        initPageColor();
        // 测试类型，来展示数据
        if ((planResultList != null) && (planResultList.size() > 0)) {
            // Only the last plan in the list is shown. With plans [A, B, C], C's plan time becomes
            // the label text.
            TestPlanResult currentTestPlanResult = planResultList.get(planResultList.size() - 1);

            // For `milk` with a non-empty plan list, `processData` is skipped, so the plan-time
            // label keeps its layout state. With an empty or null list, every type takes the else
            // branch and hides the label.
            if (!testType.getTestTypeEnName().equals("milk")) {
                // 处理数据
                processData(currentTestPlanResult);
            }
        } else {
            // 处理数据
            processData(null);
        }
        if (null != resultDataList) {
            for (TestDataResult resultData : resultDataList) {
                // The loop stops at the first match, so one result with code 133, 145 or 146 is
                // enough to mark the user as ovulated.
                if (resultData.getServerCode().intValue() == 133 ||
                        resultData.getServerCode().intValue() == 145 ||
                        resultData.getServerCode().intValue() == 146) {
                    ovulated = true;
                    break;
                }
            }
        }

        // 设置事件监听
        setListener();
        // 返回view
        return testResultView;
    }

    /**
     * 已排卵且超过排卵后日期时，隐藏开始检测日期时间
     */
    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this screen, for example after the test or scan activity, re-enables the
        // start button.
        isNotPressed = true;
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo != null) {
            long ovulationAfterDay = userInfo.getOvulationAfterDay();
            // Applies only to the `layegg` type after an ovulation code was found in
            // `onCreateView`.
            if (testType.getTestTypeEnName().equals("layegg") && ovulated) {
                /**
                 * 当前时间晚于排卵后日期
                 */
                if (new Date().getTime() - ovulationAfterDay > 0) {
                    startPlanTime.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 初始化视图
     */
    private View initView(LayoutInflater inflater) {
        // The inflated view is returned from `onCreateView` and attached by the fragment manager,
        // which is why no parent is passed here.
        View view = inflater.inflate(R.layout.fragment_home_start_test_2_7_2, null);
        startTestType = (TextView) view.findViewById(R.id.start_test_type);
        startTestYear = (TextView) view.findViewById(R.id.start_test_year);
        startPlanTime = (TextView) view.findViewById(R.id.textview_time_title);
        line = (FrameLayout) view.findViewById(R.id.line);
        startIntroduce = (TextView) view.findViewById(R.id.introduce);
        startTestButton = (FrameLayout) view.findViewById(R.id.start_test_button);
        startTestLayout = (ConstraintLayout) view.findViewById(R.id.introduction_layout);
        startTestMore = (ImageView) view.findViewById(R.id.start_test_more);
        imageRight = (ImageView) view.findViewById(R.id.imageRight);
        testResult = (TextView) view.findViewById(R.id.textView12);
        homeNewPeriod = (ImageView) view.findViewById(R.id.home_new_period);
        buttonText = view.findViewById(R.id.buttonText);
        return view;
    }

    /**
     * 设置事件监听
     */
    private void setListener() {
        // Both the more arrow and the result text are routed to the same branch in `onClick`.
        startTestMore.setOnClickListener(this);
        startTestButton.setOnClickListener(this);
        testResult.setOnClickListener(this);
        homeNewPeriod.setOnClickListener(this);
    }

    // 初始化参数
    private void initParam() {
        // Expects the arguments bundle to carry a serializable `TestingParamVo` under
        // `testingParam`. If it is absent, every field stays null.
        Bundle bundle = this.getArguments();
        TestingParamVo testingParam = (TestingParamVo) bundle.getSerializable("testingParam");

        if (testingParam != null) {
            //测试类型
            testType = testingParam.getTestType();
            //测试计划
            planResultList = testingParam.getResultPlans();
            //测试结果
            resultDataList = testingParam.getResultDatas();

            testDataStage = testingParam.getStageData();
        }
    }

    /**
     * 初始化页面颜色和文字
     */
    private void initPageColor() {
        // Each of the four type names gets its own background, title, introduction and button
        // style. A name outside these four leaves the layout defaults.
        if (testType.getTestTypeEnName().equals("milk")) {
            startTestLayout.setBackgroundResource(R.drawable.assistant_cd_bg);
            startTestType.setText(R.string.milk);
            startTestButton.setBackgroundResource(R.drawable.assistant_cd_buttonbg);
            startIntroduce.setText(R.string.milk_tip);
        } else if (testType.getTestTypeEnName().equals("layegg")) {
            startTestLayout.setBackgroundResource(R.drawable.pic_lh_bg);
            startTestType.setText(getString(R.string.OvulationPrediction));
            startIntroduce.setText(R.string.only);
            // Only the LH card exposes the new-period shortcut.
            homeNewPeriod.setVisibility(View.VISIBLE);
        } else if (testType.getTestTypeEnName().equals("pregnant")) {
            startTestLayout.setBackgroundResource(R.drawable.assistant_three_bg);
            startTestType.setText(getString(R.string.Pregnancy));
            startTestButton.setBackgroundResource(R.drawable.assistant_three_buttonbg);
            startIntroduce.setText(R.string.introduce_pregnat);
            imageRight.setImageResource(R.drawable.icon_start_test2);
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            startTestLayout.setBackgroundResource(R.drawable.pic_hcg_bg);
            startTestType.setText(R.string.Embryo);
            // An ARGB colour; the leading `FF` makes it fully opaque.
            line.setBackgroundColor(0xFFF88080);
            startIntroduce.setText("请您确认怀孕后进行HCG趋势监测\n预测胚胎发育情况");
            buttonText.setTextColor(getResources().getColor(R.color.embryo));
        }
    }


    //填写 startPlanTime
    private void processData(TestPlanResult currentTestPlanResult) {
        // Fills the plan-time label from the chosen plan, or hides the plan time and year when
        // there is no plan.
        String planTime;
        // 如果没有计划就隐藏该TextView
        if (currentTestPlanResult == null) {
            // `INVISIBLE` keeps the time label's space in the layout, while `GONE` on the year
            // removes it.
            startPlanTime.setVisibility(View.INVISIBLE);
            startTestYear.setVisibility(View.GONE);
        }
        // 展示计划
        else {
            // The plan timestamp is formatted by `ToolUtil` and appended to the localized plan
            // prefix string.
            planTime = ToolUtil.getTimestampTochainString2(currentTestPlanResult.getPlanTime());
            startPlanTime.setText(getString(R.string.start_test_text_plan) + planTime);
        }
    }

    // 测试正在进行中提示框Dialog
    private void showTestErrorDialog() {
        // Shown when the in-memory test record belongs to a different test type than this card.
        // The only button simply dismisses the dialog.
        ToolUtil.buildAlertDialog(getActivity(),
                getString(R.string.dialog_title_hint),
                getString(R.string.dialog_text_is_testing),
                getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /*
     * 进入测试前的检查入口
     */
    private void checkStep1() {
        // First stage of the start flow. `layegg` goes to the near-bleed check, `embryo` goes to
        // the 60-hour check, and `milk` and `pregnant` go straight to the device check in
        // `checkStep2`.
        if (testType.getTestTypeEnName().equals("layegg")) {
            checkStep1Lh();
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            checkStep1Hcg();
        } else {
            checkStep2();
        }
    }

    /**
     * If the user is near the bleed day, a warning asks whether to record a new period. Confirming
     * opens that screen; cancelling continues to the device check.
     */
    private void checkStep1Lh() {
        if (BaseApplication.getUserInfo().isNearBleedDay()) {
            new BleedWarningDialog(activity)
                    .setOnClickListener(new BleedWarningDialog.OnClickListener() {
                        @Override
                        public void onConfirm() {
                            isNotPressed = true;
                            gotoBleedActivity();
                        }

                        @Override
                        public void onCancel() {
                            checkStep2();
                        }
                    })
                    .show();
            // Runs right after the dialog is shown rather than after a choice is made, so the
            // start button is accepted again while the dialog is open.
            isNotPressed = true;
        } else {
            checkStep2();
        }
    }

    /**
     * Decides whether to warn about timing before an LH test, always ending in `checkStep2`
     * directly or after a dialog is confirmed.
     */
    private void checkStep1LhOther() {

        Date date = new Date();
        UserInfo userInfo = BaseApplication.getUserInfo();

        if (userInfo != null) {
            // A negative value means now is still earlier than the user's ovulation-before-day
            // moment, so no timing warning applies.
            long ovulationBeforeDay = date.getTime() - userInfo.getOvulationBeforeDay();
            if (ovulationBeforeDay < 0) {

                checkStep2();
                return;
            }
            // Milliseconds left until the ovulation day; this is negative once that day has
            // passed.
            long ovulationDay = userInfo.getOvulationDay() - date.getTime();
            TestingService testingService = new TestingService(activity);
            List<TestDataResult> testDataResults = testingService.queryResultData(testDataStage);
            boolean hasData = false;
            if (testDataResults != null && testDataResults.size() != 0) {
                hasData = true;
            }

            // Two days in milliseconds is 24*60*60*1000*2 = 172,800,000, which fits in an int.
            // With no stored results and less than this left, the ovulation-miss dialog is shown.
            if (ovulationDay < 24 * 60 * 60 * 1000 * 2 && !hasData) {
                new VelnodorConfirmDialog(activity, R.layout.dialog_ovulation_miss)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkStep2();
                            }
                        })
                        .show();
            } else if (!hasData) {
                checkStep2();
                return;
            } else {
                // Starting at 0 means the first result always replaces it, so `testTime` ends as
                // the newest test time among the results.
                long testTime = 0L;
                boolean isCode132 = false;
                for (TestDataResult testDataResult : testDataResults) {

                    if (testDataResult.getTestTime().getTime() > testTime) {
                        testTime = testDataResult.getTestTime().getTime();
                    }

                    if (testDataResult.getServerCode() == 132) {
                        isCode132 = true;
                    }
                }

                Log.e("LH", "testTime: " + TimeUtil.getDateTime(testTime));
                Log.e("LH", "nowDate: " + TimeUtil.getDateTime(date.getTime()));
                Log.e("LH", "isCode132: " + isCode132);

                // With a code-132 result the limit is 24 hours (86,400,000 ms). For example, a
                // newest test 25 hours ago gives 90,000,000 ms, which is over the limit, so the
                // over-24 dialog is shown.
                if (isCode132 && date.getTime() - testTime > 1000 * 60 * 60 * 24) {
                    new VelnodorConfirmDialog(activity, R.layout.dialog_test_over_24)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkStep2();
                                }
                            })
                            .show();
                    // Returning here prevents the 28-hour check below from also showing a dialog.
                    return;
                }

                // Without code 132 the limit is 28 hours (100,800,000 ms). For example, 30 hours
                // since the newest test gives 108,000,000 ms and shows the over-28 dialog, while
                // 27 hours proceeds.
                if (!isCode132 && date.getTime() - testTime > 1000 * 60 * 60 * 28) {
                    new VelnodorConfirmDialog(activity, R.layout.dialog_test_over_28)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkStep2();
                                }
                            })
                            .show();
                    return;
                }

                checkStep2();
            }
        } else {
            checkStep2();
        }
    }

    /**
     * Loads the stage's results, picks one via `getFirstAvailableData`, and measures the hours
     * from its time until now to decide whether to warn.
     */
    private void checkStep1Hcg() {
        TestingService testingService = new TestingService(activity);
        List<TestDataResult> testDataResultList = testingService.queryResultData(testDataStage);
        TestDataResult testDataResult = TestDataResultUtil.getFirstAvailableData(testDataResultList);

        long hour = TestDataResultUtil.getIntervalHours(testDataResult, new Date().getTime());

        // More than 60 hours shows the HCG dialog, whose button continues the flow. Exactly 60 or
        // fewer proceeds without a dialog.
        if (hour > 60) {
            new DialogHcg60(activity)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkStep2();
                        }
                    })
                    .show();
            // As in the LH check, the start button is re-enabled as soon as the dialog is shown.
            isNotPressed = true;
        } else {
            checkStep2();
        }
    }

    /**
     * 需要验证设备时先扫码，否则直接进入测试
     */
    private void checkStep2() {
        // When no verified device is cached, the user must scan one first. The scan result comes
        // back through `onActivityResult`, which verifies it and eventually launches the test.
        if (isNeedVerifyDevice()) {
            // Leaving for the scan screen must not keep the start button locked if the user backs
            // out.
            isNotPressed = true;
            openScan();
        } else {
            gotoTestActivity();
        }
    }

    /**
     * 绑定后展示
     */
    private void showDeviceSaveSuccessDialog() {
        // The dialog's button is the only way into the test after a successful device binding.
        new DeviceSaveSuccessDialog(activity)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoTestActivity();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view ID: new-period shortcut, start button, and the two views that open
        // the results history.
        switch (v.getId()) {
            case R.id.home_new_period:
                // Blocks recording a new period while the countdown testing service, looked up by
                // its class name, is running.
                if (ToolUtil.isServiceRunning(activity,
                        "com.velnodor.suregna.service.CountDownTestingService")) {
                    Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                activity.gotoNextActivity(TestHomeActivity.class.getName(),
                        NewPeriodActivity2.class.getName());
                break;
            case R.id.start_test_button:


                // 点击开始按钮时，检测内存中是否有尚未完成的流程，如果有，直接进入
                TestRecord testRecord = TestRecordManager.getTestRecord();

                // No record, an empty record, or a status of 14 or higher counts as no unfinished
                // test, so a new check flow starts. Any status below 14 resumes the existing test.
                if (testRecord == null || testRecord.isEmpty()
                        || testRecord.getRecordTestStatus() >= 14) {

                    if (isNotPressed) {
                        isNotPressed = false;
                        checkStep1();
                    }
                } else {
                    // A resumable record of a different type, or one with no type, is never
                    // resumed from this card.
                    if (testRecord.getTestType() == null
                            || !testType.getTestTypeEnName().equalsIgnoreCase(
                            testRecord.getTestType().getTestTypeEnName())) {
                        showTestErrorDialog();
                        return;
                    }

                    // Status 13 (below 14 from the check above) goes to the waiting-for-result
                    // screen. For example, 13 opens the waiting page and 12 reopens the test
                    // manager.
                    if (testRecord.getRecordTestStatus() >= 13) {
                        // 跳转到返回结果等待页面
                        if (BaseApplication.isEsp32()) {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(),
                                    TestWaitingResultEsp32Activity.class.getName(), null);
                        } else {
                            activity.gotoNextActivity(TestHomeActivity.class.getName(),
                                    TestWaitingResultActivity.class.getName(), null);
                        }
                    } else if (testRecord.getRecordTestStatus() < 13) {
                        // 重新进入测试页面
                        if (BaseApplication.isEsp32()) {
                            // The ESP32 and classic test managers take the same bundle: the
                            // record's saved testing parameters and reagent response, so the test
                            // resumes where it stopped.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("testingParam", testRecord.getTestingParamVo());
                            bundle.putSerializable("reagentResponse",
                                    testRecord.getReagentResponse());
                            activity.gotoNextActivity(TestHomeActivity.class.getName(),
                                    TestManagerEsp32Activity.class.getName(), bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("testingParam", testRecord.getTestingParamVo());
                            bundle.putSerializable("reagentResponse",
                                    testRecord.getReagentResponse());
                            activity.gotoNextActivity(TestHomeActivity.class.getName(),
                                    TestManagerActivity.class.getName(), bundle);
                        }
                    }
                }
                break;
            case R.id.start_test_more:
            case R.id.textView12: // 进入更多通用
                // `embryo` opens the new chart only when the user's profile enables the new HCG
                // UI; otherwise it falls through to the generic result page.
                if ("embryo".equalsIgnoreCase(testType.getTestTypeEnName())
                        && BaseApplication.getUserInfo().isHcgNewUi()) {
                    //进入hcg新检测数据界面
                    activity.gotoNextActivity(TestHomeActivity.class.getName(),
                            HcgTestResultChartActivity.class.getName());
                } else if ("layegg".equalsIgnoreCase(testType.getTestTypeEnName())) {
                    //进入lh新检测数据界面
                    activity.gotoNextActivity(TestHomeActivity.class.getName(),
                            LhTestResultActivity.class.getName());
                } else { //其他两项
                    // For the generic result page, only the type and stage are placed in the
                    // bundle.
                    Bundle bundle = new Bundle();
                    TestingParamVo tpvo = new TestingParamVo();
                    tpvo.setTestType(testType);
                    tpvo.setResultPlans(planResultList);
                    bundle.putSerializable("testType", testType);
                    bundle.putSerializable("testDataStage", testDataStage);

                    activity.gotoNextActivity(TestHomeActivity.class.getName(),
                            TestResultActivity.class.getName(), bundle);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * LH 检测前检查：临近经期时先提示，否则进入其他检查
     */
    private void doSomething4Lh() {
        // Same near-bleed check as `checkStep1Lh`, but it continues into `doOther`, which ends in
        // `gotoTestActivity` without a device check.
        if (BaseApplication.getUserInfo().isNearBleedDay()) {
            new BleedWarningDialog(activity)
                    .setOnClickListener(new BleedWarningDialog.OnClickListener() {
                        @Override
                        public void onConfirm() {
                            gotoBleedActivity();
                        }

                        @Override
                        public void onCancel() {
                            doOther();
                        }
                    })
                    .show();
        } else {
            doOther();
        }
    }

    /**
     * Mirrors the timing rules of `checkStep1LhOther` with the same two-day, 24-hour and 28-hour
     * limits, but each path ends in `gotoTestActivity` instead of `checkStep2`.
     */
    private void doOther() {

        Date date = new Date();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo != null) {
            long ovulationBeforeDay = date.getTime() - userInfo.getOvulationBeforeDay();
            if (ovulationBeforeDay < 0) {
                gotoTestActivity();
                return;
            }
            long ovulationDay = userInfo.getOvulationDay() - date.getTime();
            TestingService testingService = new TestingService(activity);
            List<TestDataResult> testDataResults = testingService.queryResultData(testDataStage);
            boolean hasData = false;
            if (testDataResults != null && testDataResults.size() != 0) {
                hasData = true;
            }

            // Same limit of 172,800,000 ms as in `checkStep1LhOther`: fewer than two days to
            // ovulation with no stored results shows the miss warning.
            if (ovulationDay < 24 * 60 * 60 * 1000 * 2 && !hasData) {
                new VelnodorConfirmDialog(activity, R.layout.dialog_ovulation_miss)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoTestActivity();
                            }
                        })
                        .show();
            } else if (!hasData) {
                gotoTestActivity();
                return;
            } else {
                // Tracks the newest test time and whether any result has code 132, which selects
                // the 24-hour or 28-hour limit below.
                long testTime = 0L;
                boolean isCode132 = false;
                for (TestDataResult testDataResult : testDataResults) {

                    if (testDataResult.getTestTime().getTime() > testTime) {
                        testTime = testDataResult.getTestTime().getTime();
                    }

                    if (testDataResult.getServerCode() == 132) {
                        isCode132 = true;
                    }
                }

                Log.e("LH", "testTime: " + TimeUtil.getDateTime(testTime));
                Log.e("LH", "nowDate: " + TimeUtil.getDateTime(date.getTime()));
                Log.e("LH", "isCode132: " + isCode132);

                // 24-hour limit when a code-132 result exists; the early return keeps the 28-hour
                // dialog from also appearing.
                if (isCode132 && date.getTime() - testTime > 1000 * 60 * 60 * 24) {
                    new VelnodorConfirmDialog(activity, R.layout.dialog_test_over_24)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoTestActivity();
                                }
                            })
                            .show();
                    return;
                }

                // 28-hour limit when no code-132 result exists.
                if (!isCode132 && date.getTime() - testTime > 1000 * 60 * 60 * 28) {
                    new VelnodorConfirmDialog(activity, R.layout.dialog_test_over_28)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoTestActivity();
                                }
                            })
                            .show();
                    return;
                }

                gotoTestActivity();
            }
        } else {
            gotoTestActivity();
        }
    }

    /**
     * Opens the new-period screen; used when the user confirms the near-bleed warning.
     */
    private void gotoBleedActivity() {
        activity.gotoNextActivity(TestHomeActivity.class.getName(),
                NewPeriodActivity2.class.getName());
    }

    /**
     * Final step of every start path that does not scan. It hands the current type, plans and
     * results to `gotoStartTestActivity`, which chooses the test screen.
     */
    private void gotoTestActivity() {
        // 在内存中直接构造TestPlanResult
        TestPlanResult testPlanResult = new TestPlanResult();
        // 设置测试状态为：检测中
        testPlanResult.setStatus(1);

        // 构造传递参数
        TestingParamVo paramVo = new TestingParamVo();
        // A fresh parameter object is built so that stage data, which the fragment holds, is not
        // passed along; only the type, plans and results are.
        paramVo.setTestType(testType);

        paramVo.setResultPlans(planResultList);
        paramVo.setResultDatas(resultDataList);
        activity.gotoStartTestActivity(TestHomeActivity.class.getName(), paramVo, null);
    }

    // 跳转到下一个activity
    private void gotoNextActivity() {
        // 如果当前的测试是“牛奶”，则在此直接跳转到乳房选择页面
        if (testType.getTestTypeEnName().equalsIgnoreCase("milk")) {
            // 在内存中直接构造TestPlanResult
            TestPlanResult testPlanResult = new TestPlanResult();
            // 设置测试状态为：检测中
            testPlanResult.setStatus(1);

            // 构造传递参数
            TestingParamVo paramVo = new TestingParamVo();
            paramVo.setTestType(testType);

            paramVo.setResultPlans(planResultList);
            paramVo.setResultDatas(resultDataList);

            Bundle bundle = new Bundle();
            // Same key `testingParam` that `initParam` reads, so the receiving screen can unpack
            // it the same way.
            bundle.putSerializable("testingParam", paramVo);

            activity.gotoNextActivity(TestHomeActivity.class.getName(),
                    BreastSelectActivity.class.getName(), bundle);
        }
        // 如果是：排卵，进入
        else if (testType.getTestTypeEnName().equals("layegg")) {
            doSomething4Lh();

        } else if (testType.getTestTypeEnName().equals("embryo")) {

            doSomething4Hcg();
        }
        // 其他类型（如“怀孕”）
        else {

            // 在内存中直接构造TestPlanResult
            final TestPlanResult testPlanResult = new TestPlanResult();
            // 设置测试状态为：检测中
            testPlanResult.setStatus(1);

            // 构造传递参数
            TestingParamVo paramVo = new TestingParamVo();
            paramVo.setTestType(testType);

            paramVo.setResultPlans(planResultList);
            paramVo.setResultDatas(resultDataList);

            // 根据测试类型跳转到指定页面
            activity.gotoStartTestActivity(TestHomeActivity.class.getName(), paramVo, null);
        }
    }

    /**
     * Same 60-hour rule as `checkStep1Hcg`, ending in `gotoTestActivity` instead of going through
     * the device check.
     */
    private void doSomething4Hcg() {
        TestingService testingService = new TestingService(activity);
        List<TestDataResult> testDataResultList = testingService.queryResultData(testDataStage);
        TestDataResult testDataResult = TestDataResultUtil.getFirstAvailableData(testDataResultList);

        long hour = TestDataResultUtil.getIntervalHours(testDataResult, new Date().getTime());

        if (hour > 60) {
            new DialogHcg60(activity)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoTestActivity();
                        }
                    })
                    .show();
        } else {
            gotoTestActivity();
        }
    }

    /**
     * Verification is needed exactly when the application holds no device from the server. A
     * cached device skips the scan.
     */
    private boolean isNeedVerifyDevice() {
        UserInfo userInfo = BaseApplication.getUserInfo();

        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            return true;
        }

        return false;
    }

    /**
     * 打开扫码页面
     */
    public void openScan() {
        // Request code 0 matches the only case handled in `onActivityResult`. The `scanType` flag
        // is passed to the capture screen.
        Intent intent = new Intent();
        intent.setClass(activity, CaptureActivity.class);
        intent.putExtra("scanType", true);
        startActivityForResult(intent, 0);
    }


    /**
     * 扫描二维码返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Every failure path, whether there is no result intent or no device code, ends with
            // the same not-found toast and no verification.
            case 0:
                if (data == null) {
                    Toast.makeText(activity,
                            R.string.device_text_not_found,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The capture screen returns the code as a serializable extra under `deviceCode`,
                // cast here to a String.
                String deviceNo = (String) data.getSerializableExtra("deviceCode");

                if (deviceNo == null) {
                    Toast.makeText(activity,
                            R.string.device_text_not_found,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                deviceVerifyByHttp(deviceNo);
                break;
            default:
                break;
        }
    }

    /**
     * Queries the server for the scanned device number, using a header built from the stored token
     * and that same number.
     */
    private void deviceVerifyByHttp(final String deviceNo) {

        HttpClient4Server.getDeviceStatus(PhoneUtils.getHeader(activity.getApplicationContext(),
                null, BaseApplication.getUser_2().getToken(), deviceNo), deviceNo, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp ：getDeviceStatus success： " + result);
                // The JSON body is mapped onto `DeviceFromServer`; a null result is treated as an
                // unknown device.
                DeviceFromServer deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);

                if (deviceFromServer != null) {
                    int deviceConnType = deviceFromServer.getDeviceConnType();

                    // Only WiFi, Bluetooth and ESP32 connection types are accepted. Any other
                    // value shows the not-found toast and stops the flow.
                    if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI
                            || deviceConnType == UserInfo.DEVICE_CONN_TYPE_BT
                            || deviceConnType == UserInfo.DEVICE_CONN_TYPE_ESP32) {
                        // Caches the device first, so the next tap finds it and
                        // `isNeedVerifyDevice` returns false.
                        DeviceRecordManager.setDeviceFromServer(activity.getApplicationContext(),
                                deviceFromServer);
                        saveDevice(deviceConnType, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());
                    } else {
                        Toast.makeText(activity,
                                R.string.device_text_not_found,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity,
                            R.string.device_text_not_found,
                            Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Matches the text of the error. Anything containing 401 sends the user to log in
                // again, and every other error shows not found.
                if (ex.toString().contains("401")) {
                    goToLoginActivity();
                } else {
                    Toast.makeText(activity,
                            R.string.device_text_not_found,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Starts the login screen on top of the current stack.
     */
    private void goToLoginActivity() {

        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        startActivity(intent);
    }

    // 旧版保存设备
    private void saveDevice(String deviceNo) {
        int tempDeviceConnType;
        // 编号短于11位且不以"18"开头的设备
        if (deviceNo.length() < 11 && !deviceNo.startsWith("18")) {
            tempDeviceConnType = UserInfo.DEVICE_CONN_TYPE_BT;
        } else {
            // 记录设备编号
            DeviceRecordManager.setLastDeviceNo(getContext(), deviceNo);
            tempDeviceConnType = UserInfo.DEVICE_CONN_TYPE_WIFI;
        }
        // 记录设备连接类型（检测仪类型）
        UserInfoService userInfoService = new UserInfoService(activity);
        // The connection type is written to the stored user profile only if one exists, and the
        // flow continues either way.
        UserInfo userInfo = userInfoService.queryUserInfo();

        if (userInfo != null) {
            userInfo.setDeviceConnType(tempDeviceConnType);
            userInfoService.modifyUserInfo(userInfo);
        }

        gotoNextActivity();
    }

    /**
     * Stores the last device number only for WiFi, then saves the given connection type and
     * continues through `gotoNextActivity`.
     */
    private void saveDevice(int deviceConnType, String deviceNo) {
        if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            DeviceRecordManager.setLastDeviceNo(getContext(), deviceNo);
        }
        // 记录设备连接类型（检测仪类型）
        UserInfoService userInfoService = new UserInfoService(activity);
        UserInfo userInfo = userInfoService.queryUserInfo();

        if (userInfo != null) {
            userInfo.setDeviceConnType(deviceConnType);
            userInfoService.modifyUserInfo(userInfo);
        }

        gotoNextActivity();
    }

    // 保存设备并提示绑定成功
    private void saveDevice(int deviceConnType, String deviceNo, int proId) {

        // Unlike the two-argument overload, this records the number for every accepted connection
        // type, not only WiFi.
        DeviceRecordManager.setLastDeviceNo(getContext(), deviceNo);

        // 记录设备连接类型（检测仪类型）
        UserInfoService userInfoService = new UserInfoService(activity.getApplicationContext());
        UserInfo userInfo = userInfoService.queryUserInfo();

        if (userInfo != null) {
            userInfo.setDeviceConnType(deviceConnType);
            userInfo.setDeviceSubConnType(proId);
            userInfoService.modifyUserInfo(userInfo);
        }

        // The dialog's button calls `gotoTestActivity`, so the test starts only after the binding
        // is acknowledged.
        showDeviceSaveSuccessDialog();
    }
}
