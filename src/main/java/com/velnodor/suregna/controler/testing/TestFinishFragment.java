/*
 * Shows the outcome of a finished test inside TestFinishResultActivity, either as a full result
 * page or as an invalid-test page with a single return button. newInstance puts a TestFinishVo
 * into the arguments, and onCreate copies its values into fields through initParam. onCreateView
 * then picks a layout from the test state code. Only the result layout runs initViewById, initType
 * and initTime, in that order, to fill its views from those copied fields. The invalid page's
 * button asks CurrentPeriodTestDataService for the next plan and opens either the home screen or a
 * new test, while the result page's button hands control to the host activity through
 * OnTestFinishFragmentListener.
 */
package com.velnodor.suregna.controler.testing;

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

import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.sql.Timestamp;
import java.util.List;

/**
 * 显示测试完成结果或无效测试提示的页面。
 */
public class TestFinishFragment extends Fragment {

    private ImageView countdownClose;

    private Button endtestingButton,endtestingLhButton,endinvalid;

    /**
     * Results of the current test as handed over in the TestFinishVo; initParam reads every entry,
     * and the last one decides the single set of display fields below.
     */
    private List<TestDataResult> CurrentResultDataList;

    private List<TestDataResult> resultDataList;

    /**
     * 检测项目类型
     */
    private BaseTestType testType;

    private Timestamp testTime;//当前时间

    private Double testvalue;//返回的测试结果值

    private String suggest;  //检测结果建议

    private String textSuggest,textRateSuggest;  //返回的结果文字

    private String textSuggestBgColor, textRateSuggestBgColor;  //返回测试背景色

    private String textSuggestColor, textRateSuggestColor;  //返回测试文本色

    /**
     * Result codes read by initTime to choose the result icons; code comes from the server code of
     * the last entry in CurrentResultDataList.
     */
    private Integer code,codeC;//返回的结论值-检测结果

    private List<TestPlanResult> planResultList;

    /**
     * Next planned test taken from the TestFinishVo. It stays null when CurrentResultDataList is
     * null, and then the next-test time row is hidden.
     */
    private TestPlanResult testPlanResult;

    /**
     * Time of the next planned test, copied from testPlanResult in onCreateView before initTime
     * formats it into yearTime and assistantTime.
     */
    private Timestamp plantime;

    private TestingService testingService;

    private BaseReagent reagent = null;

    private TestDataStage stageData;

    private RelativeLayout finishTesttime;
    
    private ImageView stageIma;//测试结果图

    private ImageView resultSuggest;//结果文字图

    private TextView stageText;//您的检测结果是

    private TextView stageSuggestText;//检测结果谏言文字

    private TextView finishTime;//检测完成时间的年月

    private TextView date;//检测产品名字

    private TextView result;//检测项目名称-检测结果

    private TextView executeTime;//检测完成时间的几号

    private TextView time;//检测完成时间的几点

    private TextView testValue;//测试结果

    private TextView yearTime;//下次检测时间的日期

    private TextView assistantTime;//下次检测时间的几点几分

    private String fromActivity;

    private String newstrva;

    /**
     * Root view inflated in onCreateView; initViewById looks up every child from it, so it must be
     * set before that method runs.
     */
    private View view;

    private View goneView;
    private RelativeLayout layoutTestValue;
    private TestFinishResultActivity activity;
    private TextView resultRate;
    private TextView resultRateHead;
    private RelativeLayout resultRatelayout;
    private TextView textResultSuggest;
    private RelativeLayout result_rela;

    /**
     * State code copied from the TestFinishVo in initParam; onCreateView compares it against fixed
     * codes to choose between the invalid layout and the result layout.
     */
    private int testState;//测试状态码

    private TestFinishVo testFinishVo;

    /**
     * Host callback set in onAttach and cleared in onDetach, so the finish button only works while
     * the fragment is attached.
     */
    private OnTestFinishFragmentListener mListener;

    private CurrentPeriodTestDataService currentPeriodTestDataService;

