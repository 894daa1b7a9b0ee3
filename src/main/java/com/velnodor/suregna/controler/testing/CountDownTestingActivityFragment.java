/*
 * Shows a countdown screen while a test runs. onCreate reads the test parameters and a diluted
 * flag from the arguments and builds the services. onCreateView finds the views, colours them by
 * test type, sets the starting progress and registers a testing receiver. The receiver's callbacks
 * update the percentage, ring and info text, and pass warnings and the final result to the host
 * through OnCountDownTestingFragmentListener, which onAttach requires the host to implement. The
 * quit button asks for confirmation, then stops the countdown service and the plan results on a
 * worker thread before telling the host to quit.
 */
package com.velnodor.suregna.controler.testing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.broadcast.TestingBroadcast;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.service.TestingServiceFactory;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;

import java.util.List;

public class CountDownTestingActivityFragment extends Fragment {

    private  static final String TAG = "CountDownTestingActivityFragment";

    private Context context;

    private TestingService testingService;

    private TestingParamVo testingParam;

    private BaseTestType testType;

    private List<TestPlanResult> planResultList;

    private ProgressDialog progressDialog;

    private boolean diluted;

    private TestingServiceFactory testingServiceFactory;

    /**
     * Null while no receiver is registered; registerBroadcast and unregisterBroadcast use this to
     * register and unregister at most once per view.
     */
    private CountDownTestingActivityFragmentBroadcast countDownTestingActivityFragmentBroadcast;

    private View view;

    private RoundProgressBar progressBar;

    private Button quitTestButton;

    private TextView countdownPercent;

    private TextView countdownPercentSign;

    private TextView countdownText;
    private TextView countdownInfo;

    private TextView countdownHint;

    /**
     * Set in onAttach from the host and cleared in onDetach, so it is only non-null while the
     * fragment is attached.
     */
    private OnCountDownTestingFragmentListener mListener;

    /**
     * The argument keys written here are the ones onCreate reads back, so the two must stay in
     * step.
     */
    public static CountDownTestingActivityFragment newInstance(TestingParamVo testingParam, boolean diluted) {
        CountDownTestingActivityFragment fragment = new CountDownTestingActivityFragment();
        Bundle args = new Bundle();
        args.putSerializable("testingParam", testingParam);
        args.putBoolean("diluted",diluted);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context captured here is used later for the services, the dialogs and receiver
        // registration.
        context=  this.getContext();
        if (getArguments() != null) {
            testingParam = (TestingParamVo) getArguments().getSerializable("testingParam");
            diluted = getArguments().getBoolean("diluted",false);
        }
        // initParam dereferences testingParam, so the fragment must be built through newInstance
        // with a non-null parameter object.
        initParam();
        initObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initViewById looks up every child through it.
        view = inflater.inflate(R.layout.count_down_testing_activity_fragment, container, false);

        // Views are found before initColor and init, which both write to them, and the receiver is
        // registered last so its callbacks find the views ready.
        initViewById();
        initColor();
        init();
        registerBroadcast();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        ToolUtil.isServiceRunning(context,"com.velnodor.suregna.service.CountDownTestingService");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onCreateView goes with the view, so no event reaches a
        // detached fragment.
        unregisterBroadcast();
        super.onDestroyView();
    }

    private void initViewById() {
        progressBar = (RoundProgressBar)view.findViewById(R.id.countdown_progressBar);
        quitTestButton = (Button)view.findViewById(R.id.quit_test_button);
        countdownPercent = (TextView)view.findViewById(R.id.countdown_percent);
        countdownPercentSign = (TextView)view.findViewById(R.id.countdown_percent_sign);
        countdownText = (TextView)view.findViewById(R.id.countdown_text);
        countdownInfo = (TextView) view.findViewById(R.id.countdown_info);
        countdownHint = (TextView)view.findViewById(R.id.countdown_hint);
    }

    private void initParam() {
        // The test type and plan results drive the colouring, the timer text and the starting
        // progress.
        testType = testingParam.getTestType();
        planResultList = testingParam.getResultPlans();
    }

