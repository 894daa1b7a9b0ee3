/*
 * Shows the outcome of a finished test inside the result screen. onCreate reads the TestFinishVo
 * from the fragment arguments, and initParam copies the fields of its current result records into
 * this fragment. onCreateView then picks a layout by testState. States 500, 501, 502, 504, 301 and
 * 201 get the invalid-result layout, whose single button leaves toward the test home screen. Any
 * other state gets the finish layout, which initView binds and initType fills from the copied
 * values according to the test type's English name. The host must be a TestFinishResultActivity
 * implementing OnTestFinishFragmentListener, since onCreate casts it and onAttach rejects any
 * other context.
 */
package com.velnodor.suregna.controler.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.NetworkImageView;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.resbean.ShowInfoResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.history.TestResultActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.testing.CountDownTestingActivity;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.sql.Timestamp;
import java.util.List;

public class TestFinishFragmentNew extends Fragment {

    private TestDataStage stageData;
    private TestPlanResult testPlanResult;
    /**
     * First plan returned by HomeService.queryResultPlan for this test type; when it is null,
     * initType hides the next-plan title.
     */
    private TestPlanResult nextTextPlan;
    private OnTestFinishFragmentListener mListener;
    /**
     * Copied from the TestFinishVo in initParam and read only by onCreateView to choose between
     * the invalid and finish layouts.
     */
    private int testState;
    private TestFinishVo testFinishVo;

    private BaseTestType testType;
    private List<TestDataResult> CurrentResultDataList;
    private List<TestDataResult> resultDataList;

    /**
     * This field and the result fields below hold values from the last entry of
     * CurrentResultDataList, because the loop in initParam overwrites them on each pass.
     */
    private Integer code;
    private boolean isOverflow;
    private String suggest;
    private Timestamp testTime;
    private Timestamp plantime;
    private Integer codeC;
    private Double testvalue;
    private List<TestPlanResult> planResultList;
    private TestFinishResultActivity activity;
    private String fromActivity;

    private String newstrva;

    private RelativeLayout layoutPlanTime;
    private TextView textPlanTime;

    private String textSuggest;
    private String textSuggestBgColor;
    private String textSuggestColor;
    private String textRateSuggest;
    private String textRateSuggestBgColor;
    private String textRateSuggestColor;
    private Button btnCancel;

    private Bundle bundle;
    private ApiRest apiRest;
    private ImageView stageIma;
    private ImageView resultSuggest;
    private ImageView countdownClose;

    private TextView time;
    private TextView yearTime;
    private TextView date;
    private TextView executeTime;
    private TextView assistantTime;


    private TextView stageText;
    private TextView stageSuggestText;
    private TextView result;
    private TextView resultRate;
    private TextView textResultSuggest;
    private TextView resultRateHead;
    private TextView finishTime;
    private TextView testValue;
    private RelativeLayout resultRatelayout;
    private RelativeLayout finishTesttime;
    private RelativeLayout result_rela;
    private RelativeLayout layoutTestValue;
    private TestingService testingService;
    private View view;
    private Button endinvalid;
    private Button endtestingLhButton;
    private Button endtestingButton;
    private View goneView;
    private NetworkImageView finishImage;
    private TextView textTip;
    private TextView textTitle;
    private TextView textSubTitle;
    private TextView textReagentName;
    private TextView textValue;
    private TextView textNextTestTime;
    private TextView textNextPlanTitle;
    private TextView textRange;
    private TextView textHint;
    private TextView textPregnancyRate;
    private TextView textPregnancyForecast;
    private TextView textPregnancyForecastExp;

    private Integer diluteMethod;
    private boolean diluted;

    private BaseReagent reagent = null;
    private PaperResponse paper;
    private ShowInfoResponse showInfo;
    /**
     * Last result record visited by initParam; initType reads its rate text in the layegg branch.
     */
    TestDataResult testDataResultNow;
    private CurrentPeriodTestDataService currentPeriodTestDataService;

