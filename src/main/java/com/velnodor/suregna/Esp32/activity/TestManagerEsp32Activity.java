/*
 * Shows the illustrated steps for a reagent-strip test and starts that test on a device reached
 * over BLE, or watches and stops a test already under way. A start goes from a confirm dialog to a
 * MSG_START_TEST message, then through assertTestRemote, the server device-status check in
 * guessDeviceInfo, a task-token request in paperVerifyByHttp, and the BLE command in addTask, to
 * goToTestingActivity. That method stores a TestRecord, starts TestEsp32Manager, and either opens
 * the waiting page or stays here, polling the manager's status until it moves on. Each step hands
 * off through the main-thread handler, so the steps run one at a time. The handler drops messages
 * while the activity is paused, and the hasStartTest flag keeps a second start from overlapping
 * one in progress. initParam must run before initView, because the views read the reagent, test
 * type and plan that initParam loads.
 */
package com.velnodor.suregna.Esp32.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.bean.StepResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.bean.TaskOption;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.blekit.BleKitCmdUtil;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleTaskRequest;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.adapter.TestHomeViewPagerAdapter;
import com.velnodor.suregna.culab.activity.DeviceActiveActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.mode.DeviceInfo;
import com.velnodor.suregna.culab.mode.TaskIssueBaseResponse;
import com.velnodor.suregna.culab.mode.TaskIssueResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.culab.mode.TestStep;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.NetStateReceiver;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.dialog.DialogTestNowAsk;
import com.velnodor.suregna.framework.ui.dialog.DialogTestTimerAsk;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.HcgUtils;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.StringReplaceUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import velnodor.suregna.test.IOnTimer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.xutils.common.Callback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import me.relex.circleindicator.CircleIndicator;