    private void initObject() {
        testingService = new TestingService(context);
        testingServiceFactory = new TestingServiceFactory();
    }

    private void init() {
        testingPageShow();
        // The starting percentage comes from computePastTime over the type and plans; a result of
        // 0 is raised to 1, so the label and ring start at 1 rather than 0.
        int progress = TestingServiceFactory.computePastTime(testType, planResultList);
        if (progress == 0) progress = 1;
        countdownPercent.setText(""+progress);
        changeProgressBar(progress);
    }


    private void initColor() {
        // The colour is picked by the type's English name; a type matching no branch keeps the
        // layout's colours. Only the sperm branch also hides the hint.
        if (testType.getTestTypeEnName().equals("sperm")) {
            countdownPercent.setTextColor(getResources().getColor(R.color.spream));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.spream));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.spream)));//圆环的颜色
            countdownHint.setVisibility(View.GONE);
        } else if (testType.getTestTypeEnName().equals("male_fsh")){
            countdownPercent.setTextColor(getResources().getColor(R.color.mfsh));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.mfsh));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.mfsh)));//圆环的颜色
        } else if (testType.getTestTypeEnName().equals("egg_quality")) {
            countdownPercent.setTextColor(getResources().getColor(R.color.egg_quality));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.egg_quality));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.egg_quality)));//圆环的颜色
        } else if (testType.getTestTypeEnName().equals("layegg")){
            countdownPercent.setTextColor(getResources().getColor(R.color.layegg));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.layegg));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.layegg)));//圆环的颜色
        } else if (testType.getTestTypeEnName().equals("pregnant")){
            countdownPercent.setTextColor(getResources().getColor(R.color.pregnant));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.pregnant));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.pregnant)));//圆环的颜色
        } else if (testType.getTestTypeEnName().equals("embryo")){
            countdownPercent.setTextColor(getResources().getColor(R.color.embryo));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.embryo));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.embryo)));//圆环的颜色
        } else if (testType.getTestTypeEnName().equals("mock_test")){
            countdownPercent.setTextColor(getResources().getColor(R.color.AAAAA));
            countdownPercentSign.setTextColor(getResources().getColor(R.color.AAAAA));
            progressBar.setCricleProgressColor(getResources().getColor((R.color.AAAAA)));//圆环的颜色
        }
    }

    private void testingPageShow(){
        // The minutes shown in the text: sperm always uses 30. Any other type uses OTHER_FROMNOW /
        // 60 with integer division, and falls back to 1 below 60 (150 gives 2, 45 gives 1).
        int orTime = 1;

        if(testType.getTestTypeEnName().equals("sperm")){
            orTime = 30;
        }else {
            orTime = AppConfig.OTHER_FROMNOW < 60 ? 1 : AppConfig.OTHER_FROMNOW / 60;
        }

        // The minute count is formatted into the countDownTest_text string resource.
        String text = String.format(getResources().getString(R.string.countDownTest_text),Integer.toString(orTime));
        countdownText.setText(text);

        quitTestButton.setOnClickListener(buildEndTestButtonListener());
    }

    private void registerBroadcast() {
        // The null check keeps a second call from registering a second receiver.
        if (countDownTestingActivityFragmentBroadcast == null) {
            countDownTestingActivityFragmentBroadcast = new CountDownTestingActivityFragmentBroadcast();
            TestingServiceFactory.registerTestingReceiver(context,countDownTestingActivityFragmentBroadcast);
        }
    }

    private void unregisterBroadcast() {
        if (countDownTestingActivityFragmentBroadcast != null) {
            TestingServiceFactory.unregisterTestingReceiver(context,countDownTestingActivityFragmentBroadcast);
            // Clearing the field lets a later onCreateView register a fresh receiver.
            countDownTestingActivityFragmentBroadcast = null;
        }
    }

    private void changeProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    private View.OnClickListener buildEndTestButtonListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens a confirmation dialog. Only the positive button calls stopTest; cancel
                // just dismisses.
                ToolUtil.buildAlertDialog(context,getString(R.string.countDownTest_button_stop)
                        ,getString(R.string.countDownTest_button_stop_waining)
                        ,getString(R.string.countDownTest_button_stop_quit)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopTest();
                    }
                },getString(R.string.dialog_cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        };
    }

    /**
     * 结束本次倒数,主要用户删除倒数定时服务.回到首页
     */
    private void stopTest() {
        // Stored in a field so the runnable posted back to the main looper can dismiss it, then
        // clear it.
        progressDialog = ToolUtil.buildProgressDialog(context);
        // The countdown service and the plan results are stopped off the UI thread. The host is
        // told to quit only after both calls return, on the UI thread and only while attached.
        new Thread(){
            @Override
            public void run() {
                super.run();
                testingServiceFactory.stopCountDownTestingService(context);

                testingService.stopTest(planResultList);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed only if it still exists and is showing, and is
                        // cleared afterwards so it is never dismissed twice.
                        if(progressDialog != null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (mListener != null) {
                            mListener.onQuitTest();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching throw a RuntimeException.
        if (context instanceof OnCountDownTestingFragmentListener) {
            mListener = (OnCountDownTestingFragmentListener) context;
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
     * Receives testing events and maps them onto this fragment's views and listener; it is
     * registered in registerBroadcast.
     */
    private class CountDownTestingActivityFragmentBroadcast extends TestingBroadcast{
        @Override
        public void showText(String msg) {
            super.showText(msg);
        }

        @Override
        public void showProgress(float progress) {
            // The float is truncated for display and for the ring. For example, 95.8 shows as 95,
            // which also triggers the data-transfer message below.
            countdownPercent.setText("" + ((int) progress));
            if((int)progress == 95) {
                countdownInfo.setText("正在传输数据大约需要1-2分钟，请耐心等待。。。");
            }
            changeProgressBar((int)progress);

            // For sperm tests, every progress update also asks the host to close its warning.
            if(testType.getTestTypeEnName().equals("sperm")){
                mListener.onCloseWarning();
            }
        }

        @Override
        public void getPhotoSuccess(float progress) {

            // Shows the progress reached when the photo arrives and switches the info text to a
            // waiting-for-analysis message.
            countdownPercent.setText(""+ ((int)progress));
            countdownInfo.setText("服务器正在分析数据，请耐心等待。。。");
            changeProgressBar((int)progress);
        }

        @Override
        public void testFinish(int resultType, TestResultProcessBean testResultProcessBean) {
            super.testFinish(resultType, testResultProcessBean);

            LogUtil.e(TAG , "testFinish");

            // Stops the countdown service, then forces the label to 100 whatever the last progress
            // was.
            testingServiceFactory.stopCountDownTestingService(context);

            countdownPercent.setText("100");
            // Stays null when the event carries no bean, so the host receives a null list in that
            // case.
            List<TestDataResult> testDataResults = null;
            if(testResultProcessBean !=null){
                testDataResults = testResultProcessBean.getTestDataResultList();
            }

            // The warning is closed before the results are handed over, and this callback uses
            // mListener without a null check.
            mListener.onCloseWarning();
            mListener.onTestFinish(testDataResults,resultType);
        }

        @Override
        public void serverState(int state) {
        }

        @Override
        public void onOpenWarning(String msg, boolean status) {
            super.onOpenWarning(msg, status);
            // Warning events pass straight through to the host after the base class handles them.
            mListener.onOpenWarning(msg,status);
        }

        @Override
        public void onCloseWarning() {
            super.onCloseWarning();
            mListener.onCloseWarning();
        }
    }

    public interface OnCountDownTestingFragmentListener {
        void onQuitTest();

        void onTestFinish(List<TestDataResult> testDataResults, int resultType);

        void onOpenWarning(String msg,boolean status);

        void onCloseWarning();
    }
}