    public TestFinishFragmentNew() {
        // Required empty public constructor
    }

    /**
     * The VO travels in the arguments Bundle under the key "testFinishVo", which onCreate reads
     * back, so a fragment recreated by the framework gets the same data.
     */
    public static TestFinishFragmentNew newInstance(TestFinishVo testFinishVo) {
        TestFinishFragmentNew fragment = new TestFinishFragmentNew();
        Bundle args = new Bundle();
        args.putSerializable("testFinishVo", testFinishVo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if another activity hosts this fragment; activity is
        // later used as a Context, for navigation and for finish.
        activity = (TestFinishResultActivity) getActivity();
        if (getArguments() != null) {
            testFinishVo = (TestFinishVo) getArguments().getSerializable("testFinishVo");
        }
        // initParam dereferences testFinishVo immediately, so the arguments must carry it as
        // newInstance sets them.
        initParam();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Used only by the click handler built in buildEndTestingLhButttonOnClickListener.
        currentPeriodTestDataService = new CurrentPeriodTestDataService(activity);
        if (testState == 500 || testState == 501 ||
                testState == 502 || testState == 504) {
            view = inflater.inflate(R.layout.fragment_test_invalid, container, false);
            endinvalid = (Button) view.findViewById(R.id.endinvalid_button);
            endinvalid.setOnClickListener(buildEndTestingLhButttonOnClickListener());
        } else if (testState == 301) {
            // State 301 replaces the layout's default error tip with fixed text asking the user to
            // dilute the urine and test again.
            view = inflater.inflate(R.layout.fragment_test_invalid, container, false);
            TextView text_tip = (TextView) view.findViewById(R.id.text_error_tip);
            text_tip.setText("因结果超出检测范围，请用稀释瓶将尿液稀释后重新进行测试");
            endinvalid = (Button) view.findViewById(R.id.endinvalid_button);
            endinvalid.setOnClickListener(buildEndTestingLhButttonOnClickListener());
        } else if (testState == 201) {
            view = inflater.inflate(R.layout.fragment_test_invalid, container, false);
            // State 201 shows the VO's comment only when one is present; otherwise the layout's
            // own tip text stays.
            if (testFinishVo.getComment() != null) {
                TextView textView = (TextView) view.findViewById(R.id.text_error_tip);
                textView.setText(testFinishVo.getComment());
            }
            endinvalid = (Button) view.findViewById(R.id.endinvalid_button);
            endinvalid.setOnClickListener(buildEndTestingLhButttonOnClickListener());
        } else {
            // Because attachToRoot is false, only the returned view is used, so for layegg
            // (matched case-insensitively) the lh2 layout takes the place of the first inflation.
            view = inflater.inflate(R.layout.fragment_test_finish_new, container, false);
            if (testType.getTestTypeEnName().equalsIgnoreCase("layegg")) {
                view = inflater.inflate(R.layout.fragment_test_finish_lh2, container, false);
            }
            // apiRest has to exist before initView, which uses it to load the finish image.
            apiRest = new ApiRest(activity);
            // initView binds the views that initType then writes, so this order is required.
            initView(view);
            initType();
        }
        return view;
    }

    /**
     * Looks up the finish-layout views by id, wires the bottom button, starts the image download
     * when showInfo supplies a URL, and binds the extra forecast views for layegg only.
     */
    private void initView(View view) {
        finishImage = (NetworkImageView) view.findViewById(R.id.imageView_finish_image);
        textTip = (TextView) view.findViewById(R.id.text_finish_tip);
        textTitle = (TextView) view.findViewById(R.id.text_finish_title);
        textSubTitle = (TextView) view.findViewById(R.id.text_finish_subtitle);
        textReagentName = (TextView) view.findViewById(R.id.reagent_name);
        textValue = (TextView) view.findViewById(R.id.text_finish_value);
        textNextTestTime = (TextView) view.findViewById(R.id.text_test_time_next);
        textNextPlanTitle = (TextView) view.findViewById(R.id.text10);
        textRange = (TextView) view.findViewById(R.id.text_finish_range);
        textHint = (TextView) view.findViewById(R.id.text_finish_hint);
        btnCancel = (Button) view.findViewById(R.id.button_start);
        layoutPlanTime = (RelativeLayout) view.findViewById(R.id.layout_next_plan_time);
        textPlanTime = (TextView) view.findViewById(R.id.text_next_plan_time);
        // The button finishes the host activity and then opens TestResultActivity through
        // gotoTestResultActivity.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                gotoTestResultActivity();
            }
        });
        // showInfo is set in initParam only when a result carried non-empty show-info JSON, so the
        // image stays unloaded otherwise.
        if (showInfo != null) {
            if (showInfo.getImgUrl() != null) {
                apiRest.getImageByHttp(finishImage, showInfo.getImgUrl());
            }
        }

        // For any other type these three views stay null; initType touches them only in its layegg
        // branch.
        if (testType.getTestTypeEnName().equals("layegg")) { //layegg 类型的额外信息控件
            textPregnancyRate = (TextView) view.findViewById(R.id.text_pregnancy_rate);
            textPregnancyForecast = (TextView) view.findViewById(R.id.text_pregnancy_forecast);
            textPregnancyForecastExp = (TextView) view.findViewById(R.id.textExp);
        }
    }

    /**
     * Opens TestResultActivity through the host's gotoNextActivity, passing the test type and
     * stage data as serializable extras.
     */
    private void gotoTestResultActivity() {
        Bundle event = new Bundle();
        TestingParamVo testingParamVo = new TestingParamVo();
        testingParamVo.setTestType(testType);
        testingParamVo.setResultPlans(planResultList);
        event.putSerializable("testType", testType);
        event.putSerializable("testDataStage", stageData);
        activity.gotoNextActivity(activity.getClass().getName(),
                TestResultActivity.class.getName(),
                event);
    }

    /**
     * Builds the handler shared by every invalid-result layout. It asks
     * currentPeriodTestDataService for a TestingParamVo built from testFinishVo and checks its
     * first result plan with SynchronizeService. It then navigates toward TestHomeActivity and
     * finishes the host.
     */
    private View.OnClickListener buildEndTestingLhButttonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestingParamVo testingParamVo = currentPeriodTestDataService.bulidTestingParamVo(testFinishVo);
                // Guards against a null list, an empty list or a null first plan before
                // isDataTimeOut and getTimeOut are called on it.
                if (testingParamVo.getResultPlans() != null &&
                        testingParamVo.getResultPlans().size() > 0 && testingParamVo.getResultPlans().get(0) != null) {
                    SynchronizeService syn = new SynchronizeService(activity);
                    if (syn.isDataTimeOut(testingParamVo.getResultPlans())) {
                        activity.gotoNextActivity(CountDownTestingActivity.class.getName(),
                                TestHomeActivity.class.getName());
                    } else {
                        if (testingParamVo.getResultPlans().get(0).getTimeOut() == null) {
                            activity.gotoNextActivity(CountDownTestingActivity.class.getName(),
                                    TestHomeActivity.class.getName());
                        } else {
                            activity.gotoNextActivity(CountDownTestingActivity.class.getName(),
                                    TestHomeActivity.class.getName());
                        }
                    }
                } else {
                    activity.gotoNextActivity(CountDownTestingActivity.class.getName(),
                            TestHomeActivity.class.getName());
                }
                // Runs after the navigation call on every path, closing the result screen.
                activity.finish();
            }
        };
    }

    /**
     * Copies what the views need out of testFinishVo; it runs in onCreate, before any view exists.
     */
    private void initParam() {
        testType = testFinishVo.getTestType();
        CurrentResultDataList = testFinishVo.getCurrentResultDataList();
        resultDataList = testFinishVo.getResultDataList();
        stageData = testFinishVo.getStageData();
        // The application context is passed, so the service does not hold the activity.
        HomeService homeService = new HomeService(activity.getApplicationContext());
        List<TestPlanResult> planResultTemp = homeService.queryResultPlan(testType);
        // Only the first returned plan is kept; a null or empty list leaves nextTextPlan null.
        if (planResultTemp != null && planResultTemp.size() > 0)
            nextTextPlan = planResultTemp.get(0);
        testState = testFinishVo.getTestState();
        // With two results, every field below ends up with the values of index 1. With an empty
        // list the fields keep their defaults, so code and testvalue stay null.
        if (CurrentResultDataList != null) {
            for (int i = 0; i < CurrentResultDataList.size(); i++) {
                testDataResultNow = CurrentResultDataList.get(i);
                code = testDataResultNow.getServerCode(); //结果情况编码
                isOverflow = testDataResultNow.isOverflow(); //是否超范围
                testTime = testDataResultNow.getTestTime(); //测试结果时间
                suggest = testDataResultNow.getOverSuggest(); //结果建议
                testvalue = testDataResultNow.getValue(); //测试结果
                textSuggest = testDataResultNow.getResultText(); //结果提示文字
                textSuggestBgColor = testDataResultNow.getResultTextBackGround(); // 结果提示文字背景色
                textSuggestColor = testDataResultNow.getResultTextColor(); //结果提示文字体颜色
                reagent = testDataResultNow.getReagentBaseReagent();
                diluted = testDataResultNow.isDiluted();
                diluteMethod = testDataResultNow.getDiluteMethod();
                String showInfoJson = testDataResultNow.getShowInfo();
                // showInfo is replaced only by non-empty JSON, so a later entry without JSON keeps
                // the object parsed from an earlier entry.
                if (showInfoJson != null && !showInfoJson.isEmpty()) {
                    showInfo = JSON.parseObject(showInfoJson, ShowInfoResponse.class);
                }
                // paper may be null; initType then takes the unit from reagent instead.
                paper = BaseApplication.getPaper(testDataResultNow.getPaperCode());
                textRateSuggest = testDataResultNow.getResultRateText(); //结果占比建议
                textRateSuggestBgColor = testDataResultNow.getResultTextRateBackGround(); //结果占比提示文字背景色
                textRateSuggestColor = testDataResultNow.getResultTextRateColor(); //结果占比提示文字体颜色
            }
            // Assigned only when the result list is non-null.
            testPlanResult = testFinishVo.getNextResultPlan();
        }
    }

    /**
     * Fills the finish layout from the fields initParam copied: next plan time, value with unit,
     * show-info texts, then colours and value wording per test type name.
     */
    private void initType() {
        if (nextTextPlan != null) {
            // TimeUtil.getDataTime turns the next plan's planned time into the shown text.
            textNextTestTime.setText(TimeUtil.getDataTime(nextTextPlan.getPlanTime()));
        } else {
            textNextPlanTitle.setVisibility(View.GONE);
        }
        // Formatted once and reused for both unit sources below.
        String testValueStr = BaseUtil.formatTestValue(testvalue);
        // The value text is the formatted number, a space, then the paper's unit, or an empty
        // string when that unit is null; without a paper the reagent's unit is used in the same
        // way.
        if (paper != null) {
            textReagentName.setText(paper.getTitle());
            textValue.setText(testValueStr + " " + (paper.getUnit() == null ? "" : paper.getUnit()));
        } else {
            textReagentName.setText("");
            textValue.setText(testValueStr + " " + (reagent.getReagentUnit() == null ? "" : reagent.getReagentUnit()));
        }
        if (showInfo != null) {
            textTitle.setText(showInfo.getTitle());
            textSubTitle.setText(showInfo.getSubtitle());
            // The range line stays in its layout state unless a range is given, and then it is
            // shown behind a fixed label.
            if (showInfo.getRange() != null) {
                textRange.setVisibility(View.VISIBLE);
                textRange.setText("参考范围：" + showInfo.getRange());
            }
        }

        // Test type names other than the four below keep the layout's default colours and only get
        // the texts set above.
        if (testType.getTestTypeEnName().equals("milk")) {
            textTip.setTextColor(getResources().getColor(R.color.egg_quality));
            btnCancel.setBackgroundResource(R.color.egg_quality_down);
        } else if (testType.getTestTypeEnName().equals("layegg")) {
            textTip.setTextColor(getResources().getColor(R.color.layegg));
            btnCancel.setBackgroundResource(R.color.layegg_down);
            if (showInfo != null && showInfo.getHint() != null) {
                textHint.setText(showInfo.getHint());
                textHint.setVisibility(View.VISIBLE);
            }
            //结果为零时显示占位符
            if (testvalue == 0) {
                textValue.setText("-");
            }

            // For layegg the tip text is replaced by the string form of the result's test time.
            textTip.setText(testTime + "");
            // When showInfo is present, its brief must be non-null.
            if (showInfo != null) {
                textPregnancyForecast.setText(showInfo.getBrief().getText());
                textPregnancyForecastExp.setText("");
                textPregnancyForecastExp.setText(showInfo.getBrief().getExp());
            }
            // Reads the same rate text that initParam stored in textRateSuggest, since both come
            // from the last result record.
            String rateText = ToolUtil.getResultSuggest(testDataResultNow.getResultRateText());
            // Cleared first, so a null suggestion leaves the rate view empty.
            textPregnancyRate.setText("");
            if (rateText != null) {
                textPregnancyRate.setText(rateText);
            }
        } else if (testType.getTestTypeEnName().equals("pregnant")) {
            textTip.setTextColor(getResources().getColor(R.color.pregnant));
            btnCancel.setBackgroundResource(R.color.pregnant_down);
            // Codes 143, 141 and 142 each replace the numeric value with a fixed qualitative
            // label; any other code leaves the number and unit set earlier.
            if (this.paper == null) {
                if (code.equals(143)) {
                    textValue.setText("阳性");
                } else if (code.equals(141)) {
                    textValue.setText("阴性");
                } else if (code.equals(142)) {
                    textValue.setText("意念灰");
                }
            } else {
                if (code.equals(143)) {
                    textValue.setText("阳性");
                } else if (code.equals(141)) {
                    textValue.setText("阴性");
                } else if (code.equals(142)) {
                    textValue.setText("意念灰");
                }
            }
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            textTip.setTextColor(getResources().getColor(R.color.embryo));
            btnCancel.setBackgroundResource(R.color.embryo_down);
            // A zero value replaces the text with a fixed message that no HCG was found and skips
            // the overflow and dilution notes.
            if (testvalue == 0.0) {
                textValue.setText("尿液中未检测到HCG");
            } else {
                // The suffix is appended to the value and unit text already set, marking the
                // result as above that value.
                if (isOverflow) {
                    textValue.append("以上");
                }
                if (diluted && diluteMethod != null) {
                    // 大于 100 表示按滴稀释，滴数为减去 100 后的值
                    if (diluteMethod >= 1) {
                        String diluteText = "\n本次测试已用" + diluteMethod + "管稀释";
                        if (diluteMethod > 100)
                            diluteText = "\n本次测试已用" + (diluteMethod - 100) + "滴稀释";
                        textValue.append(diluteText);
                    } else if (diluteMethod == -1) {
                        textValue.append("\n本次测试已稀释");
                    }
                } else {
                    textValue.append("\n本次测试未稀释");
                }
            }
        }
    }

    /**
     * Throws for any context that does not implement OnTestFinishFragmentListener, so the fragment
     * cannot attach to such a host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTestFinishFragmentListener) {
            mListener = (OnTestFinishFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        mListener = null;
    }

    /**
     * Callback to the host; TestFinishResultActivity answers it by going to the test home screen
     * and finishing.
     */
    public interface OnTestFinishFragmentListener {
        void onClickFinish();
    }
}