public class TestManagerEsp32Activity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Both are shared instances from getInstance on the application context, so a test started
     * here is still visible to them after this activity finishes.
     */
    private TestEsp32Manager testManager;
    private BleClientImpl bleClientImpl;

    /**
     * Taken from the server device record, or from the last recorded device number when the server
     * record is absent or has no number; it is sent in every HTTP header and shown in the title.
     */
    private String currentDeviceCode;
    private TextView textTip;

    private BaseTestType testType;
    private ReagentResponse reagentResponse;

    private TestingParamVo testingParamVo;

    private TestingService testingService;

    private TextView textTimer;
    private TextView textLeft;
    private CheckBox dilutedBox;
    private TimerEsp32Dialog timerDialog;
    private Timer mTimer;

    private TextView stepTitle;
    private TextView stepDescription;
    private ViewPager viewPager;
    /**
     * Index of the step page now shown; onPageSelected keeps it in sync and MSG_UPDATE_IMAGE
     * advances it.
     */
    int currentItem = 0;

    private ImageButton titleScanButton;//扫描按钮

    private ImageView warningImage;

    private RelativeLayout warningLayout;

    private TextView warningMessage;

    private TextView warningHuanXin;

    /**
     * Starts as the last entry of the passed plan list, and goToTestingActivity replaces it with
     * the plan that startWomanTest returns.
     */
    private TestPlanResult testPlanResult;

    private ImageView imageBtnStart;
    private ImageView imageBtnTimer;

    /**
     * True while the device is running a test. In that state the timer button becomes a stop
     * button, and back or cancel also opens the home screen.
     */
    private boolean isBtnStopTest=false;
    /**
     * Stays -1 unless the test type is "embryo". Values 1 to 3 pick one of three dilution step
     * sets, and values above 100 pick the first set, with the remainder mod 100 used as the method
     * number.
     */
    private int diluteMethod=-1;
    private boolean isNeedDiluted=false;

    /**
     * Set by whichever confirm dialog was accepted; it decides the first step's time in the token
     * and whether the activity stays open with a timer or moves to the waiting page.
     */
    private boolean isTestTimer=false;
    private String fromActivity;

    private void gotoMain() {
        // The home activity is opened and this one is closed, so back from home does not return to
        // a finished test screen.
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName(), null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_test_manager2);
        // Order matters: initView and initViewPager dereference reagentResponse, testType and
        // testPlanResult, which initParam fills.
        this.initParam();
        this.initView();
    }

    public void onCloseWarning() {
    }

    @Override
    public void onBackPressed() {
        // super closes the activity; when a test is running, the home screen is opened as well, so
        // the user lands there rather than on the previous screen.
        super.onBackPressed();
        if(isBtnStopTest){
            gotoMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before checkDeviceType posts its messages; while the flag is set, the handler
        // would drop them.
        isPaused = false;
        checkDeviceType();
        // An attempt whose pending steps were removed in onPause cannot go on, so it is ended
        // here and the start buttons work again.
        if (hasStartTest) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            hasStartTest = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause flag and the queue clear together stop the status poll, the waiting poll and
        // the Bluetooth re-checks until onResume posts them again.
        isPaused = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // The BLE client is released only when this instance holds it; a RemoteException is logged
        // and destruction continues.
        if (bleClientImpl.isAcquired()) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    private void showTip() {
        if (reagentResponse != null) {
            textTip.setVisibility(View.VISIBLE);
            // Integer division by 60 truncates, so 150 gives 2 and 59 gives 0; the same number
            // fills both placeholders of the tip.
            int usedTime = reagentResponse.getReactiveTime() / 60;
            String tip = String.format(getString(R.string.test_manager_text_10), usedTime, usedTime);

            // Paper codes that contain "jc" or "sy" swap in the second tip text with the same
            // numbers.
            if(reagentResponse.getPaperInfo().getCode().contains("jc") || reagentResponse.getPaperInfo().getCode().contains("sy")){
                tip = String.format(getString(R.string.test_manager_text_11), usedTime, usedTime);
            }

            textTip.setText(tip);
        }
    }

    private void hideTip() {
        // Shown while a test is running, replacing the timing tip with a fixed message in red.
        textTip.setText(R.string.test_manager_text_1);
        textTip.setTextColor(getResources().getColor(R.color.red));
    }

    private void initParam() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if(deviceFromServer!=null){
            this.currentDeviceCode = deviceFromServer.getDeviceNo();
        }
        if(this.currentDeviceCode == null){
            // The fallback reads the device number saved on this phone.
            this.currentDeviceCode = DeviceRecordManager.getLastDeviceNo(this.getApplicationContext());
        }

        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        testManager = TestEsp32Manager.getInstance(this.getApplicationContext());
        testingService = new TestingService(this.getApplicationContext());
        // The launching intent must carry extras holding a ReagentResponse under
        // "reagentResponse"; the log line below and initView both dereference it.
        Bundle bundle = this.getIntent().getExtras();
        testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
        reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");
        fromActivity = bundle.getString("fromActivity");
        Log.e("REAGENT", "initParam: "+reagentResponse.getPaperInfo().getScanBatchBarcode() );
        if (testingParamVo != null) {
            testType = testingParamVo.getTestType();
            List<TestPlanResult> testPlanResults = testingParamVo.getResultPlans();
            if (testPlanResults != null && testPlanResults.size() > 0) {
                // Only the most recent plan, the last element, is used; an empty or null list
                // leaves testPlanResult null, and later code handles that case.
                testPlanResult = testPlanResults.get(testPlanResults.size()-1);
            }
        }
        // IOnTimer follows the binder interface pattern, so asBinder has to be provided; returning
        // null gives no binder, and the listener is handed to the manager as a plain object.
        testManager.setOnTimerListener(new IOnTimer() {
            @Override
            public void onTimeChange(int minuter, int second) throws RemoteException {
                setTimer(minuter, second);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    private void initView() {
        // The title reads as the strip's short title with the device code in brackets, for example
        // "Title(D001)"; the background follows the test type.
        TitleFragment fragment = (TitleFragment) this.getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent(reagentResponse.getPaperInfo().getShortTitle() + "(" + this.currentDeviceCode + ")");
        fragment.setBackground(testType);
        // Cancel during a running test goes home through gotoMain; otherwise the activity just
        // closes, back to its caller.
        fragment.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBtnStopTest){
                    gotoMain();
                }else{
                    finish();
                }
            }
        });
        this.titleScanButton = (ImageButton) findViewById(R.id.morebutton);
        // The scan button is hidden, and onClick has no case for its id, so clicks on it do
        // nothing.
        titleScanButton.setVisibility(View.GONE);
        titleScanButton.setImageResource(R.drawable.spance);
        titleScanButton.setOnClickListener(this);

        warningImage = (ImageView) findViewById(R.id.warningImage);
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) findViewById(R.id.warningMessage);
        warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);
        warningHuanXin.setVisibility(View.GONE);
        this.textTimer = (TextView) this.findViewById(R.id.text_timer);
        this.textLeft = (TextView) this.findViewById(R.id.text_left);
        this.textTip = (TextView) this.findViewById(R.id.text_tip);
        imageBtnStart = (ImageView) this.findViewById(R.id.button_test_start);
        imageBtnStart.setOnClickListener(this);
        imageBtnTimer = (ImageView) this.findViewById(R.id.button_test_timer);
        imageBtnTimer.setOnClickListener(this);

        // Only "embryo" tests read a dilution method, before initViewPager uses it to pick the
        // step set. A result of -1 marks the test as needing dilution with the normal method.
        if ("embryo".equals(testType.getTestTypeEnName())) {
            diluteMethod = HcgUtils.getDiluteMethodText(getApplicationContext(),testPlanResult);
            if(diluteMethod==-1){
                isNeedDiluted = true;
                String diluteMethodText = getString(R.string.hcg_dilute_method_normal);
            }else if(diluteMethod>0&&diluteMethod<100){
                String diluteMethodText = String.format(getString(R.string.test_diluteMethod_text_1), diluteMethod);
            }else if(diluteMethod>100){
                // For values above 100 the method number is the remainder, so 102 gives 2.
                int method =  diluteMethod%100;
                String diluteMethodText = String.format(getString(R.string.test_diluteMethod_text_2), method);
            }
        }


        stepTitle = (TextView) findViewById(R.id.textView_operation_title);
        stepDescription = (TextView) findViewById(R.id.textView_operation_des);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Up to four pages on each side stay built, so step images already loaded by Glide are not
        // reloaded on swipes.
        viewPager.setOffscreenPageLimit(4);
        CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.circleIndicator);

        // initViewPager installs the adapter and page listener first; the indicator is bound to
        // the pager after that.
        initViewPager();
        circleIndicator.setViewPager(viewPager);


        // The dialog is created before any start or status message can be handled; every stage of
        // the start flow shows or dismisses this same instance. It cannot be cancelled, so it
        // closes only when code dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);

        Log.e(TAG, "initView: "+fromActivity+"|"+TestHomeActivity.class.getName() );
        // Arriving from TestHomeActivity means a test is already running, so the screen opens in
        // stop mode and starts the status poll at once; any other caller gets the start tip.
        if(fromActivity!=null && TestHomeActivity.class.getName().equalsIgnoreCase(fromActivity)){
            isBtnStopTest = true;
            textLeft.setText(R.string.test_manager_stop_timer);
            hideTip();
            imageBtnTimer.setImageResource(R.drawable.icon_stop_test);
            handler.sendEmptyMessage(MSG_GET_TEST_STATUS);
        }else{
            showTip();
        }
    }

    /**
     * Recomputes isNeedDiluted and diluteMethod for "embryo" tests and returns true when either
     * dilution is flagged or the method is above 0. It reads the current plan, or the first embryo
     * plan from HomeService when there is none. For ESP32 devices the plan's stage can override
     * both values: with a change time, isBeforePlan picks getDiluteMethod when true and
     * getToDiluteMethod when false. Example: plan method null (so -1), stage method 2,
     * toDiluteMethod 3 gives 2 or 3, and the method returns true. Other test types return false
     * and leave both fields unchanged.
     */
    private boolean isNeedDiluted() {
        if ("embryo".equals(testType.getTestTypeEnName())) {

            DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
            if (testPlanResult != null) {
                //当期测试计划是否需要稀释，以及稀释方法
                isNeedDiluted = testPlanResult.isNeedDiluted();
                // A null Integer becomes -1, the value every later check reads as no method.
                diluteMethod = testPlanResult.getDiluteMethod()==null?-1:testPlanResult.getDiluteMethod().intValue();

                if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32) {
                    /* 判断当前时间是否在转换阶段内 */
                    if (testPlanResult.getTestPlanStage() != null && testPlanResult.getTestPlanStage().getDiluteChangeTime() != null) {
                        //本次计划时间在转换时间之前；
                        if (PhoneUtils.isBeforePlan(testPlanResult.getTestPlanStage().getDiluteChangeTime())) {
                            isNeedDiluted = testPlanResult.getTestPlanStage().isNeedDiluted();
                            diluteMethod = testPlanResult.getTestPlanStage().getDiluteMethod()==null?-1:testPlanResult.getTestPlanStage().getDiluteMethod().intValue();

                        } else {
                            //本次计划时间在转换时间之后
                            isNeedDiluted = testPlanResult.getTestPlanStage().isNeedDiluted();
                            diluteMethod = testPlanResult.getTestPlanStage().getToDiluteMethod()==null?-1:testPlanResult.getTestPlanStage().getToDiluteMethod().intValue();

                        }
                    } else {
                        // Without a change time, the stage values apply only when isBeforePlan on
                        // the plan time and timeout returns true and a stage exists; otherwise the
                        // plan's own values stay.
                        if (PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(), testPlanResult.getTimeOut().intValue()) && testPlanResult.getTestPlanStage() != null) {
                            isNeedDiluted = testPlanResult.getTestPlanStage().isNeedDiluted();
                            diluteMethod = testPlanResult.getTestPlanStage().getDiluteMethod()==null?-1:testPlanResult.getTestPlanStage().getDiluteMethod().intValue();

                        }
                    }
                }

            } else {
                // With no current plan, the first stored embryo plan stands in, and the same stage
                // rules are applied to it.
                HomeService homeService = new HomeService(this);
                BaseTestType testTypeEmbryo = BaseApplication.getTestTypeMap().get("embryo");
                List<TestPlanResult> list = homeService.queryResultPlan(testTypeEmbryo);
                if (list != null && list.size() > 0) {
                    isNeedDiluted = list.get(0).isNeedDiluted();
                    diluteMethod = list.get(0).getDiluteMethod()==null?-1:list.get(0).getDiluteMethod().intValue();
                    if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32) {

                        /* 判断当前时间是否在转换阶段内 */
                        if (list.get(0).getTestPlanStage() != null && list.get(0).getTestPlanStage().getDiluteChangeTime() != null) {

                            //本次计划时间在转换时间之前；
                            if (PhoneUtils.isBeforePlan(list.get(0).getTestPlanStage().getDiluteChangeTime())) {
                                isNeedDiluted = list.get(0).getTestPlanStage().isNeedDiluted();
                                diluteMethod = list.get(0).getTestPlanStage().getDiluteMethod()==null?-1:list.get(0).getTestPlanStage().getDiluteMethod().intValue();
                            } else {
                                //本次计划时间在转换时间之后
                                isNeedDiluted = list.get(0).getTestPlanStage().isNeedDiluted();
                                diluteMethod = list.get(0).getTestPlanStage().getToDiluteMethod()==null?-1:list.get(0).getTestPlanStage().getToDiluteMethod().intValue();

                            }
                        } else {
                            if (PhoneUtils.isBeforePlan(list.get(0).getPlanTime(), list.get(0).getTimeOut().intValue()) && list.get(0).getTestPlanStage() != null) {
                                isNeedDiluted = list.get(0).getTestPlanStage().isNeedDiluted();
                                diluteMethod = list.get(0).getTestPlanStage().getDiluteMethod()==null?-1:list.get(0).getTestPlanStage().getDiluteMethod().intValue();
                            }
                        }
                    }
                }
            }
            // Example: isNeedDiluted false and diluteMethod -1 return false, while isNeedDiluted
            // false and diluteMethod 2 return true.
            if (isNeedDiluted || diluteMethod > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * One pager page is built per step. It stays null when the chosen method set is missing, and
     * then the pager gets no adapter.
     */
    private LinkedList<StepResponse> stepList;

    private void initViewPager() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        // ESP32 devices choose by diluteMethod: 1, 2 and 3 map to the three dilution sets, above
        // 100 to the first set, and anything else to the plain set. Example: 102 picks the first
        // dilution set. Other devices choose only by isNeedDiluted.
        if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32) {
            if (diluteMethod == 1) {
                if (reagentResponse.getPaperInfo().getTestMethodWifiDilute() != null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
                }
            } else if (diluteMethod == 2) {
                if(reagentResponse.getPaperInfo().getTestMethodWifiDilute2()!=null){
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps();
                }
            } else if (diluteMethod == 3) {
                if(reagentResponse.getPaperInfo().getTestMethodWifiDilute3()!=null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps();
                }
            }
            else if (diluteMethod > 100){
                if(reagentResponse.getPaperInfo().getTestMethodWifiDilute()!=null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
                }
            }else{
                if(reagentResponse.getPaperInfo().getTestMethodWifi()!=null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps();
                }
            }
        } else if (isNeedDiluted) {
            stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
        } else {
            stepList = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps();
        }
        LinkedList<View> viewpagerImageViews = new LinkedList<View>();
        // Step texts hold placeholders in double braces that are swapped for the device title, the
        // strip's short title and the total wait. The wait is the reagent time in whole minutes
        // plus 2, so 600 gives "12" followed by the unit text.
        final StringReplaceUtil stringReplaceUtil = new StringReplaceUtil();
        stringReplaceUtil.put("{{device_title}}", getString(R.string.test_manager_text_2));
        stringReplaceUtil.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
        stringReplaceUtil.put("{{total_get_result_time}}", (reagentResponse.getReactiveTime() / 60 + 2) + getString(R.string.test_manager_text_3));

        // The first step's title and memo are shown at once, because onPageSelected does not fire
        // for the starting page.
        if(stepList!=null&&stepList.size()>0) {
            String mtitle = stepList.get(0).getTitle();
            String mtext = stepList.get(0).getMemo();
            stepDescription.setText(stringReplaceUtil.replace(mtext));
            stepTitle.setText(stringReplaceUtil.replace(mtitle));

            for (int i = 0; i < stepList.size(); i++) {
                String url = stepList.get(i).getImageUrl();
                // Each page starts with the loading drawable; Glide replaces it only when the step
                // has an image URL, so steps without one keep the placeholder.
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.teststep_loading_default);

                if (url != null) {
                    Glide.with(this).load(url).placeholder(R.drawable.teststep_loading_default).into(imageView);
                }
                viewpagerImageViews.add(imageView);
            }

            TestHomeViewPagerAdapter testHomeViewPagerAdapter = new TestHomeViewPagerAdapter(viewpagerImageViews);
            viewPager.setAdapter(testHomeViewPagerAdapter);
        }
        // The listener is set even when stepList was empty and no adapter was installed.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The replacer is rebuilt with the same three keys as above for each page change.
                final StringReplaceUtil stringReplaceUtil = new StringReplaceUtil();
                stringReplaceUtil.put("{{device_title}}", getString(R.string.test_manager_text_2));
                stringReplaceUtil.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
                stringReplaceUtil.put("{{total_get_result_time}}", (reagentResponse.getReactiveTime() / 60 + 2) + getString(R.string.test_manager_text_3));

                // Page positions match step indexes because the pages were built one per step in
                // list order.
                currentItem = position;

                DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
                String memo;
                String title;
                // The same device and diluteMethod rules as above pick the step set, so the text
                // matches the image set chosen in initViewPager.
                if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32) {
                    if (diluteMethod == 1) {

                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(currentItem).getTitle();
                        memo = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(currentItem).getMemo();

                    } else if (diluteMethod == 2) {

                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps().get(currentItem).getTitle();
                        memo = reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps().get(currentItem).getMemo();

                    } else if (diluteMethod == 3) {

                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps().get(currentItem).getTitle();
                        memo = reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps().get(currentItem).getMemo();

                    }
                    else if (diluteMethod > 100) {

                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(currentItem).getTitle();
                        memo = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(currentItem).getMemo();
                    } else {
                        title = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(currentItem).getTitle();
                        memo = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(currentItem).getMemo();
                    }
                } else if (isNeedDiluted) {
                    title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(currentItem).getTitle();
                    memo = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(currentItem).getMemo();
                } else {
                    title = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(currentItem).getTitle();
                    memo = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(currentItem).getMemo();
                }

                stepDescription.setText(stringReplaceUtil.replace(memo));
                stepTitle.setText(stringReplaceUtil.replace(title));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Both parts are zero-padded to at least two digits: 5 minutes 7 seconds shows "05:07", and
     * 125 minutes 0 seconds shows "125:00".
     */
    private void setTimer(int minuter, int second) {
        textTimer.setVisibility(View.VISIBLE);
        String m;
        if (minuter < 10) {
            m = "0" + minuter;
        } else {
            m = "" + minuter;
        }
        String s;
        if (second < 10) {
            s = "0" + second;
        } else {
            s = "" + second;
        }
        textTimer.setText(m + ":" + s);
    }

    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    private void gotoDeviceActiveActivity(String deviceNo, boolean isSecondHand) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceActiveActivity.class);
        // Request code 97 is what onActivityResult matches to handle the activation result.
        intent.putExtra("request_type", 97);
        intent.putExtra("device_code", deviceNo);
        intent.putExtra("secondHand", isSecondHand);
        this.startActivityForResult(intent, 97);
    }

    private void gotoDaysBuyActivity() {
        // This screen is opened when the user has no test days left and the strip is charged.
        UnicornUtil.gotoUnicornActivity(this);
    }

    /**
     * Runs once the device has accepted the task. It registers the test with TestingService,
     * stores a fresh TestRecord for later screens, clears cached images and starts
     * TestEsp32Manager. Timer mode stays here in stop mode with a timer dialog, and immediate mode
     * moves to the waiting page. taskId is accepted but never read here.
     */
    private void goToTestingActivity(TaskTokenResponse taskTokenResponse, int taskId) {
        //1.创建TestRecord，保存测试相关数据
        //2.跳转到检测页面

        //测试时间
        long startTestTime = TimeUtil.getCurrentTime();
        // Milliseconds become whole seconds, so 12345678 becomes 12345, before narrowing to int
        // for the model.
        startTestTime = startTestTime / 1000;

        DeviceTestModel deviceTestModel = new DeviceTestModel();

        deviceTestModel.setTestTime(Long.valueOf(startTestTime).intValue());
        deviceTestModel.setFromNow(0);
        deviceTestModel.setCount(1);
        deviceTestModel.setInteral(0);
        deviceTestModel.setExposureAbsolute(0);
        // barcode2Server was set from the reagent barcode in getBarcodeRemote for this attempt.
        deviceTestModel.setBarCode(barcode2Server);
        // The field is replaced by the plan startWomanTest returns, and later lines set that
        // object's fields.
        testPlanResult = testingService.startWomanTest(testType, testPlanResult, deviceTestModel);
        // Fallback reagent by test type name, from the reagent map keys; any other type name
        // leaves the reagent null.
        if (testPlanResult.getBaseReagent() == null) {
            if (testType.getTestTypeEnName().equals("layegg")) {
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("LH"));
            } else if (testType.getTestTypeEnName().equals("embryo")) {
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_LOW"));
            } else if (testType.getTestTypeEnName().equals("pregnant")) {
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));
            } else if (testType.getTestTypeEnName().equals("milk")) {
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));
            }
        }
        testPlanResult.setStartTestTime(new Date().getTime());

        // The old record is cleared first, so only this test's data is stored.
        TestRecordManager.clearTestRecord();
        TestRecord testRecord = new TestRecord();
        testRecord.setNeedDiluted(isNeedDiluted);
        testRecord.setReagentResponse(reagentResponse);
        testRecord.setTestingParamVo(testingParamVo);
        testRecord.setStartTestTime(new Date().getTime());
        testRecord.setTestPlanResult(testPlanResult);
        testRecord.setTaskTokenResponse(taskTokenResponse);
        testRecord.setTotalTestTime(reagentResponse.getReactiveTime());
        testRecord.setTestType(testType);
        ImageDownloadManager.getInstance().clear();//开始测试时清理本地保存的图片和分析结果

        // Timer mode stores status 12, which the MSG_GET_TEST_STATUS poll keeps retrying every 2 s
        // until the manager reports 13 or more; immediate mode stores 13 and leaves at once.
        if (isTestTimer) {
            testRecord.setRecordTestStatus(12);
            TestRecordManager.setTestRecord(testRecord);

            boolean b = testManager.start();
            Log.e(TAG, "goToTestingActivity: "+b );

            // The same stop-mode switch initView makes when opened from the home screen, followed
            // by the first status poll.
            isBtnStopTest=true;
            textLeft.setText(R.string.test_manager_stop_timer);
            hideTip();
            imageBtnTimer.setImageResource(R.drawable.icon_stop_test);
            handler.sendEmptyMessage(MSG_GET_TEST_STATUS);
            timerDialog = new TimerEsp32Dialog(this);
            // Closing the timer dialog installs a new listener that also forces the timer text
            // visible before each update.
            timerDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timerDialog.dismiss();
                    testManager.setOnTimerListener(new IOnTimer() {
                        @Override
                        public void onTimeChange(int minuter, int second) throws RemoteException {
                            textTimer.setVisibility(View.VISIBLE);
                            setTimer(minuter, second);
                        }

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }
                    });
                }
            });
            timerDialog.show();

        }else{
            // The waiting page reads the TestRecord stored next, so it is saved before the manager
            // starts and the activity changes.
            testRecord.setRecordTestStatus(13);
            TestRecordManager.setTestRecord(testRecord);
            testManager.start();
            gotoNextActivity(this.getClass().getName(),
                    TestWaitingResultEsp32Activity.class.getName(),null);
            this.finish();
        }
    }

    /**
     * Common failure exit for the start flow: it hides the progress dialog, re-enables starting
     * through hasStartTest, and shows a toast.
     */
    private void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        hasStartTest = false;
        showToast(R.string.bt_unfind_many1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                break;
            //设备激活页面返回
            case 97:
                // Result codes are matched against this activity's MSG_ACTIVE_* constants; on
                // success only a log line is written, so the user starts the test again by hand.
                if(resultCode == MSG_ACTIVE_SUCCESS){
                    Log.e("kzq", "sendMessage5: MSG_START_SCAN_REMOTE" );
                }else if(resultCode == MSG_ACTIVE_FAILURE){
                    Toast.makeText(this, R.string.test_manager_text_4, Toast.LENGTH_SHORT).show();
                }
                break;
            case 98:
                // Request code 98 is matched with MSG_DAYS_BUY_SUCCESS; that path likewise writes
                // only a log line.
                if(MSG_DAYS_BUY_SUCCESS == resultCode){
                    Log.e("kzq", "sendMessage6: MSG_START_SCAN_REMOTE" );
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 17 is the one passed in showDialogTipUserRequstPermission. A denial re-runs
        // the permission check after 5 s, which shows the prompt again.
        if (requestCode == 17) {
            //android M 系统权限已被授予
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            } else {
                handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5000);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The start button always asks for an immediate test. The timer button asks to stop when a
        // test is running, and to start a timed test otherwise.
        switch (view.getId()) {
            case R.id.button_test_start:
                showTestNowDialog();
                break;
            case R.id.button_test_timer:
                if(isBtnStopTest){
                    showStopTestDialog();
                }else{
                    showStartTimer();
                }
                break;
            default:
                break;

        }
    }

    private void checkDeviceType() {
        // Only when isBle() returns true does the resume path restart the permission check and
        // then the Bluetooth check.
        if(isBle()){
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
        }
        if(isBtnStopTest){
            // Each poll message schedules the next one, so any pending poll is removed before
            // sending, which keeps only one poll chain running after resume.
            handler.removeMessages(MSG_GET_TEST_STATUS);
            handler.sendEmptyMessage(MSG_GET_TEST_STATUS);
        }
    }

    /**
     * 断言试纸测试条件.
     * 1.网络下是否可用.
     * 2.是否打开了蓝牙
     */
    private boolean assertTestRemote() {
        //1.网络下是否可用.
        if (!NetStateReceiver.getNetWorkState(this.getApplicationContext())) {
            Toast.makeText(this, R.string.test_home_tip_network_error, Toast.LENGTH_SHORT).show();
            LogUtil.e(TAG, "assertTestRemote-手机无网络");
            return false;
        }
        // Any Bluetooth state other than 1031 stops the start with a device-not-found toast.
        if (1031 != bleClientImpl.getBleState()) {
            Toast.makeText(this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
            LogUtil.e(TAG, "assertTestRemote-蓝牙不可用");
            return false;
        }
        if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
            Properties properties = new Properties();
            properties.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");
        }
        return true;
    }

    /**
     * 通过异步请求，获取到设备信息
     *
     * @param deviceNo
     */
    private void getDeviceInfo(String deviceNo) {
        // The header carries the user's token and the device number; the server's status reply is
        // parsed as DeviceInfo and passed to guessDeviceInfo.
        Map<String, String> header = PhoneUtils.getHeader(this.getApplicationContext(), null, BaseApplication.getUser_2().getToken(), deviceNo);
        HttpClient4Server.getDeviceStatus(header, deviceNo, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getDeviceInfo:" + result);
                DeviceInfo deviceInfo = JSON.parseObject(result, DeviceInfo.class);
                guessDeviceInfo(deviceInfo);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "startDeviceScanRemoteById ：getDeviceStatus onError： " + ex.toString());
                // An error whose text contains "401" sends the user to log in; any other error
                // only hides the progress dialog.
                if (ex.toString().contains("401")) {
                    progressDialog.dismiss();
                    goToLoginActivity();
                } else {
                    progressDialog.dismiss();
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
     * Decides whether the test may go on, checking in this order: unusable status codes, then
     * activation, then remaining test days, and only then requesting the barcode token. A null
     * device or user ends silently. Example: testMaxDay 30 with testUsedDay 30 leaves 0, which
     * opens the purchase screen when the strip is charged.
     */
    private void guessDeviceInfo(DeviceInfo deviceInfo){
        UserInfo userInfo = BaseApplication.getUserInfo();
        progressDialog.dismiss();
        if (deviceInfo == null || userInfo == null) {
            return;
        }
        //检查剩余可检测次数
        int leftUseTime = BaseApplication.getUserInfo().getTestMaxDay() - BaseApplication.getUserInfo().getTestUsedDay();
        //4 410 420 设备不可用
        if (deviceInfo.getUseStatus() == 4 || deviceInfo.getUseStatus() == 410 || deviceInfo.getUseStatus() == 420) {
            showToast(String.format(getResources().getString(R.string.test_home_tip_can_not_use), deviceInfo.getDeviceNo()));
            progressDialog.dismiss();
            return;
        }

        //设备未激活 重新激活
        if (!deviceInfo.isAvailable() && !deviceInfo.isSecondHand()) {
            gotoDeviceActiveActivity(deviceInfo.getDeviceNo(), deviceInfo.isSecondHand());
            return;
        }
        //设备已激活, 检查是否拥有检测权限
        if (leftUseTime <= 0 && reagentResponse.getPaperInfo().isCharge()) {
            gotoDaysBuyActivity();
            return;
        }
        getBarcodeRemote();
    }

    //获取设备状态
    private void getDeviceStateByServer() {
        this.getDeviceInfo(this.currentDeviceCode);
    }

    private boolean hasStartTest = false;
    private void getBarcodeRemote() {
        // Blocks a second start while one is in progress. Failure paths reset it through
        // dismissProgressDialog or directly, and so do a successful start and onResume after
        // onPause dropped the flow's pending messages.
        if(hasStartTest){
            return;
        }
        // Resets the 60-second window that MSG_WAITING measures, so each attempt gets its own
        // timeout.
        startWaitingTime = -1;
        hasStartTest = true;
        progressDialog.setTitle(getString(R.string.dialog_title_process));
        progressDialog.setMessage(getString(R.string.startTest_test_dialog_message));
        progressDialog.show();

        // Kept for the DeviceTestModel built in goToTestingActivity.
        barcode2Server = reagentResponse.getBarcode();
        //获取试纸条码请求TestToken
        Message msg = new Message();
        msg.obj = reagentResponse.getBarcode();
        msg.what = MSG_PAPER_VERIFY_HTTP;
        handler.sendMessage(msg);
    }

    private String barcode2Server = null;
    /**
     * 试纸条码验证
     */
    private void paperVerifyByHttp(String barCode) {
        // Sends the barcode, test type and dilution choice with a time window to get a task token.
        // The window starts now and ends at the plan time, or now when there is no plan; both ends
        // are converted from Beijing time and URL-encoded as GBK. If encoding throws, the values
        // not yet set stay null and are sent that way.
        Map<String, String> header = PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode);
        String starrtTime = null;
        String endTime = null;
        try {
            starrtTime = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(new Date().getTime())), "GBK");
            if(testPlanResult!=null){
                endTime = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDataTime(testPlanResult.getPlanTime())), "GBK");
            }else{
                endTime = starrtTime;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpClient4Server.getTestToken(header, this.currentDeviceCode, barCode, testType.getTestTypeEnName(), starrtTime, endTime, isNeedDiluted, diluteMethod, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getTestToken:" + result);
                try {
                    TaskTokenResponse taskTokenResponse = JSON.parseObject(result, TaskTokenResponse.class);
                    // For an immediate test the first step's time is forced to 1, and addTask
                    // sends that value to the device; a timed test keeps the server's value. The
                    // first step is read only when the list is not empty.
                    if (!isTestTimer && taskTokenResponse.getSteps().size() > 0) {
                        taskTokenResponse.getSteps().get(0).setTime(1);
                    }
                    Message message = new Message();
                    message.obj = taskTokenResponse;
                    message.what = MSG_PAPER_VERIFY_HTTP_SUCCESS;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "paperVerifyByHttp ：getTestToken ：onError:" + ex.toString());
                // The attempt is reset first, then a "401" error also opens login.
                dismissProgressDialog();
                if (ex.toString().contains("401")) {
                    goToLoginActivity();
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
     * Both fields are read by the MSG_WAITING poll as the token and task id to check.
     */
    private TaskTokenResponse lastTaskTokenResponse;
    private int lastTaskId;
    private long startWaitingTime = -1;
    /**
     * Asks the server for an issued task's state and routes the answer. Status 16 ends the wait
     * and starts the test. Status 1, or a 200 reply with no task, polls again in 5 s through
     * MSG_WAITING. Other reply codes, empty replies, parse failures and network errors end the
     * attempt.
     */
    private void getAddTaskState(final TaskTokenResponse taskTokenResponse, final int taskId) {
        HttpClient4Server.getIssueTaskStatus(PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode), taskId, currentDeviceCode, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getIssueTaskStatus：" + result);
                if (result != null && !result.isEmpty()) {
                    try {
                        TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                        if (taskIssueBaseResponse.getCode() == 200) {
                            TaskIssueResponse taskIssueResponse = taskIssueBaseResponse.getTask();
                            if (taskIssueResponse != null) {
                                // On status 16 the flag is cleared before goToTestingActivity, so
                                // a later attempt is not blocked.
                                if (taskIssueResponse.getTestStatus() == 16) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    hasStartTest =  false;
                                    goToTestingActivity(taskTokenResponse, taskId);
                                } else if (taskIssueResponse.getTestStatus() == 1) {
                                    handler.sendEmptyMessageDelayed(MSG_WAITING, 5000);
                                } else {
                                    if (progressDialog != null &&  progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_WAITING, 5000);
                            }
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            hasStartTest =  false;
                        }
                    } catch (Exception e) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        hasStartTest =  false;
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    hasStartTest =  false;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hasStartTest =  false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (ex.toString().contains("401")) {
                    goToLoginActivity();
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

    private void showDialogTipUserRequstPermission() {
        ToolUtil.buildAlertDialog(this, this.getString(R.string.dialog_title_hint), getString(R.string.wifi_setting_no_permission),
                getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Request code 17 ties this request to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(TestManagerEsp32Activity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 17);//自定义的code
                    }
                }).show();
    }

    private void checkBlePermission() {
        // M 以上版本需要判断定位权限
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
        } else {
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            if (result != PackageManager.PERMISSION_GRANTED) {
                showDialogTipUserRequstPermission();
            }
        }
    }

    /**
     * When Bluetooth is off, a request to turn it on is made and the check repeats every 5 s until
     * it is on or the activity pauses; when it is on, nothing more is sent.
     */
    private void checkBluetooth() {
        //判断蓝牙功能是否打开
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
            handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5000);
        }
    }

    /**
     * Holds the token between MSG_BLE_ACTION_TASK_CMD and the BLE result, because the result
     * messages carry no payload.
     */
    TaskTokenResponse taskTokenResponseBle = null;
    /**
     * Result codes compared with what DeviceActiveActivity and the purchase screen return.
     */
    private final int MSG_ACTIVE_SUCCESS = 0x0090;
    private final int MSG_ACTIVE_FAILURE = 0x0091;
    private final int MSG_DAYS_BUY_SUCCESS = 0x0093;

    /**
     * Checked first in handleMessage; set in onPause and cleared in onResume.
     */
    private boolean isPaused = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so every step of the
     * start flow and the status poll run there in posting order, including results posted from
     * network and BLE callbacks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive while paused are dropped, not deferred. onPause also clears the
            // queue, so any step of the start flow in flight is lost. onResume only restarts the
            // permission check and, while a test runs, the status poll, and ends a start attempt.
            if(isPaused){
                return;
            }

            switch (msg.what) {
                case MSG_PAPER_VERIFY_HTTP:
                    paperVerifyByHttp((String) msg.obj);
                    break;
                // A non-null token is forwarded as MSG_BLE_ACTION_TASK_CMD on the same handler, so
                // it runs after messages already queued; a null token ends the attempt.
                case MSG_PAPER_VERIFY_HTTP_SUCCESS:
                    TaskTokenResponse mtaskTokenResponse = null;
                    if (msg.obj != null) {
                        mtaskTokenResponse = (TaskTokenResponse) msg.obj;
                    }
                    if (mtaskTokenResponse == null) {
                        dismissProgressDialog();
                    } else {
                        Message message = new Message();
                        message.what = MSG_BLE_ACTION_TASK_CMD;
                        message.obj = mtaskTokenResponse;
                        sendMessage(message);
                    }
                    break;
                case MSG_START_TEST:
                    if(assertTestRemote()){
                        getDeviceStateByServer();
                    }
                    break;
                case MSG_BLE_ACTION_CHECK_PERMISSION://权限判断
                    checkBlePermission();
                    break;
                case MSG_BLE_ACTION_CHECK_IS_OPENED://手机蓝牙是否打开
                    checkBluetooth();
                    break;
                case MSG_BLE_ACTION_TASK_CMD://下发检测任务
                    taskTokenResponseBle = (TaskTokenResponse) msg.obj;
                    if (taskTokenResponseBle == null) {
                        LogUtil.i(TAG, "MSG_BLE_ACTION_TASK_CMD null");
                        dismissProgressDialog();
                        break;
                    }
                    // addTask returns false only when no command was sent; a sent command that
                    // fails reports back later as MSG_BLE_ACTION_TASK_CMD_FAILURE.
                    if (!addTask(taskTokenResponseBle)) {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_BLE_ACTION_TASK_CMD_SUCCESS:
                case MSG_BLE_ACTION_TASK_CONTENT_SUCCESS:
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    hasStartTest = false;
                    // Task id 0 is passed because the BLE path has no server task id.
                    goToTestingActivity(taskTokenResponseBle, 0);
                    break;
                case MSG_BLE_ACTION_TASK_CMD_FAILURE:
                    dismissProgressDialog();
                    break;
                case MSG_WAITING:
                    // The first wait message records the start time; later ones poll again until
                    // 60 s have passed since then. With the 5 s spacing that allows about twelve
                    // more polls before the timeout resets the attempt.
                    if (startWaitingTime == -1) {
                        startWaitingTime = new Date().getTime();
                        getAddTaskState(lastTaskTokenResponse, lastTaskId);
                    } else {
                        if(new Date().getTime() - startWaitingTime > 60 * 1000){
                            // 超时
                            LogUtil.i(TAG, "getAddTaskState timeout");
                            dismissProgressDialog();
                        }else {
                            getAddTaskState(lastTaskTokenResponse, lastTaskId);
                        }
                    }
                    break;
                case MSG_GET_TEST_STATUS://查询检测状态
                    Log.e(TAG, "handleMessage: "+testManager.getTestStatus() );
                    // A manager status of 13 or more means the test has moved past the timer
                    // stage, so the waiting page takes over. Below that the poll repeats every 2
                    // s, and the activity closes if the stored TestRecord has been cleared.
                    if(testManager.getTestStatus()>=13){
                        //跳转测试等候页
                        if(timerDialog!=null){
                            timerDialog.dismiss();
                        }
                        gotoNextActivity(TestManagerEsp32Activity.class.getName(),
                                TestWaitingResultEsp32Activity.class.getName(),null);
                        finish();
                    }else{
                        handler.sendEmptyMessageDelayed(MSG_GET_TEST_STATUS,2000);
                        if(TestRecordManager.getTestRecord()==null){
                            finish();
                        }
                    }
                    break;
                case MSG_UPDATE_IMAGE:
                    // Advances to the next step page and wraps to 0 at the end of the step list.
                    // Example: with 4 steps, index 3 becomes 4 and then 0. The list length comes
                    // from the device's connection type and sub type, and from diluteMethod or
                    // isNeedDiluted.
                    currentItem = currentItem + 1;
                    DeviceFromServer deviceFromServer1 = BaseApplication.getDeviceFromServer();
                    if (deviceFromServer1 != null && deviceFromServer1.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer1.getDeviceSubConnType() == 1) {
                        if (diluteMethod == 1) {
                            if (currentItem >= reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().size()) {
                                currentItem = 0;
                            }
                        } else if (diluteMethod == 2) {
                            if (currentItem >= reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps().size()) {
                                currentItem = 0;
                            }
                        } else if (diluteMethod == 3) {
                            if (currentItem >= reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps().size()) {
                                currentItem = 0;
                            }
                        } else {
                            if (currentItem >= reagentResponse.getPaperInfo().getTestMethod().getSteps().size()) {
                                currentItem = 0;
                            }
                        }
                    } else {
                        if (isNeedDiluted) {
                            if (currentItem >= reagentResponse.getPaperInfo().getTestMethodDilute().getSteps().size()) {
                                currentItem = 0;
                            }
                        } else {
                            if (currentItem >= reagentResponse.getPaperInfo().getTestMethod().getSteps().size()) {
                                currentItem = 0;
                            }
                        }
                    }
                    viewPager.setCurrentItem(currentItem);

                    break;

                default:
                    break;
            }

        }

        /**
         * 添加一条检测任务
         */
        private boolean addTask(TaskTokenResponse taskTokenResponse) {
            // Builds a BLE task request from the token and the first step's option, then sends it.
            // It returns true as soon as the command has been issued, not when the device accepts
            // it. No steps, no option, or an option that does not parse returns false.
            if (taskTokenResponse == null) {
                return false;
            }

            TestStep testStep = null;
            if (taskTokenResponse.getSteps() != null && taskTokenResponse.getSteps().size() > 0) {
                testStep = taskTokenResponse.getSteps().get(0);
            }

            if (testStep != null && testStep.getOption() != null) {
                // The option is serialized and parsed back, which maps its fields onto TaskOption
                // by name.
                TaskOption taskOption = JSON.parseObject(JSON.toJSONString(testStep.getOption()), TaskOption.class);
                if (taskOption == null) {
                    return false;
                }
                BleTaskRequest request = new BleTaskRequest();
                request.setToken(taskTokenResponse.getToken());
                request.setTime(testStep.getTime());//有关系的参数
                request.setXclk(taskOption.getXclk());
                request.setGreenGain(taskOption.getGreenGain());
                request.setExposure(taskOption.getExposure());
                request.setRedGain(taskOption.getRedGain());
                request.setBlueGain(taskOption.getBlueGain());
                request.setCompressionMode(taskOption.getCompressionMode());
                request.setImageSize(taskOption.getImageSize());
                request.setImageType(taskOption.getImageType());
                // Any positive ledOn value turns the LED on; 0 or below turns it off.
                request.setLedOnOff(taskOption.getLedOn() > 0);
                request.setOption(taskOption.getA());//有关系的参数
                request.setQuality(taskOption.getQuality());
                // Quality is capped at 80, so 95 is sent as 80 and 70 stays 70.
                if(taskOption.getQuality()>80){//质量最大值为80
                    request.setQuality(80);
                }
                // safeSubscribe wraps the observer, so exceptions thrown inside its callbacks go
                // to RxJava's error handling. Results return through the handler, so the follow-up
                // runs on the main thread whatever thread emits.
                BleKitCmdUtil.addTask(request).safeSubscribe(new Observer<BleResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BleResult bleResult) {
                        LogUtil.i(TAG, "MSG_BLE_ACTION_TASK_CMD :" + JSON.toJSONString(bleResult));
                        // Only a result code of 200 counts as success; any other code, or an
                        // error, becomes the failure message, which resets the attempt.
                        if (bleResult.getResult() == 200) {
                            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_SUCCESS);
                        } else {
                            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_FAILURE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.i(TAG, "MSG_BLE_ACTION_TASK_CMD :" + e.getMessage());
                        handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_FAILURE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
                return true;
            }
            return false;
        }
    };
    /**
     * Message codes for the handler; each value is distinct, so every switch case matches one kind
     * of message.
     */
    protected final int MSG_UPDATE_IMAGE = 0x0021;
    private final int MSG_START_TEST = 0x0022;
    private final int MSG_PAPER_VERIFY_HTTP = 0x0023;
    private final int MSG_WAITING = 0x0024;
    private final int MSG_PAPER_VERIFY_HTTP_SUCCESS = 0x0025;
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 0x0026;
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 0x0027;
    private final int MSG_BLE_ACTION_TASK_CMD = 0x0028;
    private final int MSG_BLE_ACTION_TASK_CMD_SUCCESS = 0x0029;
    private final int MSG_BLE_ACTION_TASK_CMD_FAILURE = 0x002A;
    private final int MSG_BLE_ACTION_TASK_CONTENT = 0x002B;
    private final int MSG_BLE_ACTION_TASK_CONTENT_SUCCESS = 0x002C;
    private final int MSG_BLE_ACTION_TASK_CONTENT_FAILURE = 0x002D;
    private final int MSG_BLE_ACTION_NOT_SUPPORT = 0x002E;
    private final int MSG_GET_TEST_STATUS = 0x002F;

    private ProgressDialog progressDialog;

    /**
     * Confirming calls stopTest; cancelling only closes the dialog and leaves the test running.
     */
    private void showStopTestDialog(){
        ToolUtil.buildAlertDialog(this,
                getString(R.string.dialog_title_hint),
                getString(R.string.test_manager_text_6),
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopTest();
                    }
                }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void stopTest(){
        // The cancel request reads the token from the stored TestRecord, so it must run before
        // the manager's stop, which clears it. With the two reversed, no cancel is sent.
        stopTestHttp();
        boolean b = testManager.stopTest();
        // One retry when the first stop command reports failure; the retry's result is not
        // checked, and the record is cleared either way.
        if(!b){//如果第一次结束停止命令失败
            testManager.stopTest();
        }
        // The stored record and result are cleared after the stop, so a later status poll finds no
        // record.
        TestRecordManager.clearTestRecord();
        TestRecordManager.clearTestResult();
        finish();
    }

    /**
     * Asks the server to cancel the stored task token, without waiting for the answer; all
     * callbacks are empty, so the result is ignored. Nothing is sent when no TestRecord is stored.
     */
    private void stopTestHttp() {
        TestRecord testRecord = TestRecordManager.getTestRecord();
        if(testRecord!=null){
            HttpClient4Server.cancelTestToken(BaseApplication.getHeader(), testRecord.getTaskTokenResponse().getToken(), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * The flag is set before MSG_START_TEST is posted, because paperVerifyByHttp and
     * goToTestingActivity read it later in the same attempt.
     */
    private void showStartTimer(){
        new DialogTestTimerAsk(this)
                .setPaperType(reagentResponse.getPaperInfo().getCode())
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isTestTimer = true;
                        handler.sendEmptyMessage(MSG_START_TEST);
                    }
                }).show();
    }
    /**
     * Same flow as the timed start, with isTestTimer false, so the first step's time becomes 1 and
     * the waiting page opens once the device accepts the task.
     */
    private void showTestNowDialog() {
        new DialogTestNowAsk(this)
                .setPaperType(reagentResponse.getPaperInfo().getCode())
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isTestTimer = false;
                        handler.sendEmptyMessage(MSG_START_TEST);
                    }
                }).show();
    }
}
