/*
 * Shows the preparation steps of a reagent paper as a page of images with a title and description,
 * and starts a test on the user's analyser either at once or as a countdown. A start request runs
 * as a chain of handler messages. The chain checks the phone network and device reachability,
 * fetches the device status from the server and checks activation and remaining days, then
 * requests a task token for the paper barcode. The token reaches the device over Bluetooth as a
 * command header followed by content, or, if that is not possible, as a server task that is polled
 * until it starts. Once started, a test record is stored and the test manager is started.
 * hasStartTest keeps one attempt running at a time, and isPaused makes the handler drop messages
 * while the screen is in the background.
 */
package com.velnodor.suregna.culab.activity;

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
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.bean.StepResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.DeviceVirtualShoppingActivity;
import com.velnodor.suregna.controler.test.adapter.TestHomeViewPagerAdapter;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.http.DeviceUrl;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.mode.DeviceInfo;
import com.velnodor.suregna.culab.mode.TaskIssueBaseResponse;
import com.velnodor.suregna.culab.mode.TaskIssueRequest;
import com.velnodor.suregna.culab.mode.TaskIssueResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.culab.util.NetStateReceiver;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.view.TimerDialog;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.dialog.DialogTestNowAsk;
import com.velnodor.suregna.framework.ui.dialog.DialogTestTimerAsk;
import com.velnodor.suregna.framework.utils.HcgUtils;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.StringReplaceUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.bramefen.generalutil.TimeUtil;

import velnodor.suregna.test.IOnTimer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.UUID;

import me.relex.circleindicator.CircleIndicator;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Serves as the click listener for the start and timer buttons. Its view, dialog and state fields
 * are only touched from the main thread, except the two volatile Bluetooth reply fields, which are
 * written from Bluetooth callbacks and read by the check threads.
 */
