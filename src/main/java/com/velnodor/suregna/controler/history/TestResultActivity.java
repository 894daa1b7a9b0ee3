/*
 * Shows the saved results for one test type, using the type, period and stage taken from the
 * launching Intent's extras. onCreate runs a fixed chain of steps. It binds the views and reads
 * the extras. It then loads result data: all milk records for milk, otherwise the results of the
 * first status-1 stage of the same type. Next it picks header colours and buttons by type name,
 * and finally passes the results to a fragment inside a serialized TestingParamVo. Each step
 * relies on the ones before it: initPageColor uses the service created in initData, and
 * loadFragment uses the list that initData loads. Taps start a new test, open a popup that reloads
 * the fragment with another saved result set, or open the stage-finished screen; back goes to the
 * home screen.
 */
package com.velnodor.suregna.controler.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleNoViewFragment;
import com.velnodor.suregna.controler.testing.StageFinishedActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.process.testmain.TestHomeService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 测试结果页
 */
public class TestResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The title bar's back button and background are looked up inside the title fragment's view in
     * initView and recoloured per test type in initPageColor.
     */
    private ImageButton returnButton;
    private RelativeLayout titleLayout;
    private RelativeLayout topLayout;
    private RelativeLayout suggestRela;
    private ImageView topTestTypeImage;
    private ImageView finishImage;


    private TextView stageSuggestion;
    private TextView testTypeName;
    private TextView daysNow;
    private TextView manTestTime;
    private Button reStartTest;
    private RelativeLayout resultFragment;
    private RelativeLayout manLayout;
    // 类型标题
    private TitleNoViewFragment titleNoFragment;

    // 从哪个页面跳入过来的
    private String fromActivity;
    // 测试大的流程的一期
    private TestDataPeriod testDataPeriod;
    // 当前进行的测试阶段
    private TestDataStage testDataStage;

    // 当前测试的测试大类型
    private BaseTestType testType;
    // 当前阶段结果数据
    private List<TestDataResult> dataResultList;
    // 当前阶段（牛奶检测）
    private List<TestDataResultMilk> dataResultListMilk;


    // 测试服务
    private TestingService testingService;
    // 男子
    private List<TestDataStage> manStageList;
    /**
     * Parallel lists read by index in showPopupWindow: entry i of manTestTimes labels a popup row,
     * and entry i of spermResultIds is the stage id whose results that row loads, so both must
     * keep the same order and spermResultIds must be at least as long.
     */
    private List<String> manTestTimes = new ArrayList<String>();
    private List<Integer> spermResultIds = new ArrayList<Integer>();

    // 列表图表类型 【1列表，0图标】
    private int listChartFlag = 1;
    // 是否从历史结果进来的
    private boolean isFromHistory = false;

    /**
     * Returns 1 (list) by default, or 0 (chart) once initData has set it for the pregnant or
     * layegg types.
     */
    public int getListChartFlag() {
        return listChartFlag;
    }

    public void setListChartFlag(int listChartFlag) {
        this.listChartFlag = listChartFlag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because its findViewById lookups and the title
        // fragment come from this layout.
        setContentView(R.layout.activity_test_result);
        // 控件初始化
        initView();
        // initParam must run before initData and initPageColor, since both dereference testType
        // from the extras; initData in turn creates testingService and the result lists that
        // initPageColor and loadFragment read, so these calls cannot be reordered.
        initParam();
        initData();
        // 页面背景色处理等
        initPageColor();
        // 填充测试结果数据
        loadFragment(dataResultList);
        //按钮监听
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 控件初始化
     */
    private void initView() {
        // 开始测试按钮
        reStartTest = (Button) this.findViewById(R.id.start_test);
        testTypeName = (TextView) this.findViewById(R.id.every);
        daysNow = (TextView) this.findViewById(R.id.days_now);
        // 测试结果内容fragment
        resultFragment = (RelativeLayout) this.findViewById(R.id.fragment);
        // 顶部背景
        topLayout = (RelativeLayout) this.findViewById(R.id.top);
        // 顶部测试类型的图标
        topTestTypeImage = (ImageView) this.findViewById(R.id.test_name_image);
        // 男方精子测试
        manLayout = (RelativeLayout) this.findViewById(R.id.manTestList);
        manTestTime = (TextView) this.findViewById(R.id.manTestTime);
        stageSuggestion = (TextView) this.findViewById(R.id.stage_suggestion);
        suggestRela = (RelativeLayout) this.findViewById(R.id.suggest_rela);
        finishImage = (ImageView) this.findViewById(R.id.every1_image);
        // 标题内容
        titleNoFragment = (TitleNoViewFragment) getSupportFragmentManager().findFragmentById(
                R.id.title);
        // The title fragment is declared in the layout, so it is found by id rather than added;
        // the heading text ends with the current user number in parentheses.
        titleNoFragment.setTitleColor(Color.WHITE);
        titleNoFragment.setTitleContent("测试结果" + "(" + BaseApplication.getUserNo() + ")");
        // 标题返回
        titleNoFragment.setCancleButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoHomeActivity();
            }
        });
        // 顶部标题
        titleLayout = (RelativeLayout) titleNoFragment.getView().findViewById(R.id.rl_title);
        // 返回按钮
        returnButton = (ImageButton) titleNoFragment.getView().findViewById(R.id.cancelButton);
    }

    /**
     * 返回启动页面 结束当前Activity
     */
    private void gotoHomeActivity() {
        // Navigation is handed to BaseActivity's gotoNextActivity with source and target class
        // names; finish() then closes this screen so going back does not return to it.
        gotoNextActivity(TestResultActivity.class.getName(), TestHomeActivity.class.getName());
        finish();
    }

    /**
     * The system back key goes to the same home navigation as the title's back button instead of
     * just popping this activity.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
        gotoHomeActivity();
    }

    /**
     * 从Intent中取出传递的参数
     */
    private void initParam() {
        // Expects the Intent to carry extras and a non-null fromActivity string, since both are
        // dereferenced without checks; testDataPeriod and testDataStage may be missing, and some
        // later code checks them for null.
        Bundle bundle = getIntent().getExtras();
        // 取出跳转本页需要的参数
        fromActivity = bundle.getString("fromActivity");
        testType = (BaseTestType) bundle.getSerializable("testType");
        testDataPeriod = (TestDataPeriod) bundle.getSerializable("testDataPeriod");
        testDataStage = (TestDataStage) bundle.getSerializable("testDataStage");
    }

    /**
     * 数据初始化
     */
    private void initData() {
        // Kept as a field because initPageColor, onClick and the popup rows reuse it to query
        // plans and results.
        testingService = new TestingService(this);
        // Milk results come from one query of all milk records; every other type goes through the
        // stage search below.
        if (!"milk".equals(testType.getTestTypeEnName())) {
            // 获取服务对象
            HomeService service = new HomeService(this);
            TestingService dataService = new TestingService(this);
            // 查询当前用户所有阶段数据
            List<TestDataStage> stageDatasAll = service.getStageDataAll();
            // 查询当前阶段的结果数据
            for (TestDataStage testDataStage : stageDatasAll) {
                // The loop variable shadows the testDataStage field, so the stage from the extras
                // stays unchanged. The first stage with status 1 whose type English name matches,
                // ignoring case, supplies dataResultList; if none matches, the list stays null.
                if (testDataStage.getStatus() == 1
                        && testDataStage.getBaseTestType().getTestTypeEnName()
                        .equalsIgnoreCase(testType.getTestTypeEnName())) {
                    dataResultList = dataService.queryResultData(testDataStage);
                    break;
                }
            }
            // When the screen is opened from TestPeriodFinishActivity, the results of the stage
            // passed in the extras replace those the loop found; contains also matches a fully
            // qualified class name.
            if (fromActivity.contains(TestPeriodFinishActivity.class.getSimpleName())) {
                // 查询当前阶段的结果数据
                dataResultList = dataService.queryResultData(testDataStage);
            }
            int testStatus = 0;
            if (testDataStage != null) {
                testStatus = testDataStage.getStatus();
            }
            //----------------------排卵--怀孕--胚胎---------------------------
            if ("pregnant".equals(testType.getTestTypeEnName())) {
                // The pregnant and layegg types switch the display flag to chart mode (0).
                setListChartFlag(0);
            }
            if ("layegg".equals(testType.getTestTypeEnName())) {
                daysNow.setVisibility(View.VISIBLE);
                //----------------------排卵----------------------------
                int days = this.getIntervalDays(new Date().getTime());
                // Example: with a usual cycle of 30 and a cycle start 36 hours ago,
                // getIntervalDays returns 2, so the text shows a 30-day cycle on day 2. The label
                // is hidden again when the screen is opened from the period-finish screen.
                daysNow.setText("周期" + BaseApplication.getUserInfo().getOfenCycle() + "天第" + days + "天");
                if (fromActivity.contains(TestPeriodFinishActivity.class.getSimpleName())) {
                    daysNow.setVisibility(View.GONE);
                }
                // For layegg the bottom tip gets a fixed string; the embryo branch only makes it
                // visible, so it keeps the layout's text.
                TextView hcg = (TextView) findViewById(R.id.textHcg);
                hcg.setVisibility(View.VISIBLE);
                hcg.setText(R.string.test_history_bottom_tip);
                setListChartFlag(0);
            } else if ("embryo".equals(testType.getTestTypeEnName())) {
                //--------------------胚胎检测 start--------------------------
                setDays();//设置天数
                TextView hcg = (TextView) findViewById(R.id.textHcg);
                hcg.setVisibility(View.VISIBLE);
                // As for layegg, the week/day label set by setDays is hidden when the screen is
                // opened from the period-finish screen.
                if (fromActivity.contains(TestPeriodFinishActivity.class.getSimpleName())) {
                    daysNow.setVisibility(View.GONE);
                }
            }
        } else {
            TestHomeService testHomeService = new TestHomeService(this);
            // Only this branch fills dataResultListMilk; for milk, dataResultList stays null and
            // is still passed to the fragment.
            dataResultListMilk = testHomeService.queryAllMilkResult();
        }
    }

    /**
     * 设置参数
     */
    private void setDays() {
        // With no user info loaded, the label is skipped and daysNow keeps its layout state.
        UserInfo user = BaseApplication.getUserInfo();
        if (user != null) {
            //今日减最后测试日期
            int dayNow = getTimeDistance(new Date(user.getLastCycle()), new Date());
            //周期默认28天
            int ofen = 28;
            // Cycle length is the user's usual cycle if positive, else the mean of min and max
            // rounded down when both are positive, else 28. Example: usual cycle unset, min 30,
            // max 35 gives (30 + 35) / 2 = 32.
            if (user.getOfenCycle() != null && user.getOfenCycle() > 0) {
                ofen = user.getOfenCycle().intValue();
            } else if (user.getMinCycle() == null || user.getMinCycle() <= 0
                    || user.getMaxCycle() == null || user.getMaxCycle() <= 0) {
                ofen = 28;
            } else {
                ofen = (user.getMinCycle().intValue() + user.getMaxCycle().intValue()) / 2;
            }
            //如果周期大于28，加上28天的差，
            if (ofen > 28) {
                // Cycles longer than 28 shift the count back by ofen − 28 days, with day 1 as the
                // lowest value. Example: ofen 32 and 50 days elapsed gives 28 + 50 − 32 = 46; with
                // 3 days elapsed, 28 + 3 − 32 = −1 becomes 1. Cycles of 28 or less keep the raw
                // count.
                int add = 28;
                int num = add + dayNow - ofen;
                if (num < 1) {
                    dayNow = 1;
                } else {
                    dayNow = add + dayNow - ofen;
                }
            }
            // Splits the count into whole weeks and leftover days: 46 days gives 6 weeks 4 days
            // (46 / 7 = 6, 46 % 7 = 4).
            int day = dayNow % 7;
            String dayString = "孕" + dayNow / 7 + "周" + day + "天";
            daysNow.setVisibility(View.VISIBLE);
            daysNow.setText(dayString);
        }
    }

    /**
     * 判断前后两个时间相差多少天
     *
     * @param startDate 较小的时间
     * @param endDate   较大的时间
     * @return 相差的天数
     */
    public int getTimeDistance(Date startDate, Date endDate) {
        // 用java的Calendar类进行日期较减
        Calendar calstrat = Calendar.getInstance();
        // Both Calendars use the default time zone; the raw difference below uses millisecond
        // timestamps.
        calstrat.setTime(startDate);
        Calendar calend = Calendar.getInstance();
        calend.setTime(endDate);
        long stratTime = calstrat.getTime().getTime();
        long endTime = calend.getTime().getTime();
        // 转换为天数
        long ss = 24 * 60 * 60 * 1000;
        // Integer division drops partial days: a start at 10:00 on the 1st and an end at 08:00 on
        // the 3rd are 46 hours apart, which gives 1.
        int distanceDay = (int) ((endTime - stratTime) / ss);
        // 结束时间回退相差的天数后再回退一天
        calend.add(Calendar.DATE, -distanceDay);
        // If rolling the end back by the counted days plus one lands on the start's day of month,
        // the times crossed a midnight that the truncation missed, so one day is added. In the
        // example above the end moves to 08:00 on the 1st, which matches, and the result becomes
        // 2. With a start at 08:00 on the 1st and an end at 10:00 on the 3rd, the raw 2 stands,
        // because the end moves to the day before the start. Only the day-of-month field is
        // compared.
        calend.add(Calendar.DATE, -1);
        // 回退后与起始时间的日相同，则多算一天
        if (calstrat.get(Calendar.DAY_OF_MONTH) == calend.get(Calendar.DAY_OF_MONTH)) {
            distanceDay++;
        }
        return distanceDay;
    }

    /**
     * 获取距上次周期开始的天数
     */
    private int getIntervalDays(long nowTime) {
        // Needs user info with a last-cycle time; unlike setDays, there is no null check here.
        UserInfo user = BaseApplication.getUserInfo();
        long dMilliSeconds = nowTime - user.getLastCycle();
        // The day the cycle starts counts as day 1: 36 hours later gives 129,600,000 / 86,400,000
        // = 1, plus 1 = 2. The day length of 86,400,000 fits in an int.
        int days = (int) (dMilliSeconds / (24 * 3600 * 1000)) + 1;
        return days;
    }

    /**
     * 按钮监听
     */
    private void setListener() {
        // Registered last, once data and fragment are in place; all three views are handled in
        // onClick below.
        reStartTest.setOnClickListener(this);
        manLayout.setOnClickListener(this);
        suggestRela.setOnClickListener(this);
    }

    /**
     * 根据当前页面填充测试结果集合数据
     *
     * @param dataResultList 测试结果数据
     */
    private void loadFragment(List<TestDataResult> dataResultList) {
        // 清空原有的fragment
        resultFragment.removeAllViews();
        // fragment管理对象
        if ("milk".equals(testType.getTestTypeEnName())) {
            // The milk and data branches build the same kind of Bundle but differ in fragment
            // class, argument contents and tag; only the data fragment receives the stage and
            // fromActivity.
            TestResultMilkFragment fragment = new TestResultMilkFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // 参数封装
            Bundle bundle = new Bundle();
            TestingParamVo testingParam = new TestingParamVo();
            testingParam.setTestType(testType);
            testingParam.setResultDatas(dataResultList);
            testingParam.setResultMilk(dataResultListMilk);

            bundle.putSerializable("testingParam", testingParam);

            fragment.setArguments(bundle);
            ft.add(R.id.fragment, fragment, "milk-test");
            // commitAllowingStateLoss lets the transaction run even after state has been saved, at
            // the cost that the change may be lost on a state restore; the popup rows call
            // loadFragment again long after onCreate.
            ft.commitAllowingStateLoss();
        } else {
            // 创建fragment对象
            TestResultDataFragment fragment = new TestResultDataFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // 参数封装
            Bundle bundle = new Bundle();
            TestingParamVo testingParam = new TestingParamVo();
            testingParam.setTestType(testType);
            testingParam.setResultDatas(dataResultList);
            testingParam.setStageData(testDataStage);
            bundle.putSerializable("testingParam", testingParam);
            bundle.putString("fromActivity", fromActivity);
            fragment.setArguments(bundle);
            // onWindowFocusChanged looks up this tag, so the milk fragment, tagged differently, is
            // never found there.
            ft.add(R.id.fragment, fragment, "manTestTime");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 页面颜色控制
     */
    private void initPageColor() {
        // Each known type English name sets a header colour, a back button drawable and an icon;
        // an unknown name keeps the layout defaults but still fills testTypeName.
        if (testType != null) {

            this.testTypeName.setText(testType.getTestTypeName());

            if (this.testType.getTestTypeEnName().equals("sperm")) {
                // 顶部背景
                topLayout.setBackgroundColor(getResources().getColor(R.color.spream));
                titleLayout.setBackgroundColor(getResources().getColor(R.color.spream));
                // 返回按钮
                returnButton.setBackgroundResource(R.drawable.spream_btn);
                // 图标
                topTestTypeImage.setImageResource(R.drawable.finish_a);
                // For the two male types the result-picker row shows only if manStageList holds
                // stages, and the restart button appears only when no period was passed in.
                if (manStageList != null && manStageList.size() > 0) {
                    manLayout.setVisibility(View.VISIBLE);
                } else {
                    manLayout.setVisibility(View.GONE);
                }
                if (testDataPeriod == null) {
                    reStartTest.setVisibility(View.VISIBLE);
                }
            } else if (this.testType.getTestTypeEnName().equals("male_fsh")) {
                // 顶部背景
                topLayout.setBackgroundColor(getResources().getColor(R.color.spream));
                titleLayout.setBackgroundColor(getResources().getColor(R.color.spream));
                // 返回按钮
                returnButton.setBackgroundResource(R.drawable.spream_btn);
                // 图标
                topTestTypeImage.setImageResource(R.drawable.finish_b);
                if (manStageList != null && manStageList.size() > 0) {
                    manLayout.setVisibility(View.VISIBLE);
                } else {
                    manLayout.setVisibility(View.GONE);
                }

                if (testDataPeriod == null) {
                    reStartTest.setVisibility(View.VISIBLE);
                }
            } else if (this.testType.getTestTypeEnName().equals("milk")) {
                titleLayout.setBackgroundColor(getResources().getColor(R.color.egg_quality));
                returnButton.setBackgroundResource(R.drawable.oocy_btn);
                topLayout.setBackgroundColor(getResources().getColor(R.color.egg_quality));
                topTestTypeImage.setImageResource(R.drawable.finish_cd);
            } else if (this.testType.getTestTypeEnName().equals("layegg")) {
                testTypeName.setText(R.string.OvulationPrediction);
                // 顶部背景
                topLayout.setBackgroundColor(getResources().getColor(R.color.layegg));
                titleLayout.setBackgroundColor(getResources().getColor(R.color.layegg));
                // 返回按钮
                returnButton.setBackgroundResource(R.drawable.ovula_btn);
                // 图标
                topTestTypeImage.setImageResource(R.drawable.finish_two);
                //检测计划
                List<TestPlanStage> plans = testingService.queryStagePlan(this.testType);
                if (testDataStage != null) {
                    // The restart button appears only when the passed stage has status 2, the type
                    // has at least one planned stage, and the stage's parent period has status 1;
                    // otherwise it keeps its layout visibility.
                    if (testDataStage.getStatus() == 2 && plans != null && plans.size() > 0) {
                        if (testDataStage.getProTestDataPeriod().getStatus().equals(1))
                            reStartTest.setVisibility(View.VISIBLE);
                    }
                }
            } else if (this.testType.getTestTypeEnName().equals("pregnant")) {
                testTypeName.setText(R.string.Pregnancy);
                // 顶部背景
                topLayout.setBackgroundColor(getResources().getColor(R.color.pregnant));
                titleLayout.setBackgroundColor(getResources().getColor(R.color.pregnant));
                // 返回按钮
                returnButton.setBackgroundResource(R.drawable.pre_btn);
                // 图标
                topTestTypeImage.setImageResource(R.drawable.finish_three);
                //检测计划
                List<TestPlanStage> plans = testingService.queryStagePlan(this.testType);
                if (testDataStage != null) {
                    if (testDataStage.getStatus() == 2 && plans != null && plans.size() > 0) {
                        if (testDataStage.getProTestDataPeriod().getStatus().equals(1))
                            reStartTest.setVisibility(View.VISIBLE);
                    }
                }
            } else if (this.testType.getTestTypeEnName().equals("embryo")) {
                testTypeName.setText(R.string.Embryo);
                // 顶部背景
                topLayout.setBackgroundColor(getResources().getColor(R.color.embryo));
                titleLayout.setBackgroundColor(getResources().getColor(R.color.embryo));
                // 返回按钮
                returnButton.setBackgroundResource(R.drawable.embryo_btn);
                // 图标
                topTestTypeImage.setImageResource(R.drawable.finish_four);
                //检测计划
                List<TestPlanStage> plans = testingService.queryStagePlan(this.testType);
                if (testDataStage != null) {
                    if (testDataStage.getStatus() == 2 && plans != null && plans.size() > 0) {
                        if (testDataStage.getProTestDataPeriod().getStatus().equals(1))
                            reStartTest.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View removeView) {
        // Views are told apart by id; ids not registered in setListener fall to default and do
        // nothing.
        switch (removeView.getId()) {
            case R.id.start_test:
                // 开始测试
                TestingParamVo testingParamVo = new TestingParamVo();
                testingParamVo.setTestType(testType);
                // The male types carry only the test type; the others also pass their result
                // plans, current results and stage to the next screen.
                if (!testType.getTestTypeEnName().equals("sperm") && !testType.getTestTypeEnName().equals("male_fsh")) {
                    testingParamVo.setResultPlans(testingService.queryResultPlan(testType));
                    testingParamVo.setResultDatas(dataResultList);
                    testingParamVo.setStageData(testDataStage);
                }

                // The parameter object goes to BaseActivity's gotoStartTestActivity, with the home
                // screen's class name as the target.
                gotoStartTestActivity(TestHomeActivity.class.getName(), testingParamVo);


                break;
            case R.id.manTestList:
                // 男方状态选择（弹出框）
                showPopupWindow();
                break;
            case R.id.suggest_rela:
                //查询结果提示
                Bundle bundle = new Bundle();
                // The stage-finished screen gets the type and the stage from the extras, wrapped
                // under "testingParam" just like the fragment arguments.
                TestingParamVo testingParam = new TestingParamVo();
                testingParam.setTestType(testType);
                testingParam.setStageData(testDataStage);
                bundle.putSerializable("testingParam", testingParam);
                gotoNextActivity(TestResultActivity.class.getName(), StageFinishedActivity.class.getName(), bundle);
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every window focus change, including when the focusable popup opens and
        // closes, so the label follows whichever fragment currently carries the "manTestTime" tag.
        // The cast assumes a fragment with that tag is a TestResultDataFragment.
        TestResultDataFragment fragment = (TestResultDataFragment) getSupportFragmentManager().findFragmentByTag("manTestTime");
        if (fragment != null) {
            if (fragment.groups.size() != 0) {
                // Shows the first group label; when the fragment has no groups, the earlier text
                // stays.
                manTestTime.setText(fragment.groups.get(0));
            }
        }
    }

    /**
     * 男子精子测试选择（弹出框）
     */
    private void showPopupWindow() {
        // A new popup is built on each tap, with one row inflated per manTestTimes entry; an empty
        // list gives an empty popup.
        PopupWindow pop = new PopupWindow();
        View view = View.inflate(this, R.layout.activity_srpem_time, null);
        LinearLayout layoutOrder = (LinearLayout) view.findViewById(R.id.time_layout);
        final int size = manTestTimes.size();
        for (int i = 0; i < size; i++) {
            final int position = i;
            String data = manTestTimes.get(i);
            View v = View.inflate(this, R.layout.activity_srpem_item, null);
            TextView srpemTime = (TextView) v.findViewById(R.id.srpem_time);
            // Only the text before the first space is shown, so an entry "A B" displays "A"; an
            // entry without spaces is shown whole.
            srpemTime.setText(data.split(" ")[0]);
            layoutOrder.addView(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before reloading, and its dismiss listener restores full
                    // window opacity.
                    if (pop.isShowing()) {
                        pop.dismiss();
                    }
                    // A stage object holding only the id at the tapped row's index is passed to
                    // queryResultData, and those results replace the fragment's content.
                    TestDataStage stage = new TestDataStage();
                    stage.setId(spermResultIds.get(position));
                    List<TestDataResult> dataResults = testingService.queryResultData(stage);
                    loadFragment(dataResults);
                }
            });
        }
        pop.setContentView(view);
        // With a background drawable set, the outside-touchable setting below lets a tap outside
        // the popup dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setTouchable(true);// 设置PopupWindow可触摸
        pop.setFocusable(true);// 设置PopupWindow可获得焦点
        pop.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
        pop.update();
        // Both dimensions wrap the inflated row list.
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setWidth(LayoutParams.WRAP_CONTENT);
        // Dims the whole activity window to half opacity while the popup is open; the dismiss
        // listener resets it to 1.
        backgroundAlpha(0.5f);//设置屏幕透明度
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        if (pop.isShowing()) {
            pop.dismiss();
        } else {
            // Placed at the top centre of the window that holds manLayout, 68 dp down, converted
            // to pixels by dip2px.
            pop.showAtLocation(manLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                    dip2px(this, 68));
            Log.i("输出大小", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@" + dip2px(this, 68));
        }
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 透明度
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Alpha runs from 0.0 (transparent) to 1.0 (opaque) and applies to the whole activity
        // window; the attributes must be written back with setAttributes to take effect.
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive input: 100 px at
        // density 3.0 gives 33.33 + 0.5 = 33.83, so 33.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding the other way: 68 dp at density 2.625 gives 178.5 + 0.5 = 179 px.
        return (int) (dpValue * scale + 0.5f);
    }

}
