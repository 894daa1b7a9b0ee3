/*
 * Shows the result screen for one finished test, built from a serialized TestFinishVo in the
 * fragment arguments. After the views are bound, initData takes the first current result and shows
 * the next plan time unless the user counts as ovulated. It then hands that result to onLoadData,
 * which fills text and image from the result's JSON show info, restyles the screen for "embryo"
 * tests and may switch to consultation mode. For "layegg" tests it also schedules calendar
 * reminders, asking for calendar permission first when write access is missing. The single button
 * moves between three listeners: back to home, on to a history result screen, or to consultation;
 * MyListener puts the history listener back once it is used.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.BaseUtil;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.history.TestResultActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.base.BaseVcFragment;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.framework.ui.activity.HcgTestResultChartActivity;
import com.velnodor.suregna.framework.ui.activity.LhTestResultActivity;
import com.velnodor.suregna.framework.ui.dialog.DialogHcgDiluteChange;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.HcgUtils;
import com.velnodor.suregna.framework.utils.LhTestData158Util;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.ToolUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The host must be a BaseCurrentTestResultActivity, because getActivity() is cast to that type and
 * its gotoNextActivity and enableReturn are called directly.
 */
public class CurrentTestResultFragment extends BaseVcFragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * Set at the start of initData; the click listeners, onLoadData and the permission callbacks
     * all read it.
     */
    private BaseCurrentTestResultActivity activity;
    protected TextView textTime;
    protected TextView textTitle;
    protected TextView textSubTitle;
    protected TextView textReagentName;
    protected TextView textValue;
    protected TextView textPregnancyForecastExp;
    protected TextView textPregnancyRate;
    protected TextView textPregnancyForecast;
    protected NestedScrollView imageBackground;
    protected ImageView imageResult;
    protected Button btnReturn;
    protected View view1;
    protected View view2;
    protected View view3;
    protected View view4;
    protected View view5;
    protected TextView textPregnancyRateTitle;
    protected TextView textPregnancyForecastTitle;
    protected TextView textValueTitle;
    //排卵预测
    protected TextView textPlan;
    protected TextView textPlanTitle;
    protected View view6;
    protected TextView textTimeTitle;
    protected TextView textReagentNameTitle;
    //重要提示 尿Hcg空值
    private TextView textImportant;

    /**
     * Empty public constructor the framework needs to recreate the fragment; newInstance is the
     * way to attach the arguments.
     */
    @SuppressWarnings("unused")
    public CurrentTestResultFragment() {
    }

    @Override
    protected int layoutId() {
        // Every id looked up in initView must exist in this layout, or findViewById returns null
        // and the later setText calls fail.
        return R.layout.fragment_test_result_2_7_5;
    }

    /**
     * 初始化控件，将关联成员变量
     *
     * @param view
     */
    protected void initView(View view) {
        // Only binds views; all text, colors and visibility are set later from initData and
        // onLoadData.
        textTime = view.findViewById(R.id.text_finish_tip);
        textTitle = view.findViewById(R.id.text_finish_title);
        textSubTitle = view.findViewById(R.id.text_finish_subtitle);
        textReagentName = view.findViewById(R.id.reagent_name);
        textValue = view.findViewById(R.id.text_finish_value);
        textPregnancyRate = view.findViewById(R.id.text_pregnancy_rate);
        textPregnancyForecast = view.findViewById(R.id.text_pregnancy_forecast);
        textPregnancyForecastExp = view.findViewById(R.id.textExp);
        textPregnancyRateTitle = view.findViewById(R.id.text4);
        textPregnancyForecastTitle = view.findViewById(R.id.text5);
        textTimeTitle = view.findViewById(R.id.text1);
        textReagentNameTitle = view.findViewById(R.id.text2);
        textValueTitle = view.findViewById(R.id.text3);
        imageBackground = view.findViewById(R.id.nestedScrollView);
        imageResult = view.findViewById(R.id.imageView_finish_image);
        btnReturn = view.findViewById(R.id.button_start);
        // Default label; onLoadData may replace it with the consultation label, and MyListener
        // sets it back.
        btnReturn.setText("完成");
        view1 = view.findViewById(R.id.vLine1);
        view2 = view.findViewById(R.id.vLine2);
        view3 = view.findViewById(R.id.vLine3);
        view4 = view.findViewById(R.id.vLine4);
        view5 = view.findViewById(R.id.vLine5);
        //排卵预测
        textPlanTitle = view.findViewById(R.id.text6);
        textPlan = view.findViewById(R.id.text_next_plan_time);
        view6 = view.findViewById(R.id.vLine6);
        // Hidden for embryo results in onLoadData, then shown only by showHcgNoValue.
        textImportant = (TextView) view.findViewById(R.id.textImportant);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content is loaded on each view creation, so a recreated view reloads everything from the
        // arguments.
        initData();
    }

    /**
     * The bundle should hold a serializable TestFinishVo under "testFinishVo"; without it the
     * screen keeps the layout defaults and the button only goes home.
     */
    public static Fragment newInstance(Bundle bundle) {
        Fragment fragment = new CurrentTestResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initData() {
        activity = (BaseCurrentTestResultActivity) getActivity();
        Bundle bundle = getArguments();

        // This home listener stays only when the arguments or the TestFinishVo are missing; it is
        // replaced below once a TestFinishVo is found.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.gotoNextActivity(activity.getClass().getName(), TestHomeActivity.class.getName());
                activity.finish();
            }
        });

        if (bundle == null) {
            return;
        }
        //接收试纸选择、试纸测试数据
        testFinishVo = (TestFinishVo) bundle.getSerializable("testFinishVo");
        if (testFinishVo == null) {
            return;
        }
        // With a result to show, the button opens the history result screen through listenerReturn
        // instead.
        btnReturn.setOnClickListener(listenerReturn);
        /*
         * 查询排卵预测时间：存在则显示；卵巢已排卵则隐藏
         */
        if (testFinishVo.getCurrentResultDataList() != null && (testFinishVo.getCurrentResultDataList().size() != 0)) {
            TestPlanResult nextResultTestPlan = null;//排卵预测时间
            // Only the first plan returned for this test type is shown.
            List<TestPlanResult> planList = new HomeService(activity.getApplicationContext()).queryResultPlan(testFinishVo.getTestType());
            if (planList != null && planList.size() > 0) {
                nextResultTestPlan = planList.get(0);//设定【下一次排卵预测时间】
            }
            if (nextResultTestPlan != null) {
                textPlanTitle.setVisibility(View.VISIBLE);
                textPlan.setVisibility(View.VISIBLE);
                textPlan.setText(TimeUtil.getTime(nextResultTestPlan.getPlanTime(), "yyyy-MM-dd HH:mm"));
            }
            // This runs after the plan is shown, so an ovulated "layegg" user has a plan that was
            // just displayed hidden again.
            if (testFinishVo.getTestType().getTestTypeEnName().equalsIgnoreCase("layegg") && isUserOvulated()) {
                textPlanTitle.setVisibility(View.GONE);
                textPlan.setVisibility(View.GONE);
            }
            // Only the first result in the list is displayed.
            onLoadData(testFinishVo.getTestType(), testFinishVo.getCurrentResultDataList().get(0));
            if (testFinishVo.getTestType().getTestTypeEnName().equalsIgnoreCase("layegg")) {
                RxPermissions rxPermissions = new RxPermissions(activity);
                // Only write access is checked here, while the request below asks for both read
                // and write calendar access.
                boolean accressCalendar = rxPermissions.isGranted(Manifest.permission.WRITE_CALENDAR);
                if (accressCalendar) {
                    ToolUtil.sendAlarmByPlanTime(activity.getApplicationContext());
                } else {
                    // Without access, a dialog explains why, and its OK button starts the runtime
                    // permission request.
                    ToolUtil.buildPermissionAlertDialog(activity, getString(R.string.dialog_title_warning), "测试提醒服务，需要申请日历提醒读写权限,请允许系统授权。", getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            permissionRemindTest();//请求读写日历提醒权限
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * 测试提醒，授权日历读写权限
     */
    void permissionRemindTest() {
        // RxPermissions emits a single Boolean for a multi-permission request, true only when all
        // of them are granted; only then are reminders scheduled, and refusal or errors are
        // ignored.
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
                .safeSubscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean accept) {
                        if (accept) {
                            ToolUtil.sendAlarmByPlanTime(activity.getApplicationContext());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /*
     * 卵巢是否完成过排卵
     */
    boolean isUserOvulated() {
        // Returns true only when user info exists, its ovulation-after time is already past, and a
        // "layegg" stage holds a result with server code 133, 145 or 146; every other path returns
        // false.
        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo == null)
            return false;
        // Both values are milliseconds, as with Date.getTime(); for example, a stored time one
        // hour ahead gives a positive difference and false without any query.
        if (userInfo != null && userInfo.getOvulationAfterDay() - new Date().getTime() >= 0) {
            return false;
        }
        TestingService testingService = new TestingService(activity.getApplicationContext());
        List<TestDataStage> testDataStages = testingService.queryStageDatas();
        if (testDataStages != null && testDataStages.size() != 0) {
            for (TestDataStage testDataStage : testDataStages) {
                if (testDataStage.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("layegg")) {
                    List<TestDataResult> testDataResults = testingService.queryResultData(testDataStage);
                    if (testDataResults != null && testDataResults.size() != 0) {
                        for (TestDataResult testDataResult : testDataResults) {
                            if (testDataResult.getServerCode() == 133
                                    || testDataResult.getServerCode() == 145
                                    || testDataResult.getServerCode() == 146) {
                                return true;
                            }
                        }
                    } else {
                        // The first "layegg" stage with no results ends the search with false,
                        // even if a later stage would match.
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void showHcgNoValue(TestDataResult testDataResult, boolean isDilute) {
        // Acts only on server code 156; the diluted flag picks the second warning text, and any
        // other code leaves textImportant unchanged.
        if (testDataResult != null) {
            if (testDataResult.getServerCode() == 156) {//No Value
                textImportant.setVisibility(View.VISIBLE);
                if (isDilute) {
                    textImportant.setText(R.string.hcg_result_no_value_warnning_2);
                } else {
                    textImportant.setText(R.string.hcg_result_no_value_warnning_1);
                }
            }
        }
    }

    /**
     * listenerReturn reads this at click time, so initData must set it before attaching that
     * listener.
     */
    private TestFinishVo testFinishVo;

    /**
     * Fills the screen in four passes: shared fields from the show info JSON, an embryo block for
     * colors, dilution and the plan check, a consultation check for embryo and layegg, and a
     * second embryo consultation check. Later passes overwrite texts and the button listener set
     * by earlier ones.
     */
    private void onLoadData(BaseTestType baseTestType, TestDataResult testDataResult) {
        ShowInfoResponse showInfoResponse = null;
        if (baseTestType == null || testDataResult == null) {
            return;
        }

        PaperResponse paperResponse = BaseApplication.getPaper(testDataResult.getPaperCode());
        String value = BaseUtil.formatTestValue(testDataResult.getValue());
        TestDataResult hcgResultData = testDataResult;
        try {
            // A parse failure is only logged; showInfoResponse stays null, the shared block is
            // skipped and the embryo passes still run.
            showInfoResponse = JSON.parseObject(testDataResult.getShowInfo(), ShowInfoResponse.class);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        if (showInfoResponse != null) {
            Glide.with(activity).load(showInfoResponse.getImgUrl()).into(imageResult);
            textTitle.setText(showInfoResponse.getTitle());
            textSubTitle.setText(showInfoResponse.getSubtitle());
            textTime.setText(TimeUtil.getTime(testDataResult.getTestTime()));
            textReagentName.setText(paperResponse == null ? "" : paperResponse.getTitle());
            textValue.setText(value);
            // Overflowing values get a trailing plus; for example, a formatted value of "25" shows
            // as "25+".
            if (testDataResult.isOverflow()) {
                textValue.setText(value + "+");
            }
            textPregnancyForecast.setText("");
            textPregnancyForecastExp.setText("");
            if (showInfoResponse.getBrief() != null) {
                textPregnancyForecast.setText(showInfoResponse.getBrief().getText());
                textPregnancyForecastExp.setText(showInfoResponse.getBrief().getExp());
            }
            String resultSuggsst = ToolUtil.getResultSuggest(testDataResult.getResultRateText());
            // Cleared first so a null suggestion leaves an empty field instead of layout text.
            textPregnancyRate.setText("");
            if (resultSuggsst != null) {
                textPregnancyRate.setText(resultSuggsst);
            }
            // For a "layegg" result with server code 158, the value shows as "<2". The forecast
            // comes from a related result that LhTestData158Util picks from the active "layegg"
            // stage, and that result's show info also drives the consultation check below.
            if (baseTestType.getTestTypeEnName().equalsIgnoreCase("layegg") && testDataResult.getServerCode() == 158) {
                textValue.setText("<2");
                //提取进行中阶段的所有数据
                HomeService homeService = new HomeService(BaseApplication.getApplication());
                List<TestDataStage> stageDataList = homeService.getStageDataAll();
                List<TestDataResult> hcgStageData = null;
                for (TestDataStage stageData : stageDataList) {
                    // Status 1 marks the stage used, and only the first match is read; with no
                    // match, getTarget receives null.
                    if (stageData.getStatus() == 1 && stageData.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("layegg")) {
                        hcgStageData = homeService.getResultDataList(stageData);
                        break;
                    }
                }
                hcgResultData = LhTestData158Util.getTarget(hcgStageData, testDataResult);
                textPregnancyForecast.setText(hcgResultData.getResultText());
            }
        }
        // True when the active embryo stage holds at most one result; it later forces the
        // consultation button.
        boolean hasWeiKong = false;
        if (baseTestType.getTestTypeEnName().equalsIgnoreCase("embryo")) {
            HomeService homeService = new HomeService(BaseApplication.getApplication());
            List<TestDataStage> stageDataList = homeService.getStageDataAll();
            List<TestDataResult> resultDataList = null;
            for (TestDataStage stageData : stageDataList) {
                if (stageData.getStatus() == 1 && stageData.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("embryo")) {
                    resultDataList = homeService.getResultDataList(stageData);
                    break;
                }
            }
            // A null list, meaning no active embryo stage, leaves the flag false.
            if (resultDataList != null && resultDataList.size() <= 1) {
                hasWeiKong = true;
            }
            if (testDataResult.getServerCode() == 156) {//No Value
                textValue.setText("-");
            }
            // Hidden here so that only showHcgNoValue, further down, can show it again.
            textImportant.setVisibility(View.GONE);
            imageBackground.setBackgroundResource(R.drawable.pic_hcg_result);
            // Every section title, divider and the button get the same embryo color.
            int embryoColor = getResources().getColor(R.color.embryo);
            textTimeTitle.setTextColor(embryoColor);
            textReagentNameTitle.setTextColor(embryoColor);
            textValueTitle.setTextColor(embryoColor);
            textPregnancyRateTitle.setTextColor(embryoColor);
            textPregnancyForecastTitle.setTextColor(embryoColor);
            btnReturn.setBackgroundColor(embryoColor);
            view1.setBackgroundColor(embryoColor);
            view2.setBackgroundColor(embryoColor);
            view3.setBackgroundColor(embryoColor);
            view4.setBackgroundColor(embryoColor);
            view5.setBackgroundColor(embryoColor);
            view6.setBackgroundColor(embryoColor);
            textPregnancyRateTitle.setText(R.string.test_result_detail_text_10);
            textPregnancyForecastTitle.setText(R.string.test_result_detail_text_11);
            textValueTitle.setText(R.string.test_result_detail_text_12);
            boolean isDilute = testDataResult.isDiluted();
            Integer diluteMethod = testDataResult.getDiluteMethod();
            // The method decides the rate text. Values 1 to 99 show the number with one suffix (5
            // gives "5" plus text_3), and values above 100 show the excess with another (105 gives
            // "5" plus text_4). 0 shows text_5, while -1 and null fall back to the isDiluted flag;
            // exactly 100 and other negatives keep the earlier rate text.
            if (diluteMethod != null) {
                if (diluteMethod >= 1 && diluteMethod < 100) {
                    String ratio = diluteMethod + getString(R.string.test_diluteMethod_text_3);
                    textPregnancyRate.setText(ratio);
                } else if (diluteMethod > 100) {
                    String ratio = (diluteMethod - 100) + getString(R.string.test_diluteMethod_text_4);
                    textPregnancyRate.setText(ratio);
                } else if (diluteMethod == 0) {
                    textPregnancyRate.setText(R.string.test_diluteMethod_text_5);
                } else if (diluteMethod == -1) {
                    if (isDilute) {
                        textPregnancyRate.setText(R.string.test_diluteMethod_text_6);
                    } else {
                        textPregnancyRate.setText(R.string.test_diluteMethod_text_5);
                    }
                }
            } else {
                if (isDilute) {
                    textPregnancyRate.setText(R.string.test_diluteMethod_text_6);
                } else {
                    textPregnancyRate.setText(R.string.test_diluteMethod_text_5);
                }
            }
            // A result counts as diluted when flagged or when any positive method is stored.
            showHcgNoValue(testDataResult, isDilute || (diluteMethod != null && diluteMethod > 0));
            /*
             * 检测当前用户：稀释比列是否 与hcg.planData.diluteMethod 保持一致
             */
            List<TestPlanResult> resultAllPlan = homeService.getResultPlanAll();
            TestPlanResult hcgPlanResult = null;
            for (TestPlanResult planResult : resultAllPlan) {//尿妊娠
                if ("embryo".equals(planResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())) {
                    hcgPlanResult = planResult;
                    break;
                }
            }
            if (hcgPlanResult != null) {
                Integer planDilutemethod = HcgUtils.getDiluteMethodFromPlan(hcgPlanResult);
                if (planDilutemethod != null && diluteMethod != null) {//稀释比列检测
                    // The dialog appears only when both the plan and the result have a method and
                    // the two differ.
                    if (diluteMethod.intValue() != planDilutemethod.intValue()) {
                        showDiluteMethodChangeDialog(planDilutemethod, diluteMethod, hcgPlanResult.getPlanTime());
                    }
                }
            }
        }

        //resultType 1: 需要咨询
        if (baseTestType.getTestTypeEnName().equalsIgnoreCase("embryo") || baseTestType.getTestTypeEnName().equalsIgnoreCase("layegg")) {
            // When hcgResultData has code 158, its show info replaces the current one; otherwise
            // the earlier parse is reused.
            if (hcgResultData.getServerCode() == 158) {
                try {
                    showInfoResponse = JSON.parseObject(hcgResultData.getShowInfo(), ShowInfoResponse.class);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
            if (showInfoResponse != null && showInfoResponse.getResultType() == 1) {
                if (activity != null) {
                    activity.enableReturn(false);
                    btnReturn.setText("去咨询");
                    btnReturn.setOnClickListener(new MyListener(getContext(), showInfoResponse.getMessage()));
                }
            }
        }
        //尿HCG：
        if (baseTestType.getTestTypeEnName().equalsIgnoreCase("embryo") && (hasWeiKong || testDataResult.getServerCode() == 156)) {
            try {
                showInfoResponse = JSON.parseObject(testDataResult.getShowInfo(), ShowInfoResponse.class);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
            if (showInfoResponse != null) {

                if (activity != null) {
                    activity.enableReturn(false);//禁止页面返回
                    btnReturn.setText("去咨询");
                    btnReturn.setOnClickListener(new MyListener(getContext(), showInfoResponse.getMessage()));
                }
            }

        }
    }

    /**
     * 稀释比例Dialog弹出
     *
     * @param planDilutemethod
     * @param selectDilutemothod
     * @param planTime
     */
    private void showDiluteMethodChangeDialog(Integer planDilutemethod, Integer selectDilutemothod, Timestamp planTime) {
        // Shows the plan's dilution method and its plan time, formatted by ToolUtil.
        DialogHcgDiluteChange dialog = new DialogHcgDiluteChange(getContext());
        dialog.setPlanTime(ToolUtil.getTimestampToString(planTime));
        dialog.setDiluteMethod(planDilutemethod);
        dialog.show();
    }

    /**
     * Routes by type: "layegg" goes to the LH screen, "embryo" goes to the chart screen when the
     * user has the new HCG UI flag, and everything else goes to the general screen. Each passes
     * the test type and stage, then finishes the host.
     */
    private void gotoTestResultActivity(TestFinishVo testFinishVo) {
        Bundle data = new Bundle();
        TestingParamVo testingParamVo = new TestingParamVo();
        testingParamVo.setTestType(testFinishVo.getTestType());
        testingParamVo.setResultPlans(null);
        data.putSerializable("testType", testFinishVo.getTestType());
        data.putSerializable("testDataStage", testFinishVo.getStageData());
        UserInfo userInfo = BaseApplication.getUserInfo();
        if ("layegg".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName())) {
            //排卵结果单独展示
            activity.gotoNextActivity(activity.getClass().getName(), LhTestResultActivity.class.getName(), data);
        } else if ("embryo".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName()) && userInfo != null && userInfo.isHcgNewUi()) {
            activity.gotoNextActivity(activity.getClass().getName(), HcgTestResultChartActivity.class.getName(), data);
        } else {
            activity.gotoNextActivity(activity.getClass().getName(), TestResultActivity.class.getName(), data);
        }
        activity.finish();
    }

    /**
     * Kept as a field so MyListener can restore it after a consultation click.
     */
    private View.OnClickListener listenerReturn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gotoTestResultActivity(testFinishVo);
        }
    };


    /**
     * One-shot consultation listener: a click re-enables going back and restores the done label
     * and history listener, then calls UnicornUtil.gotoUnicornActivity with the message.
     */
    private class MyListener implements View.OnClickListener {
        private Context context;
        private String message;

        public MyListener(Context context, String message) {
            this.context = context;
            this.message = message;
            // A null or empty message falls back to a fixed default prompt.
            if (message == null || message.isEmpty()) {
                this.message = "APP提醒建议咨询";
            }
        }

        @Override
        public void onClick(View view) {
            activity.enableReturn(true);
            btnReturn.setText("完成");
            btnReturn.setOnClickListener(listenerReturn);
            UnicornUtil.gotoUnicornActivity(context, message);
        }
    }


}