    /**
     * The argument key must match the one onCreate reads back; the Bundle keeps the value object,
     * so TestFinishVo has to be Serializable.
     */
    public static TestFinishFragment newInstance(TestFinishVo testFinishVo) {
        TestFinishFragment fragment = new TestFinishFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("testFinishVo", testFinishVo);
        fragment.setArguments(bundle);
        return fragment;
    }

    public TestFinishFragment() {
        // Required empty public constructor
    }

    /**
     * Expects the fragment to come from newInstance, because initParam reads testFinishVo right
     * away and has nothing else to fall back on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            testFinishVo = (TestFinishVo) getArguments().getSerializable("testFinishVo");
        }
        initParam();
    }

    /**
     * The host must be a TestFinishResultActivity, because the cast below and the click handlers
     * call its navigation methods.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (TestFinishResultActivity) getActivity();
        this.currentPeriodTestDataService = new CurrentPeriodTestDataService(activity);
        // 无效测试状态
        if(testState == 500  || testState == 501
                || testState == 502 || testState == 504 ){

            // States 500, 501, 502 and 504 share the plain invalid layout and keep its default tip
            // text.
            view = inflater.inflate(R.layout.fragment_test_invalid, container, false);
            endinvalid=(Button) view.findViewById(R.id.endinvalid_button);
            endinvalid.setOnClickListener(buildEndTestingLhButttonOnClickListener());

        } else if(testState == 201){

            // State 201 uses the same invalid layout, but it replaces the tip with the
            // TestFinishVo comment whenever a comment is present.
            view = inflater.inflate(R.layout.fragment_test_invalid, container, false);
            endinvalid=(Button) view.findViewById(R.id.endinvalid_button);
            endinvalid.setOnClickListener(buildEndTestingLhButttonOnClickListener());
            if(testFinishVo.getComment() != null){
                TextView text_error_tip = (TextView) view.findViewById(R.id.text_error_tip);
                text_error_tip.setText(testFinishVo.getComment());
            }

        } else if(testState == 301){
            // State 301 replaces the tip with a fixed prompt asking the user to dilute the urine
            // sample and test again.
            view = inflater.inflate(R.layout.fragment_test_invalid, container, false);
            TextView text_error_tip = (TextView) view.findViewById(R.id.text_error_tip);
            text_error_tip.setText("因结果超出检测范围，请用稀释瓶将尿液稀释后重新进行测试");
            endinvalid= (Button) view.findViewById(R.id.endinvalid_button);
            endinvalid.setOnClickListener(buildEndTestingLhButttonOnClickListener());
        }else {
            // Any other state, including normal results, gets the full result layout. initViewById
            // must come first, because initType and initTime write to the views it looks up.
            view = inflater.inflate(R.layout.fragment_test_finish, container, false);
            initViewById();
            // The next-test time row needs both the stage data and a next plan, so it is hidden if
            // either one is missing.
            if(stageData==null || testPlanResult==null ){
                finishTesttime.setVisibility(View.GONE);
            }
            if(testPlanResult!=null){
                // plantime must be set before initTime, which fills the next-test date and time
                // only when plantime is non-null.
                plantime=testPlanResult.getPlanTime();
            }
            initType();
            initTime();
        }

        return view;
    }

    /**
     * 点击返回
     * @return
     */
    private View.OnClickListener buildEndTestingLhButttonOnClickListener() {
        // Used only by the invalid layouts. It builds the next test parameters, then goes to the
        // home screen unless a first plan exists, has not timed out and carries a timeOut value;
        // only in that case does it start a new test with those parameters. The activity is
        // finished on every path.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestingParamVo testingParamVo = currentPeriodTestDataService.bulidTestingParamVo(testFinishVo);
                if (!(testingParamVo.getResultPlans() != null && testingParamVo.getResultPlans().size() > 0 && testingParamVo.getResultPlans().get(0) != null)) {
                    activity.gotoNextActivity(CountDownTestingActivity.class.getName(), TestHomeActivity.class.getName());
                } else if(new SynchronizeService(activity).isDataTimeOut(testingParamVo.getResultPlans())) {//检测计划是否超时
                    activity.gotoNextActivity(CountDownTestingActivity.class.getName(), TestHomeActivity.class.getName());
                }else if(testingParamVo.getResultPlans().get(0).getTimeOut() == null){
                    activity.gotoNextActivity(CountDownTestingActivity.class.getName(), TestHomeActivity.class.getName());
                } else {
                    activity.gotoStartTestActivity(CountDownTestingActivity.class.getName(), testingParamVo);
                }
                activity.finish();
            }
        };
    }


    /**
     * 初始化参数
     */
    private void initParam() {
        // Copies the value object's parts into fields so that the view setup methods can read them
        // without touching testFinishVo again.
        testType=testFinishVo.getTestType();
        CurrentResultDataList = testFinishVo.getCurrentResultDataList();
        resultDataList = testFinishVo.getResultDataList();
        stageData=testFinishVo.getStageData();
        testState = testFinishVo.getTestState();//测试状态
        if (CurrentResultDataList!=null) {
            // Each pass overwrites the same fields, so with several entries only the last one is
            // shown. With an empty list the fields stay null, but testPlanResult is still
            // assigned.
            for(int i=0;i<CurrentResultDataList.size();i++){
                TestDataResult testDataResult=CurrentResultDataList.get(i);
                code=testDataResult.getServerCode();
                testTime = testDataResult.getTestTime();
                suggest = testDataResult.getOverSuggest();
                testvalue= testDataResult.getValue();
                textSuggest = testDataResult.getResultText();
                textSuggestBgColor = testDataResult.getResultTextBackGround();
                textSuggestColor = testDataResult.getResultTextColor();
                reagent = testDataResult.getReagentBaseReagent();
                textRateSuggest = testDataResult.getResultRateText();
                textRateSuggestBgColor = testDataResult.getResultTextRateBackGround();
                textRateSuggestColor = testDataResult.getResultTextRateColor();
            }
            testPlanResult = testFinishVo.getNextResultPlan();
        }
    }

    /**
     * 初始化界面
     */
    private void initViewById() {
        // Every lookup relies on view already holding the result layout; called only from the
        // result branch of onCreateView.
        finishTesttime = ( RelativeLayout) view.findViewById(R.id.finish_test_time);
        stageIma = (ImageView) view.findViewById(R.id.stage_ima);
        resultSuggest = (ImageView) view.findViewById(R.id.resultSuggest);
        textResultSuggest = (TextView) view.findViewById(R.id.lunch);
        countdownClose = (ImageView) view.findViewById(R.id.countdown_close);
        stageText = (TextView) view.findViewById(R.id.stage_text);
        stageSuggestText = (TextView) view.findViewById(R.id.stage_suggest_text);
        finishTime = (TextView) view.findViewById(R.id.finish_time);
        date = (TextView) view.findViewById(R.id.date);
        layoutTestValue = (RelativeLayout) view.findViewById(R.id.layout_test_Value);
        result = (TextView) view.findViewById(R.id.Result);
        result_rela= (RelativeLayout) view.findViewById(R.id.result_rela);
        executeTime = (TextView) view.findViewById(R.id.executeTime);
        time = (TextView) view.findViewById(R.id.time);
        testValue = (TextView) view.findViewById(R.id.testValue);
        yearTime = (TextView) view.findViewById(R.id.year_time);
        goneView=view.findViewById(R.id.gone_view);
        assistantTime = (TextView) view.findViewById(R.id.assistant_time);
        endtestingButton=(Button) view.findViewById(R.id.endtesting_button);
        // The result page's button only notifies the host, unlike the invalid page's button, which
        // navigates by itself.
        endtestingButton.setOnClickListener(buildEndTestingButttonOnClickListener());

        resultRateHead = (TextView) view.findViewById(R.id.result_rate_head);
        resultRatelayout = (RelativeLayout) view.findViewById(R.id.layout_rate);
        resultRate = (TextView) view.findViewById(R.id.result_rate);
    }

    /**
     * 根据检测类型设置显示项
     */
    private void initType(){
        // Chooses labels by the type's English name. An unmatched name changes nothing, and the
        // layegg branch alone reveals the rate row that initTime fills.
        if(testType.getTestTypeEnName().equals("milk")){
            // The milk label stays at its layout default when the last result carried no reagent.
            if (reagent!=null) date.setText(reagent.getReagentName());
        }else if(testType.getTestTypeEnName().equals("layegg")){
            date.setText("LH");
            resultRateHead.setVisibility(View.VISIBLE);
            resultRatelayout.setVisibility(View.VISIBLE);
        }else if(testType.getTestTypeEnName().equals("pregnant")){
            // For pregnant the label is set and then hidden, together with the value layout and
            // the next-test time row.
            date.setText("HCG_HIGH");
            date.setVisibility(View.GONE);
            layoutTestValue.setVisibility(View.GONE);
            finishTesttime.setVisibility(View.GONE);
        } else if(testType.getTestTypeEnName().equals("embryo")){
            date.setText("HCG_LOW");
        }

    }


    /**
     * 结果
     */
    private void initTime() {
        // Fills every result view: advice text, coloured result and rate labels, value, test time,
        // next plan time and the result icons.
        stageSuggestText.setText(ToolUtil.getResultSuggest(suggest));
        int color;
        if (textSuggestColor != null) {
            try {
                // Parses the colour as hex RGB; for example "FF0000" gives 0xFF0000. Eight hex
                // digits beginning with 8 or higher exceed the int range, so Integer.valueOf
                // throws and the white default is used instead.
                color = Integer.valueOf(textSuggestColor, 16);

            } catch (Exception e) {
                e.printStackTrace();
                color = 0xFFFFFF;
            }
        } else {
            color = 0xFFFFFF;
        }
        int backgroundColor;
        if (textSuggestBgColor != null) {
            try {
                backgroundColor = Integer.valueOf(textSuggestBgColor, 16);
            } catch (Exception e) {
                e.printStackTrace();
                // Unparsable or missing background colours fall back to the opaque gray
                // 0xFF737373.
                backgroundColor = 0xFF737373;
            }
        } else {
            backgroundColor = 0xFF737373;
        }
        if (textSuggest != null&&!textSuggest.isEmpty()) {
            textResultSuggest.setText(textSuggest);
        } else {
            textResultSuggest.setText("未知");
        }
        // OR-ing with 0xFF000000 forces full alpha, so parsed six-digit values such as 0xFF0000
        // draw as opaque red instead of transparent.
        textResultSuggest.setTextColor(0xFF000000|color);
        textResultSuggest.setBackground(DrawableUtil.getShapeDrawable(0xFF000000|backgroundColor));
        String testValue = BaseUtil.formatTestValue(this.testvalue);
        // The rate label uses the same parse and fallback rules as the result label, and "低" is
        // shown when no rate text is given.
        if("layegg".equals(testType.getTestTypeEnName())){
            int textRateColor;
            if (textRateSuggestColor != null) {
                try {
                    textRateColor = Integer.valueOf(textRateSuggestColor, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    textRateColor = 0xFFFFFFFF;
                }
            } else
            {
                textRateColor = 0xFFFFFFFF;
            }
            int rateBackgroundColor;
            if (textRateSuggestBgColor != null) {
                try {
                    rateBackgroundColor = Integer.valueOf(textRateSuggestBgColor, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    rateBackgroundColor = 0xFF737373;
                }
            } else {
                rateBackgroundColor = 0xFF737373;
            }

            if (textRateSuggest != null&&!textRateSuggest.isEmpty()) {
                resultRate.setText(textRateSuggest);
            } else {
                resultRate.setText("低");
            }
            resultRate.setTextColor(0xFF000000|textRateColor);
            resultRate.setBackground(DrawableUtil.getShapeDrawable(0xFF000000|rateBackgroundColor));
        }
        this.testValue.setText(testValue);
        // Expects a date made of three dash-separated fields, then a space and the time. The day
        // field gets "日", and the year and month fields form the finish-time label. testTimeA and
        // testTimeB hold the same date part.
        String testTime = TimeUtil.getDataTime(this.testTime);
        String testTimeA = testTime.split(" ")[0];
        String testTimeB = testTime.split(" ")[0];
        executeTime.setText(testTimeA.split("-")[2]+"日");
        time.setText(testTime.split(" ")[1]);
        finishTime.setText(testTimeB.split("-")[0]+"年"+testTimeB.split("-")[1]+"月");

        if(plantime!=null){
            // The plan time string is split at its first space into a date part for yearTime and a
            // time part for assistantTime.
            String planTimeRecord = ToolUtil.getTimestampTochainString(plantime);
            String planTimeRecordA = planTimeRecord.split(" ")[0];
            String planTimeRecordB = planTimeRecord.split(" ")[1];
            yearTime.setText(planTimeRecordA);
            assistantTime.setText(planTimeRecordB);
        }

        if(testType.getTestTypeEnName().equals("egg_quality")){
            // For egg_quality, the OK icons need code 100 with codeC null or also 100. A 503 in
            // either code shows the leakage icon, and everything else shows the high-value icon.
            if((codeC == null || codeC.equals(100)) && Integer.valueOf(100).equals(code)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro); //测试OK
            } else if (Integer.valueOf(503).equals(codeC) || Integer.valueOf(503).equals(code)) {
                stageIma.setBackgroundResource(R.drawable.stage_tanhao);
                resultSuggest.setBackgroundResource(R.drawable.leakage); //测试漏液
            } else {
                stageIma.setBackgroundResource(R.drawable.stage_tanhao);
                resultSuggest.setBackgroundResource(R.drawable.high_index); //测试高值
            }
        }else{
            // For every other type, stageIma always shows the check mark. A null code or an
            // unlisted code leaves resultSuggest with its layout default image.
            if(code == null){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
            }else if(code.equals (162)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro); //测试OK
            }else if(code.equals (100)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro);//测试OK
            }else if(code.equals (101) || code.equals (102) || code.equals (103) || code.equals (104)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.high_index);//测试高值
            }else if(code.equals (131)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.not_ovulation);//未排卵
            }else if(code.equals (132) || code.equals (135)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.near_ovulation);//临近排卵
            }else if(code.equals (134) || code.equals (133)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.result_ovulation);//排卵
            }else if(code.equals (141)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.not_pregnant);//未怀孕
            }else if(code.equals (142)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.result_pregnant);//怀孕
            }else if(code.equals (143)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.positive);//阳性
            }else if(code.equals (151)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro);//正常
            }else if(code.equals (121)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro);//正常
            }else if(code.equals (122)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.high_index);//测试高值
            }else if(code.equals(503)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.leakage);//测试漏液
            }else if(code.equals(153)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.high_concentration);//高浓度
            }else if(code.equals((152)) || code.equals(154)){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.low_concentration);//低浓度
            }else if(code.equals((155))){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro);//正常
            }else if(code.equals((200))){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.no_erro);//正常
            }else if(code.equals((202))){
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
                resultSuggest.setBackgroundResource(R.drawable.add_test);//补充检测
            }else {
                stageIma.setBackgroundResource(R.drawable.stage_duigou);
            }

        }

    }


    private View.OnClickListener buildEndTestingButttonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the click to whatever host is attached; mListener is null between
                // onDetach and the next onAttach.
                mListener.onClickFinish();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Refuses any host that does not implement the listener, so mListener is non-null after a
        // successful attach.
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
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnTestFinishFragmentListener {

        /**
         * Called when the result page's finish button is clicked; the host decides what comes
         * next.
         */
        void onClickFinish();

    }
}