public class TestManagerActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private BleClientImpl bleClientImpl;
    private TcpClientImpl tcpClientImpl;
    private TestManager testManager;
    private TestingService testingService;
    private Timer mTimer;

    private TestingParamVo testingParamVo;//测试参数

    private ReagentResponse reagentResponse;
    private TestPlanResult testPlanResult;
    private BaseTestType testType;
    private String fromActivity;  //启动方法：从测试首页启动

    private ViewPager viewPager;
    private TextView stepTitle;
    private TextView stepDescription;

    private ImageButton titleScanButton;
    private ImageView warningImage;
    private RelativeLayout warningLayout;
    private TextView warningMessage;
    private TextView warningHuanXin;
    private CheckBox dilutedBox;

    private ImageView imageBtnStart;
    private ImageView imageBtnTimer;
    private TextView textLeft;
    private TextView textTimer;
    private TextView textTip;
    private LinkedList<StepResponse> stepList;
    /**
     * Index of the page on show. MSG_UPDATE_IMAGE advances it and onPageSelected sets it, so it
     * always follows the pager.
     */
    int currentItem = 0;

    /**
     * Filled from the reagent barcode when an attempt starts, then copied into the DeviceTestModel
     * that goToTestingActivity builds.
     */
    private String barcode2Server = null;

    /**
     * Device number of the application-wide selected device. It is used in the title and in every
     * server header and request, and stays null when no device is set.
     */
    private String currentDeviceCode;

    /**
     * Activity result codes built as 100 plus an offset, so MSG_ACTIVE_SUCCESS is 144,
     * MSG_ACTIVE_FAILURE 145 and MSG_DAYS_BUY_SUCCESS 147; onActivityResult compares only the
     * failure code.
     */
    private final int MSG_ACTIVE_SUCCESS = 100 + 0x2c;
    private final int MSG_ACTIVE_FAILURE = 100 + 0x2d;
    private final int MSG_DAYS_BUY_SUCCESS = 100 + 0x2f;

    /**
     * Set in onPause and cleared in onResume. While it is true, handleMessage drops each message
     * outright instead of deferring it.
     */
    private boolean isPaused = false;
    /**
     * True while a countdown test is running, either continued from the test home screen or
     * started here. The timer button then stops the test, and back or cancel return to the home
     * screen.
     */
    private boolean isBtnStopTest = false;

    // 0 不稀释 1 稀释一次 2 稀释2次 3 稀释3次
    private int diluteMethod = -1;
    /**
     * Chooses the dilute step list for devices that are not of Wi-Fi type with sub type 1, and is
     * sent with the token request and stored in the test record.
     */
    private boolean isNeedDiluted = false;//是否需要稀释
    /**
     * Set by whichever confirm dialog started the attempt. It decides whether goToTestingActivity
     * runs a countdown on this screen or goes straight to the waiting screen, and whether the
     * first token step's time is forced to 1.
     */
    private boolean isTestTimer = false;

    private TimerDialog timerDialog;

    private ProgressDialog progressDialog;

    private final int MSG_UPDATE_IMAGE = 33;    //更新图标
    /**
     * Handler message codes. Each is handled by one case in handleMessage, so they only need to
     * differ from each other.
     */
    private final int MSG_START_TEST = 34;
    private final int MSG_PAPER_VERIFY_HTTP = 35;
    private final int MSG_WAITING = 36;
    private final int MSG_PAPER_VERIFY_HTTP_SUCCESS = 37;
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 38;
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 39;
    private final int MSG_BLE_ACTION_TASK_CMD = 40;
    private final int MSG_BLE_ACTION_TASK_CMD_SUCCESS = 41;
    private final int MSG_BLE_ACTION_TASK_CMD_FAILURE = 42;
    private final int MSG_BLE_ACTION_TASK_CONTENT = 43;
    private final int MSG_BLE_ACTION_TASK_CONTENT_SUCCESS = 44;
    private final int MSG_BLE_ACTION_TASK_CONTENT_FAILURE = 45;
    private final int MSG_BLE_ACTION_NOT_SUPPORT = 46;
    private final int MSG_GET_TEST_STATUS = 47;


    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread. The Bluetooth check threads can therefore post their results here and have them
     * run on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isPaused) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    // Moves to the next page and wraps to 0 once the index reaches the step count
                    // of the list that the device and dilute method select. For example, with four
                    // steps the index goes 3, then 4, which resets to 0.
                    currentItem++;
                    DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
                    if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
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
                    } else if (isNeedDiluted) {
                        if (currentItem >= reagentResponse.getPaperInfo().getTestMethodDilute().getSteps().size()) {
                            currentItem = 0;
                        }
                    } else {
                        if (currentItem >= reagentResponse.getPaperInfo().getTestMethod().getSteps().size()) {
                            currentItem = 0;
                        }
                    }
                    viewPager.setCurrentItem(currentItem);
                    break;
                // Runs the local checks first. Only if the network and device are reachable does
                // the server status request go out.
                case MSG_START_TEST:
                    if (assertTestRemote()) {
                        getDeviceStateByServer();
                    }
                    break;
                case MSG_PAPER_VERIFY_HTTP:
                    paperVerifyByHttp((String) msg.obj);
                    break;
                // The first delivery after an attempt begins, with startWaitingTime at -1, opens a
                // 60000 ms window and polls. Later deliveries poll again until 60 s have passed
                // since that first one. For example, a poll due at 61 s ends the attempt with the
                // failure toast.
                case MSG_WAITING: {
                    if (startWaitingTime == -1) {
                        startWaitingTime = (new Date()).getTime();
                        getAddTaskState(lastTaskTokenResponse, lastTaskId);
                    } else {
                        if ((new Date()).getTime() - startWaitingTime > 60000) {
                            LogUtil.i(TAG, "getAddTaskState timeout");
                            dismissProgressDialog();
                        } else {
                            getAddTaskState(lastTaskTokenResponse, lastTaskId);
                        }
                    }
                    break;
                }
                // Picks the transport for the token. A Bluetooth device whose Bluetooth link is
                // usable gets the command over Bluetooth. A Bluetooth device that is only
                // reachable online gets a server task, and one with neither ends the attempt.
                // Other devices always go through the server.
                case MSG_PAPER_VERIFY_HTTP_SUCCESS:
                    TaskTokenResponse taskTokenResponse = null;
                    if (msg.obj != null) {
                        taskTokenResponse = (TaskTokenResponse) msg.obj;
                    }
                    if (taskTokenResponse == null) {
                        dismissProgressDialog();
                    } else {
                        if (isBle()) {
                            if (BleManager.isUseful()) {
                                LogUtil.i(TAG, "MSG_PAPER_VERIFY_HTTP_SUCCESS  蓝牙可用");
                                Log.e(TAG, "handleMessage: MSG_PAPER_VERIFY_HTTP_SUCCESS  蓝牙可用");

                                // A new Message is built because the delivered one is recycled
                                // when handleMessage returns. The unqualified sendMessage here is
                                // this Handler's own method.
                                Message msg2 = new Message();
                                msg2.what = MSG_BLE_ACTION_TASK_CMD;
                                msg2.obj = taskTokenResponse;
                                sendMessage(msg2);
                            } else if (tcpClientImpl.isOnline()) {
                                LogUtil.i(TAG, "MSG_PAPER_VERIFY_HTTP_SUCCESS  蓝牙不可用，网络在线");
                                Log.e(TAG, "handleMessage: MSG_PAPER_VERIFY_HTTP_SUCCESS  蓝牙不可用，网络在线");
                                addTask2DeviceRemote(taskTokenResponse);
                            } else {
                                dismissProgressDialog();
                            }
                        } else {
                            Log.e(TAG, "handleMessage: MSG_PAPER_VERIFY_HTTP_SUCCESS  网络在线");
                            addTask2DeviceRemote(taskTokenResponse);
                        }
                    }
                    break;
                case MSG_BLE_ACTION_CHECK_PERMISSION:
                    checkBlePermission();
                    break;
                case MSG_BLE_ACTION_CHECK_IS_OPENED:
                    checkBluetooth();
                    break;
                case MSG_BLE_ACTION_TASK_CMD:
                    // The token is kept in a field because the content step, the success step and
                    // every fallback step read it after this message is gone.
                    taskTokenResponseBle = (TaskTokenResponse) msg.obj;
                    if (taskTokenResponseBle == null) {
                        LogUtil.i(TAG, "MSG_BLE_ACTION_TASK_CMD null");
                        dismissProgressDialog();
                    } else {
                        preSendTaskCommand(taskTokenResponseBle);
                    }
                    break;
                case MSG_BLE_ACTION_TASK_CMD_SUCCESS:
                    // The device acknowledged the header, so the content is sent next, in its own
                    // message.
                    sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT);
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT:
                    sendTaskContent(taskTokenResponseBle);
                    break;
                // The device accepted the whole task over Bluetooth. The Bluetooth client is
                // released and the dialog closed, and the test starts with task id 0 because no
                // server task exists.
                case MSG_BLE_ACTION_TASK_CONTENT_SUCCESS:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    //dismiss dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    hasStartTest = false;
                    goToTestingActivity(taskTokenResponseBle, 0);
                    break;
                // A Bluetooth failure releases the client and retries the same token as a server
                // task when the device is online. Otherwise the attempt ends with the failure
                // toast.
                case MSG_BLE_ACTION_TASK_CMD_FAILURE:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (tcpClientImpl.isOnline() && taskTokenResponseBle != null) {
                        addTask2DeviceRemote(taskTokenResponseBle);
                    } else {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT_FAILURE:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (tcpClientImpl.isOnline() && taskTokenResponseBle != null) {
                        addTask2DeviceRemote(taskTokenResponseBle);
                    } else {
                        dismissProgressDialog();
                    }
                    break;
                // The device replied that it has no such command. The attempt falls back to the
                // server like the other failures, and calls onCloseWarning before failing when
                // there is no fallback.
                case MSG_BLE_ACTION_NOT_SUPPORT:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (tcpClientImpl.isOnline() && taskTokenResponseBle != null) {
                        addTask2DeviceRemote(taskTokenResponseBle);
                    } else {
                        onCloseWarning();
                        dismissProgressDialog();
                    }
                    break;
                // Polls the test manager every 2 s while a countdown runs. A status of 13 or more
                // closes the timer dialog and moves to the waiting screen. The next poll is queued
                // before the record check, and finishing pauses the activity, which removes that
                // queued poll.
                case MSG_GET_TEST_STATUS:
                    Log.e(TAG, "handleMessage: " + testManager.getTestStatus());
                    if (testManager.getTestStatus() >= 13) {
                        if (timerDialog != null) {
                            timerDialog.dismiss();
                        }
                        gotoNextActivity(TestManagerActivity.class.getName(), TestWaitingResultActivity.class.getName(), null);
                        finish();
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_GET_TEST_STATUS, 2000);
                        if (TestRecordManager.getTestRecord() == null) {
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Opens the test home screen and closes this one. It is used when a countdown test is running,
     * so that leaving does not drop the user back on a stale screen.
     */
    private void gotoMain() {
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName(), null);
        finish();
    }

    /**
     * initParam has to run before initView, because the view setup reads the reagent response,
     * test type and plan result that initParam takes from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_test_manager2);

        initParam();
        initView();
    }

    /**
     * super closes the screen as usual. In countdown mode the home screen is opened as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isBtnStopTest) {
            gotoMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        checkDeviceType();
        // An attempt whose pending steps were removed in onPause cannot go on, so it is ended
        // here and the start button works again.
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
        isPaused = true;
        // Removes every pending message, including an ongoing MSG_WAITING poll. onResume restarts
        // only the permission check and the status loop, and ends a start attempt.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the Bluetooth client only if a Bluetooth start left it held, so a screen closed
     * mid-attempt does not keep it.
     */
    @Override
    protected void onDestroy() {
        if (bleClientImpl.isAcquired()) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Fills the tip text with the reaction time in whole minutes, used twice in the format. For
     * example, 900 s gives 15. Papers whose code contains "jc" or "sy" use a second template.
     */
    private void showTip() {
        // 显示提示
        if (reagentResponse != null) {
            textTip.setVisibility(View.VISIBLE);

            String hint = getString(R.string.test_manager_text_10);
            int minutes = reagentResponse.getReactiveTime() / 60;
            hint = String.format(hint, minutes, minutes);

            if (reagentResponse.getPaperInfo().getCode().contains("jc") || reagentResponse.getPaperInfo().getCode().contains("sy")) {
                hint = getString(R.string.test_manager_text_11);
                hint = String.format(hint, minutes, minutes);
            }
            textTip.setText(hint);
        }

    }

    /**
     * Replaces the tip with a fixed red notice. It is used whenever the screen switches to
     * countdown mode.
     */
    private void hideTip() {
        textTip.setText(R.string.test_manager_text_1);
        textTip.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * The intent must carry extras holding "testingParam", "reagentResponse" and "fromActivity";
     * without a bundle this method throws. The test manager and clients are shared instances taken
     * with the application context.
     */
    private void initParam() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer != null) {
            currentDeviceCode = deviceFromServer.getDeviceNo();
        }

        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
        testManager = TestManager.getInstance(getApplicationContext());
        testingService = new TestingService(getApplicationContext());

        Bundle bundle = getIntent().getExtras();
        testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
        reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");
        fromActivity = bundle.getString("fromActivity");

        if (testingParamVo != null) {
            testType = testingParamVo.getTestType();
            List<TestPlanResult> resultPlans = testingParamVo.getResultPlans();
            if (resultPlans != null && resultPlans.size() > 0) {
                // Only the first plan result is used. With no plans, testPlanResult stays null and
                // later steps fall back to defaults.
                testPlanResult = resultPlans.get(0);
            }
        }

        // Registers a timer listener on the shared manager so remaining time shows on this screen.
        // asBinder returns null because the listener is a local object, not one passed across
        // processes.
        testManager.setOnTimerListener(new IOnTimer() {
            @Override
            public void onTimeChange(int remainTime, int currentTime) throws RemoteException {
                setTimer(remainTime, currentTime);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    /**
     * The title shows the paper's short title with the device number in brackets, for example
     * "Title(1234)", or "(null)" when no device is selected.
     */
    private void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(reagentResponse.getPaperInfo().getShortTitle() + "(" + currentDeviceCode + ")");
        titleFragment.setBackground(testType);
        titleFragment.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBtnStopTest) {
                    gotoMain();
                } else {
                    finish();
                }
            }
        });

        titleScanButton = (ImageButton) findViewById(R.id.morebutton);
        titleScanButton.setVisibility(View.GONE);
        titleScanButton.setImageResource(R.drawable.spance);
        titleScanButton.setOnClickListener(this);


        warningImage = (ImageView) findViewById(R.id.warningImage);
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) findViewById(R.id.warningMessage);
        warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);
        warningHuanXin.setVisibility(View.GONE);

        textTimer = (TextView) findViewById(R.id.text_timer);

        textLeft = (TextView) findViewById(R.id.text_left);
        textTip = (TextView) findViewById(R.id.text_tip);
        imageBtnStart = (ImageView) findViewById(R.id.button_test_start);
        imageBtnStart.setOnClickListener(this);

        imageBtnTimer = (ImageView) findViewById(R.id.button_test_timer);
        imageBtnTimer.setOnClickListener(this);

        // Embryo tests read their dilute method from the plan result. Only -1 changes state here,
        // by setting isNeedDiluted. A value above 100 is formatted by its remainder by 100, for
        // example 102 gives 2.
        if ("embryo".equals(testType.getTestTypeEnName())) {
            diluteMethod = HcgUtils.getDiluteMethodText(getApplicationContext(), testPlanResult);
            if (diluteMethod == -1) {
                isNeedDiluted = true;
                String strDilutioin = getString(R.string.hcg_dilute_method_normal);
            } else if (diluteMethod > 0 && diluteMethod < 100) {
                String strDilutioin = getString(R.string.test_diluteMethod_text_1);
                strDilutioin = String.format(strDilutioin, diluteMethod);
            } else if (diluteMethod > 100) {
                int num = diluteMethod % 100;
                String strDilutioin = getString(R.string.test_diluteMethod_text_2);
                strDilutioin = String.format(strDilutioin, num);
            }
        }


        stepTitle = (TextView) findViewById(R.id.textView_operation_title);
        stepDescription = (TextView) findViewById(R.id.textView_operation_des);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeping four pages on each side alive means step images that were already bound are not
        // rebuilt while the user swipes.
        viewPager.setOffscreenPageLimit(4);
        CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.circleIndicator);
        initViewPager();
        circleIndicator.setViewPager(viewPager);

        // A single progress dialog is created and reused by every attempt. It cannot be cancelled,
        // so it stays up until a success or failure path closes it.
        progressDialog = new ProgressDialog(TestManagerActivity.this);
        progressDialog.setCancelable(false);

        // Opening from the test home screen means a countdown test is already running. The screen
        // starts in stop mode and starts the status poll at once instead of showing the tip.
        if (fromActivity != null && TestHomeActivity.class.getName().equalsIgnoreCase(fromActivity)) {
            // 有未完成的测试
            isBtnStopTest = true;
            textLeft.setText(R.string.test_manager_stop_timer);
            hideTip();
            imageBtnTimer.setImageResource(R.drawable.icon_stop_test);
            handler.sendEmptyMessage(MSG_GET_TEST_STATUS);
        } else {
            showTip();
        }

    }

    /**
     * Only embryo tests can need dilution. Values come from the plan result, or else from the
     * first queried embryo plan. For connection type 30 with sub type 1 the flag is cleared, and
     * the method comes from the plan stage: before the change time it is the stage's method, after
     * it the target method. Other devices use the stage's flag while still before plan time plus
     * timeout, when the plan has a stage. Writes both fields as a side effect.
     */
    private boolean isNeedDiluted() {
        if (!"embryo".equals(testType.getTestTypeEnName())) {
            return false;
        }

        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (testPlanResult != null) {
            isNeedDiluted = testPlanResult.isNeedDiluted();
            // A missing method becomes -1, which counts as no dilution in the check at the end.
            diluteMethod = testPlanResult.getDiluteMethod() == null ? -1 : testPlanResult.getDiluteMethod();
            if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
                isNeedDiluted = false;
                if (testPlanResult.getTestPlanStage() != null && testPlanResult.getTestPlanStage().getDiluteChangeTime() != null) {
                    if (PhoneUtils.isBeforePlan(testPlanResult.getTestPlanStage().getDiluteChangeTime())) {
                        diluteMethod = testPlanResult.getTestPlanStage().getDiluteMethod() == null ? -1 : testPlanResult.getTestPlanStage().getDiluteMethod();
                    } else {
                        diluteMethod = testPlanResult.getTestPlanStage().getToDiluteMethod() == null ? -1 : testPlanResult.getTestPlanStage().getToDiluteMethod();
                    }
                } else {
                    if (PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(), testPlanResult.getTimeOut()) && testPlanResult.getTestPlanStage() != null) {
                        diluteMethod = testPlanResult.getTestPlanStage().getDiluteMethod() == null ? -1 : testPlanResult.getTestPlanStage().getDiluteMethod();
                    }
                }
            } else {
                isNeedDiluted = testPlanResult.isNeedDiluted();
                if (PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(), testPlanResult.getTimeOut()) && testPlanResult.getTestPlanStage() != null) {
                    isNeedDiluted = testPlanResult.getTestPlanStage().isNeedDiluted();
                }
            }
        } else {
            HomeService homeService = new HomeService(TestManagerActivity.this);
            // With no plan in the intent, the first locally queried embryo plan is used. If there
            // is none, both fields keep their earlier values.
            List<TestPlanResult> testPlanResultList = homeService.queryResultPlan(BaseApplication.getTestTypeMap().get("embryo"));
            if (testPlanResultList != null && testPlanResultList.size() > 0) {
                isNeedDiluted = testPlanResultList.get(0).isNeedDiluted();
                if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
                    isNeedDiluted = false;
                    if (testPlanResultList.get(0).getTestPlanStage() != null && testPlanResultList.get(0).getTestPlanStage().getDiluteChangeTime() != null) {
                        if (PhoneUtils.isBeforePlan(testPlanResultList.get(0).getTestPlanStage().getDiluteChangeTime())) {
                            diluteMethod = testPlanResultList.get(0).getTestPlanStage().getDiluteMethod() == null ? -1 : testPlanResultList.get(0).getTestPlanStage().getDiluteMethod();
                        } else {
                            diluteMethod = testPlanResultList.get(0).getTestPlanStage().getToDiluteMethod() == null ? -1 : testPlanResultList.get(0).getTestPlanStage().getToDiluteMethod();
                        }
                    } else {
                        if (PhoneUtils.isBeforePlan(testPlanResultList.get(0).getPlanTime(), testPlanResultList.get(0).getTimeOut()) && testPlanResultList.get(0).getTestPlanStage() != null) {
                            diluteMethod = testPlanResultList.get(0).getTestPlanStage().getDiluteMethod() == null ? -1 : testPlanResultList.get(0).getTestPlanStage().getDiluteMethod();
                        }
                    }
                } else {
                    isNeedDiluted = testPlanResultList.get(0).isNeedDiluted();
                    if (PhoneUtils.isBeforePlan(testPlanResultList.get(0).getPlanTime(), testPlanResultList.get(0).getTimeOut()) && testPlanResultList.get(0).getTestPlanStage() != null) {
                        isNeedDiluted = testPlanResultList.get(0).getTestPlanStage().isNeedDiluted();
                    }
                }
            }
        }
        // Dilution is needed when the flag is set or any method above 0 is chosen. For example, a
        // flag of false with method 2 returns true.
        if (isNeedDiluted || diluteMethod > 0) {
            return true;
        }
        return false;
    }

    /**
     * Picks the step list that the pages show. Wi-Fi devices with sub type 1 choose by dilute
     * method, where 1 and any value above 100 share the first dilute list. Other devices choose by
     * isNeedDiluted.
     */
    private void initViewPager() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
            if (diluteMethod == 1) {
                if (reagentResponse.getPaperInfo().getTestMethodWifiDilute() != null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
                }
            } else if (diluteMethod == 2) {
                if (reagentResponse.getPaperInfo().getTestMethodWifiDilute2() != null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps();
                }
            } else if (diluteMethod == 3) {
                if (reagentResponse.getPaperInfo().getTestMethodWifiDilute3() != null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps();
                }
            } else if (diluteMethod > 100) {
                if (reagentResponse.getPaperInfo().getTestMethodWifiDilute() != null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
                }
            } else {
                if (reagentResponse.getPaperInfo().getTestMethodWifi() != null) {
                    stepList = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps();
                }
            }
        } else if (isNeedDiluted) {
            stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
        } else {
            stepList = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps();
        }
        // One image view per step starts with a placeholder. The xUtils image loader then binds
        // the step URL into it asynchronously, and steps without a URL keep the placeholder.
        LinkedList<ImageView> imageList = new LinkedList<>();

        //替换字符数据
        StringReplaceUtil replace = new StringReplaceUtil();
        replace.put("{{device_title}}", getString(R.string.test_manager_text_2));
        replace.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
        // The total time is the reaction minutes plus 2, with the unit text appended. For example,
        // 900 s gives 15 + 2, so "17" followed by the unit.
        replace.put("{{total_get_result_time}}", reagentResponse.getReactiveTime() / 60 + 2 + getString(R.string.test_manager_text_3));

        // With no steps, no adapter is set and the title and description keep their layout text.
        if (stepList != null && stepList.size() > 0) {
            String title = stepList.get(0).getTitle();
            String description = stepList.get(0).getMemo();
            stepDescription.setText(replace.replace(description));
            stepTitle.setText(replace.replace(title));
            for (int i = 0; i < stepList.size(); i++) {
                String imageUrl = stepList.get(i).getImageUrl();
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.teststep_loading_default);
                if (imageUrl != null) {
                    x.image().bind(imageView, imageUrl);
                }
                imageList.add(imageView);
            }
            TestHomeViewPagerAdapter mViewPagerAdapter = new TestHomeViewPagerAdapter(imageList);
            viewPager.setAdapter(mViewPagerAdapter);
        }

        // Each page change rebuilds the placeholder replacements and reads the step from the list
        // picked by the same device and dilute rules as above. The position always fits, because
        // the pages were built from that list.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                StringReplaceUtil replace = new StringReplaceUtil();
                replace.put("{{device_title}}", getString(R.string.test_manager_text_2));
                replace.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
                replace.put("{{total_get_result_time}}", reagentResponse.getReactiveTime() / 60 + 2 + getString(R.string.test_manager_text_3));
                currentItem = position;
                String title = null;
                String description = null;
                DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
                if (deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
                    if (diluteMethod == 1) {
                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getTitle();
                        description = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getMemo();
                    } else if (diluteMethod == 2) {
                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps().get(position).getTitle();
                        description = reagentResponse.getPaperInfo().getTestMethodWifiDilute2().getSteps().get(position).getMemo();
                    } else if (diluteMethod == 3) {
                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps().get(position).getTitle();
                        description = reagentResponse.getPaperInfo().getTestMethodWifiDilute3().getSteps().get(position).getMemo();
                    } else if (diluteMethod > 100) {
                        title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getTitle();
                        description = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getMemo();
                    } else {
                        title = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(position).getTitle();
                        description = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(position).getMemo();
                    }
                } else if (isNeedDiluted) {
                    title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getTitle();
                    description = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getMemo();
                } else {
                    title = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(position).getTitle();
                    description = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(position).getMemo();
                }
                stepDescription.setText(replace.replace(description));
                stepTitle.setText(replace.replace(title));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Pads each value below 10 with a zero. For example, 5 and 7 show as "05:07" and 12 and 30 as
     * "12:30".
     */
    private void setTimer(int count, int curr) {
        textTimer.setVisibility(View.VISIBLE);

        String strMinute = count < 10 ? "0" + count : count + "";
        String strSecond = curr < 10 ? "0" + curr : curr + "";
        textTimer.setText(strMinute + ":" + strSecond);
    }

    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(TestManagerActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Opens activation with request code 97, which onActivityResult checks. It passes whether the
     * device is second-hand.
     */
    private void gotoDeviceActiveActivity(String deviceCode, boolean secondHand) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceActiveActivity.class);
        intent.putExtra("request_type", 97);
        intent.putExtra("device_code", deviceCode);
        intent.putExtra("secondHand", secondHand);
        startActivityForResult(intent, 97);
    }

    /**
     * Opens the days purchase screen with request code 98 when the user has no test days left.
     */
    private void gotoDaysBuyActivity() {
        Intent intent = new Intent();
        intent.setClass(this, DeviceVirtualShoppingActivity.class);
        intent.putExtra("request_type", 98);
        startActivityForResult(intent, 98);
    }

    /**
     * Set when the progress dialog opens for an attempt, and cleared by every success path, every
     * failure path and onResume. While it is set, getBarcodeRemote ignores further start requests.
     */
    private boolean hasStartTest = false;
    /**
     * lastTaskId and lastTaskTokenResponse hold the server task that MSG_WAITING polls.
     * addTask2DeviceRemote stores them when issuing the task succeeds.
     */
    private int lastTaskId;
    private TaskTokenResponse lastTaskTokenResponse;

    /**
     * Records the test locally once the device has accepted the task. It saves the plan through
     * the testing service, sets a default reagent when the plan has none, and replaces the stored
     * test record. Countdown tests start the manager, stay on this screen in stop mode and show a
     * timer dialog. Immediate tests start the manager and open the waiting screen.
     */
    private void goToTestingActivity(TaskTokenResponse taskTokenResponse, int taskId) {
        // The test time is the current time in whole seconds, for example 1700000000123 ms gives
        // 1700000000.
        int time = (int) (TimeUtil.getCurrentTime() / 1000);
        DeviceTestModel deviceTestModel = new DeviceTestModel();
        deviceTestModel.setTestTime(time);
        deviceTestModel.setFromNow(0);
        deviceTestModel.setCount(1);
        deviceTestModel.setInteral(0);
        deviceTestModel.setExposureAbsolute(0);
        deviceTestModel.setBarCode(barcode2Server);

        testPlanResult = testingService.startWomanTest(testType, testPlanResult, deviceTestModel);

        // The default reagent depends on the test type: layegg uses "LH", embryo uses "HCG_LOW",
        // and pregnant and milk use "HCG_HIGH". Any other type keeps a null reagent.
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

        // The previous record is cleared first so the status poll and the waiting screen only ever
        // see this attempt.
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
        ImageDownloadManager.getInstance().clear();
        if (isTestTimer) {
            // A countdown record starts at status 12. The status poll moves on once the manager
            // reports 13 or more, which is the status an immediate test is stored with.
            testRecord.setRecordTestStatus(12);
            TestRecordManager.setTestRecord(testRecord);
            boolean flag = testManager.start();
            Log.e(TAG, "goToTestingActivity: " + flag);
            isBtnStopTest = true;
            textLeft.setText(R.string.test_manager_stop_timer);
            hideTip();
            imageBtnTimer.setImageResource(R.drawable.icon_stop_test);
            handler.sendEmptyMessage(MSG_GET_TEST_STATUS);
            // Closing the timer dialog registers a new timer listener that makes the timer text
            // visible before each update. The status poll closes the dialog itself when the test
            // moves on.
            timerDialog = new TimerDialog(this);
            timerDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timerDialog.dismiss();
                    testManager.setOnTimerListener(new IOnTimer() {
                        @Override
                        public void onTimeChange(int remainTime, int currentTime) throws RemoteException {
                            textTimer.setVisibility(View.VISIBLE);
                            setTimer(remainTime, currentTime);
                        }

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }
                    });
                }
            });
            timerDialog.show();
        } else {
            // 开始测试
            testRecord.setRecordTestStatus(13);
            TestRecordManager.setTestRecord(testRecord);
            testManager.start();
            gotoNextActivity(getClass().getName(), TestWaitingResultActivity.class.getName(), null);
            finish();
        }
    }


    /**
     * The common failure exit. It closes the dialog, lets a new attempt start and always shows the
     * same toast, whatever failed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        hasStartTest = false;
        showToast(R.string.bt_unfind_many1);
    }

    /**
     * A value of -1 means the 60 s poll window for the current server task has not opened yet.
     * getBarcodeRemote resets it for each attempt.
     */
    private long startWaitingTime = -1;

    /**
     * Only a return from activation with code 145, MSG_ACTIVE_FAILURE, does anything here: it
     * shows a toast. Other request and result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 97) {
            // 激活
            if (resultCode == MSG_ACTIVE_FAILURE) {
                //激活失败
                Toast.makeText(this, R.string.test_manager_text_4, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 17:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5000);
                }
                break;
        }
    }

    /**
     * The start button always asks for an immediate test. The timer button asks to stop when a
     * countdown is running and to start a countdown otherwise.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_test_start:
                showTestNowDialog();
                break;
            case R.id.button_test_timer:
                if (isBtnStopTest) {
                    showStopTestDialog();
                } else {
                    showStartTimer();
                }
                break;
        }
    }

    /**
     * Bluetooth devices start the permission and Bluetooth-on chain. In countdown mode the status
     * poll restarts, and any queued poll is removed first so only one poll loop runs.
     */
    private void checkDeviceType() {
        if (isBle()) {
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
        }

        if (isBtnStopTest) {
            handler.removeMessages(MSG_GET_TEST_STATUS);
            handler.sendEmptyMessage(MSG_GET_TEST_STATUS);
        }
    }

    /**
     * Sends over Bluetooth only when the client can be acquired. A refused acquire or a
     * RemoteException falls back to a server task if the device is online, and otherwise ends the
     * attempt.
     */
    private void preSendTaskCommand(TaskTokenResponse taskTokenResponse) {
        if (taskTokenResponse == null) {
            LogUtil.i(TAG, "preSendTaskCommand null");
            dismissProgressDialog();
        } else {
            try {
                if (bleClientImpl.acquire()) {
                    sendTaskCommand(taskTokenResponse);
                } else {
                    if (tcpClientImpl.isOnline()) {
                        addTask2DeviceRemote(taskTokenResponse);
                    } else {
                        dismissProgressDialog();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (tcpClientImpl.isOnline()) {
                    addTask2DeviceRemote(taskTokenResponse);
                } else {
                    dismissProgressDialog();
                }
            }
        }
    }


    /**
     * The phone network is required even for Bluetooth devices, because every later step calls the
     * server. A Bluetooth device passes if it is online or its Bluetooth state equals 1031. Other
     * devices must be online.
     */
    private boolean assertTestRemote() {
        if (!NetStateReceiver.getNetWorkState(getApplicationContext())) {
            Toast.makeText(this, R.string.test_home_tip_network_error, Toast.LENGTH_SHORT).show();
            LogUtil.e(TAG, "assertTestRemote-手机无网络");
            return false;
        }

        if (isBle()) {
            if (!tcpClientImpl.isOnline() && 1031 != bleClientImpl.getBleState()) {
                Toast.makeText(this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
                LogUtil.e(TAG, "assertTestRemote-蓝牙不可用");
                return false;
            }
        } else {
            if (!tcpClientImpl.isOnline()) {
                Toast.makeText(this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
                LogUtil.e(TAG, "assertTestRemote-无蓝牙不在线");
                return false;
            }
        }

        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo != null && userInfo.getUserUuid() != null) {
            Properties pps = new Properties();
            String uuid = userInfo.getUserUuid();
            pps.setProperty(uuid, "");
        }

        return true;
    }


    /**
     * Returns false and shows a dialog for use status 4, 410 or 420. It does the same for an
     * available device of connection type 30 with sub type 0, or of type 20, whose user has no
     * days left. For example, 30 maximum days and 30 used gives 0, which is refused. A missing
     * device or user returns false with no dialog.
     */
    private boolean isDeviceUseful(DeviceFromServer deviceFromServer) {
        if (deviceFromServer == null) {
            return false;
        }

        int deviceConnType = deviceFromServer.getDeviceConnType();
        int deviceSubConnType = deviceFromServer.getDeviceSubConnType();

        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo == null) {
            return false;
        }

        if (deviceFromServer.getUseStatus() == 4 ||
                deviceFromServer.getUseStatus() == 410 ||
                deviceFromServer.getUseStatus() == 420) {

            String formatString = getResources().getString(R.string.test_home_tip_can_not_use);
            formatString = String.format(formatString, deviceFromServer.getDeviceNo());

            ToolUtil.buildAlertDialog(TestManagerActivity.this, getString(R.string.dialog_title_hint), formatString,
                    getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
            return false;
        }

        if (deviceFromServer.isAvailable()) {
            if ((deviceConnType == 30 && deviceSubConnType == 0) || deviceConnType == 20) {
                if (userInfo.getTestMaxDay() - userInfo.getTestUsedDay() <= 0) {
                    ToolUtil.buildAlertDialog(TestManagerActivity.this, getString(R.string.dialog_title_hint), "分析仪版本较低，仅支持原激活账号使用，其他账号无法测试",
                            getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).show();
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Fetches the device status with the user token, parses it as DeviceInfo and passes it through
     * the usefulness check before the decision step. An error whose text contains "401" opens the
     * login screen.
     */
    private void getDeviceInfo(String deviceNo) {
        HttpClient4Server.getDeviceStatus(PhoneUtils.getHeader(getApplicationContext(), null, BaseApplication.getUser_2().getToken(), deviceNo), deviceNo, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getDeviceInfo:" + result);
                DeviceInfo deviceInfo = JSON.parseObject(result, DeviceInfo.class);
                if (!isDeviceUseful(deviceInfo)) {
                    return;
                }

                guessDeviceInfo(deviceInfo);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "startDeviceScanRemoteById ：getDeviceStatus onError： " + ex.toString());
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
     * Decides what happens after the server status. A blocked status shows a toast. An available
     * or second-hand device with no days left on a paid paper goes to the purchase screen if it is
     * a Bluetooth device, and gets a dialog otherwise. Such a device with days left, or a free
     * paper, continues to the barcode step. A device that is neither available nor second-hand
     * goes to activation.
     */
    private void guessDeviceInfo(DeviceInfo deviceInfo) {
        UserInfo userInfo = BaseApplication.getUserInfo();
        progressDialog.dismiss();
        if (deviceInfo != null && userInfo != null) {
            // Remaining days are the maximum minus the used days. For example, 30 and 28 give 2,
            // so a paid paper can still be tested.
            int days = BaseApplication.getUserInfo().getTestMaxDay() - BaseApplication.getUserInfo().getTestUsedDay();
            if (deviceInfo.getUseStatus() == 4
                    || deviceInfo.getUseStatus() == 410
                    || deviceInfo.getUseStatus() == 420) {

                String formatString = getResources().getString(R.string.test_home_tip_can_not_use);
                formatString = String.format(formatString, deviceInfo.getDeviceNo());
                showToast(formatString);
                progressDialog.dismiss();
            } else {
                if (deviceInfo.isAvailable() || deviceInfo.isSecondHand()) {
                    if (days <= 0 && reagentResponse.getPaperInfo().isCharge()) {
                        if (deviceInfo.isBle()) {
                            gotoDaysBuyActivity();
                        } else {
                            ToolUtil.buildAlertDialog(TestManagerActivity.this, getString(R.string.dialog_title_hint), "分析仪版本较低，仅支持原激活账号使用，其他账号无法测试",
                                    getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    }).show();
                        }
                    } else {
                        getBarcodeRemote();
                    }
                } else {
                    gotoDeviceActiveActivity(deviceInfo.getDeviceNo(), deviceInfo.isSecondHand());
                }
            }
        }
    }

    private void getDeviceStateByServer() {
        getDeviceInfo(currentDeviceCode);
    }

    /**
     * Starts an attempt at most once until it ends. It resets the poll window, shows the progress
     * dialog and posts verification to the handler, so it runs on a later loop pass and is dropped
     * if the screen pauses first.
     */
    private void getBarcodeRemote() {
        if (hasStartTest) {
            return;
        }
        startWaitingTime = -1;
        hasStartTest = true;

        progressDialog.setTitle(getString(R.string.dialog_title_process));
        progressDialog.setMessage(getString(R.string.startTest_test_dialog_message));
        progressDialog.show();
        barcode2Server = reagentResponse.getBarcode();

        Message msg = new Message();
        msg.obj = reagentResponse.getBarcode();
        msg.what = MSG_PAPER_VERIFY_HTTP;
        handler.sendMessage(msg);
    }

    /**
     * 检验纸卡
     */
    private void paperVerifyByHttp(String barCode) {
        // The header carries the user token and device number, as in every other server request
        // here.
        Map<String, String> header = PhoneUtils.getHeader(TestManagerActivity.this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode);

        String currentTime = null;
        String planTime = null;

        try {
            // Both times are converted from the Beijing zone and URL-encoded as GBK. The plan time
            // equals the current time when there is no plan. If encoding throws, both stay null
            // and are sent as they are.
            currentTime = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(new Date().getTime())), "GBK");
            planTime = currentTime;
            if (testPlanResult != null) {
                planTime = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDataTime(testPlanResult.getPlanTime())), "GBK");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpClient4Server.getTestToken(header, currentDeviceCode, barCode, testType.getTestTypeEnName(), currentTime, planTime, isNeedDiluted, diluteMethod, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getTestToken:" + result);
                try {
                    TaskTokenResponse taskTokenResponse = JSON.parseObject(result, TaskTokenResponse.class);
                    // Immediate tests force the first step's time to 1, while countdown tests keep
                    // the server's time. A missing steps list throws and ends the attempt in the
                    // catch below.
                    if (!isTestTimer) {
                        if (taskTokenResponse.getSteps().size() > 0) {
                            taskTokenResponse.getSteps().get(0).setTime(1);
                        }
                    }
                    Message msg = new Message();
                    msg.obj = taskTokenResponse;
                    msg.what = MSG_PAPER_VERIFY_HTTP_SUCCESS;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "paperVerifyByHttp ：getTestToken ：onError:" + ex.toString());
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
     * Asks the server to forward the token to the device. A reply with code 200 and a task stores
     * the task and schedules the first poll after 5 s, which opens the 60 s window because
     * startWaitingTime is still -1. Any other reply, a parse error or a network error ends the
     * attempt, and a "401" error also opens the login screen.
     */
    private void addTask2DeviceRemote(TaskTokenResponse taskTokenResponse) {
        TaskIssueRequest request = new TaskIssueRequest();
        request.setAction(DeviceUrl.TEST_ACCELERATE);
        request.setDeviceNo(currentDeviceCode);
        request.setOption(taskTokenResponse);
        HttpClient4Server.issueTask(PhoneUtils.getHeader(TestManagerActivity.this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode), request, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "issueTask：" + result);

                try {
                    TaskIssueBaseResponse baseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                    if (baseResponse.getCode() == 200) {
                        if (baseResponse.getTask() != null) {
                            lastTaskTokenResponse = taskTokenResponse;
                            lastTaskId = baseResponse.getTask().getTaskId();
                            handler.sendEmptyMessageDelayed(MSG_WAITING, 5000);
                        } else {
                            dismissProgressDialog();
                        }
                    } else {
                        dismissProgressDialog();
                    }
                } catch (Exception e) {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus onError： " + ex.toString());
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
     * Status 16 from the server starts the test. Status 1 polls again in 5 s. Any other status
     * closes the dialog and allows a new start.
     */
    private void getAddTaskState(TaskTokenResponse taskTokenResponse, int taskId) {
        HttpClient4Server.getIssueTaskStatus(PhoneUtils.getHeader(TestManagerActivity.this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode), taskId, currentDeviceCode, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getIssueTaskStatus：" + result);

                // An empty reply ends the attempt quietly, without the failure toast that
                // dismissProgressDialog shows.
                if (result == null || result.isEmpty()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    hasStartTest = false;
                    return;
                }
                try {
                    TaskIssueBaseResponse baseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                    if (baseResponse.getCode() == 200) {

                        TaskIssueResponse taskIssueResponse = baseResponse.getTask();
                        if (taskIssueResponse != null) {
                            if (taskIssueResponse.getTestStatus() == 16) {
                                // dismiss dialog
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                hasStartTest = false;
                                // The token and task id stored when the task was issued are handed
                                // on, so the test record holds the token that stopTestHttp later
                                // cancels.
                                goToTestingActivity(taskTokenResponse, taskId);
                            } else if (taskIssueResponse.getTestStatus() == 1) {
                                //继续查询结果
                                handler.sendEmptyMessageDelayed(MSG_WAITING, 5000);
                            } else {
                                // dismiss dialog
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                hasStartTest = false;
                            }
                        } else {
                            // A reply with code 200 but no task counts as still pending and is
                            // polled again after 5 s, within the same 60 s window.
                            handler.sendEmptyMessageDelayed(MSG_WAITING, 5000);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        hasStartTest = false;
                    }
                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    hasStartTest = false;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors end the attempt at once, without the timeout window and without a
                // toast. A "401" error also opens the login screen.
                hasStartTest = false;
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

    /**
     * The dialog's confirm button requests coarse location with request code 17, whose answer is
     * handled in onRequestPermissionsResult.
     */
    private void showDialogTipUserRequestPermission() {
        ToolUtil.buildAlertDialog(TestManagerActivity.this, getString(R.string.dialog_title_hint),
                getString(R.string.wifi_setting_no_permission), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ActivityCompat.requestPermissions(TestManagerActivity.this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 17);
                    }
                }).show();
    }

    /**
     * Coarse location is required before the phone can scan for Bluetooth devices. Without it the
     * user is asked, and with it the chain moves on to the Bluetooth-on check.
     */
    private void checkBlePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                showDialogTipUserRequestPermission();
            }
        } else {
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
        }
    }

    /**
     * If Bluetooth is off, the library is asked to turn it on and the check repeats every 5 s
     * until it is on. When it is on, the chain stops here.
     */
    private void checkBluetooth() {
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
            handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5000);
        }
    }


    /**
     * Builds an 8-byte header: "ADDT" followed by 4 bytes that Culab.intToBytes makes from the
     * byte length of the token JSON. For example, a 300-byte JSON puts 300 into bytes 4 to 7. The
     * reply field is cleared first so an old reply is not read as this one's answer. The code then
     * turns notification off, writes the header, turns notification on and starts a thread that
     * waits for the reply.
     */
    private void sendTaskCommand(final TaskTokenResponse taskTokenResponse) {
        bleTaskCmdResult = null;
        String taskContent = JSON.toJSONString(taskTokenResponse);
        byte[] cmd = new byte[8];
        byte[] cmdHeader = "ADDT".getBytes();
        int cmdLen = taskContent.getBytes().length;
        System.arraycopy(cmdHeader, 0, cmd, 0, 4);
        System.arraycopy(Culab.intToBytes(cmdLen), 0, cmd, 4, 4);

        // If the Bluetooth link is no longer usable, the client is released and the token goes to
        // the server when the device is online.
        if (BleManager.isUseful()) {
            LogUtil.i(TAG, "sendTaskCommand start");
            bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), cmd, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

            bleClientImpl.getBluetoothClient().notify(BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                        @Override
                        public void onResponse(int code) {
                        }

                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            bleTaskCmdResult = new String(value);
                            Log.e(TAG, "onNotify: " + bleTaskCmdResult);
                        }
                    });

            new BleTaskCmdCheckThread().start();
        } else {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (tcpClientImpl.isOnline()) {
                addTask2DeviceRemote(taskTokenResponse);
            } else {
                dismissProgressDialog();
            }
        }
    }


    /**
     * Sends the token JSON that the header announced. Its length is measured with the same
     * default-charset getBytes, so the count in the header matches the bytes written here. As with
     * the header, the write callbacks are ignored and only the notified reply counts.
     */
    private void sendTaskContent(final TaskTokenResponse taskTokenResponse) {
        bleTaskContentResult = null;
        String taskContent = JSON.toJSONString(taskTokenResponse);
        byte[] content = taskContent.getBytes();

        if (BleManager.isUseful()) {
            LogUtil.i(TAG, "sendTaskContent start");
            bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // 每次最多写入 20 字节
            for (int index = 0; index < content.length; index += 20) {
                // Writes at most 20 bytes per call. For example, 45 bytes go as 20, 20 and 5,
                // issued one after another without waiting for each write's callback.
                int len = content.length - index < 20 ? content.length - index : 20;
                byte[] cmd = new byte[len];
                System.arraycopy(content, index, cmd, 0, len);
                bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress(),
                        BleManager.getBleGattService().getUUID(),
                        BleManager.getBleGattCharacter().getUuid(), cmd, new BleWriteResponse() {
                            @Override
                            public void onResponse(int code) {

                            }
                        });

            }

            bleClientImpl.getBluetoothClient().notify(BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                        @Override
                        public void onResponse(int code) {
                        }

                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            bleTaskContentResult = new String(value);
                            Log.e(TAG, "onNotify: " + bleTaskContentResult);
                        }
                    });

            new BleTaskContentCheckThread().start();
        } else {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (tcpClientImpl.isOnline()) {
                addTask2DeviceRemote(taskTokenResponse);
            } else {
                dismissProgressDialog();
            }
        }
    }

    /**
     * The token of the current Bluetooth attempt. It is shared by the command, content, success
     * and fallback steps in the handler.
     */
    TaskTokenResponse taskTokenResponseBle = null;

    /**
     * Both reply fields are volatile because Bluetooth notify callbacks write them and the check
     * threads read them from other threads.
     */
    private volatile String bleTaskCmdResult = null;
    private volatile String bleTaskContentResult = null;

    /**
     * Checks every 50 ms for up to 10000 ms. A reply containing "ADDTOK" reports success,
     * "NOCOMMAND" reports no support, and any other reply or the timeout reports failure. Each
     * result is posted to the main-thread handler.
     */
    private class BleTaskCmdCheckThread extends Thread {
        @Override
        public void run() {
            super.run();

            long begin = (new Date()).getTime();

            Log.e(TAG, "BleTaskCmdCheckThread : " + begin);

            while ((new Date()).getTime() - begin < 10000) {
                Log.e(TAG, "BleTaskCmdCheckThread run: " + bleTaskCmdResult);

                if (bleTaskCmdResult != null && bleTaskCmdResult.contains("ADDTOK")) {
                    LogUtil.i(TAG, "sendTaskCommand success");
                    handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_SUCCESS);
                    return;
                } else if (bleTaskCmdResult != null && bleTaskCmdResult.contains("NOCOMMAND")) {
                    LogUtil.i(TAG, "sendTaskCommand NOCOMMAND");
                    handler.sendEmptyMessage(MSG_BLE_ACTION_NOT_SUPPORT);
                    return;
                } else if (bleTaskCmdResult != null) {
                    break;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            LogUtil.i(TAG, "sendTaskCommand error");
            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_FAILURE);
        }
    }

    /**
     * Checks the content reply every 50 ms for up to 10000 ms. Only a reply containing "TASK200"
     * reports success; any other reply or the timeout reports failure through the handler.
     */
    private class BleTaskContentCheckThread extends Thread {
        @Override
        public void run() {
            super.run();

            long begin = (new Date()).getTime();

            Log.e(TAG, "BleTaskContentCheckThread : " + begin);

            while ((new Date()).getTime() - begin < 10000) {
                Log.e(TAG, "BleTaskContentCheckThread run: " + bleTaskContentResult);

                if (bleTaskContentResult != null && bleTaskContentResult.contains("TASK200")) {
                    LogUtil.i(TAG, "sendTaskContent success");
                    handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_SUCCESS);
                    return;
                } else if (bleTaskContentResult != null) {
                    break;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.i(TAG, "sendTaskContent error");
            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_FAILURE);
        }

    }

    /**
     * Called when the device lacks the Bluetooth command and there is no server fallback; its body
     * is empty.
     */
    public void onCloseWarning() {
    }

    /**
     * 停止测试
     */
    private void showStopTestDialog() {
        // The confirm button closes the dialog before stopping the test. Cancel only closes it.
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.test_manager_text_6),
                getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        stopTest();
                    }
                }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                })
                .show();
    }

    private void stopTest() {
        // Must run before the manager's stop, which clears the record it reads the token from.
        stopTestHttp();
        // The manager's stop is tried a second time if the first returns false. The stored record
        // and result are then cleared whatever the outcome, and the screen closes.
        boolean flag = testManager.stopTest();
        if (!flag) {
            flag = testManager.stopTest();
        }

        TestRecordManager.clearTestRecord();
        TestRecordManager.clearTestResult();

        finish();
    }

    /**
     * Cancels the running test's token on the server, using the token from the stored record.
     * Every callback is ignored, so the stop goes ahead without waiting for the server. With no
     * record, nothing is sent.
     */
    private void stopTestHttp() {
        TestRecord testRecord = TestRecordManager.getTestRecord();
        if (testRecord != null) {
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
     * 倒计时
     */
    private void showStartTimer() {
        // The paper code is passed to the dialog. Confirming marks the attempt as a countdown
        // before posting the start message, so goToTestingActivity takes the timer path.
        new DialogTestTimerAsk(this)
                .setPaperType(reagentResponse.getPaperInfo().getCode())
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 倒计时
                        isTestTimer = true;
                        handler.sendEmptyMessage(MSG_START_TEST);
                    }
                })
                .show();
    }

    /**
     * 立即测试
     */
    private void showTestNowDialog() {
        // Confirming clears the countdown flag, so the token's first step time is forced to 1 and
        // the test opens the waiting screen at once.
        new DialogTestNowAsk(TestManagerActivity.this)
                .setPaperType(reagentResponse.getPaperInfo().getCode())
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isTestTimer = false;
                        handler.sendEmptyMessage(MSG_START_TEST);
                    }
                })
                .show();
    }


}
