/*
 * Runs the screen that starts one reagent test on an analyser reached over Bluetooth LE or through
 * the server. On resume it checks permissions and Bluetooth, then polls the connection every 5 or
 * 15 seconds and shows the state in a tip text, while an image pager cycles through the reagent's
 * operation steps. Pressing start runs a chain kept in order by one main-thread Handler: local
 * connectivity checks, a device-status request, reagent verification that returns a task token,
 * then delivery of that token. Delivery is either Bluetooth writes confirmed by device
 * notifications or a server task whose status is polled. A success records the task and opens the
 * waiting screen, while failures close the progress dialog and usually show a warning.
 */
package com.velnodor.suregna.culab.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.DeviceVirtualShoppingActivity;
import com.velnodor.suregna.controler.test.adapter.TestHomeViewPagerAdapter;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.http.DeviceUrl;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceInfo;
import com.velnodor.suregna.culab.mode.TaskIssueBaseResponse;
import com.velnodor.suregna.culab.mode.TaskIssueRequest;
import com.velnodor.suregna.culab.mode.TaskIssueResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.NetStateReceiver;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TaskRecordManager;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.StringReplaceUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.bramefen.generalutil.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.relex.circleindicator.CircleIndicator;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.x;

/**
 * Description：试剂的检测入口
 */
public class TestDoorActivityBackup extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the child screens. The days-purchase and activation codes are passed both
     * as startActivityForResult request codes and as the request_type extra, and onActivityResult
     * switches on them.
     */
    public static final int REQUEST_DAYS_BUY = 98;// 购买天数
    public static final int REQUEST_DEVICE_ACTIVE = 97;// 设备激活
    public static final int REQUEST_DEVICE_BUY = 96;// 购买设备

    private TestingService testingService;
    private final String TAG = getClass().getSimpleName();

    /**
     * Task id and token of the last task issued by addTask2DeviceRemote. MSG_WAITING reads them to
     * keep polling the task status, so they must be set before that message is posted.
     */
    private int lastTaskId;// 用于定时任务
    private TaskTokenResponse lastTaskTokenResponse;// 用于定时任务

    /**
     * Index of the step page shown now. The carousel tick advances it, and onPageSelected
     * overwrites it with the page actually selected.
     */
    int currentItem = 0;

    private BaseTestType testType;//测试项目类型
    /**
     * Steps of the chosen test method, picked once in initViewPager from the diluted or the plain
     * method. The pager pages are built from it in the same order.
     */
    private LinkedList<StepResponse> stepList;// 一次测试的步骤
    private TestPlanResult testPlanResult;// 测试方案
    private TestingParamVo testingParamVo;
    private ReagentResponse reagentResponse;

    private ViewPager viewPager;
    private TextView stepTitle, stepDescription;
    private Timer mTimer;// 轮播定时器

    public RelativeLayout deviceCodeLayout;// 设备和试剂码布局
    public EditText deviceText;// 设备文本
    public ImageButton deviceScan;// 设备扫描按钮
    private TextView deviceCodeText;
    private TextView warningMessage,warningHuanXin;// 离线的警告信息
    private RelativeLayout warningLayout;
    private Button btnStart;// 开始检测按钮
    private CheckBox dilutedBox;// 稀释检测

    private ImageButton titleScanButton;

    private EditText numberEdit;

    /**
     * Both are obtained in initParam. The BLE client must be acquired before task writes and is
     * released after each BLE attempt ends; onDestroy releases it if it is still held.
     */
    private BleClientImpl bleClientImpl;//蓝牙
    private TcpClientImpl tcpClientImpl;// TCP客户端

    private TextView textTip, textNoDevice;

    private NetStateReceiver netStateReceiver;

    /**
     * Device number last recorded by DeviceRecordManager. Every server request and the BLE restart
     * use it, and nothing on this screen changes it after initParam.
     */
    private String currentDeviceCode;

    /**
     * Barcode sent for verification. It is set in getBarcodeRemote and later stored in the
     * DeviceTestModel, so it stays null when a start stopped before that step.
     */
    private String barcode2Server = null;

    private final int DEVICE_NO_BUY = 0X10;
    private final int DEVICE_NO_ACTIVE = 0X11;
    private final int USER_NO_TEST_DAYS = 0X12;
    private final int DEVICE_OTHER = 0X13;
    private int userDeviceStatus = DEVICE_OTHER;

    private ProgressDialog progressDialog;

    /**
     * Result codes expected back from the activation screen. onActivityResult acts only on the
     * failure code, with a toast.
     */
    private final int MSG_ACTIVE_SUCCESS = 0X90;
    private final int MSG_ACTIVE_FAILURE = 0X91;
    private final int MSG_ACTIVE_NULL = 0X92;

    private final int MSG_DAYS_BUY_SUCCESS = 0X93;

    /**
     * Set in onPause and cleared in onResume. While it is true the handler drops every message,
     * including carousel ticks from the still-running timer and results posted by the BLE check
     * threads.
     */
    private boolean isPaused = false;// 是否已暂停

    protected final int MSG_UPDATE_IMAGE = 0X21;// 轮播图
    private final int MSG_START_TEST = 0X22;// 开始测试

    private final int MSG_PAPER_VERIFY_HTTP = 0X23;// 通过HTTP远程验证试剂
    private final int MSG_WAITING = 0X24;// 等待
    private final int MSG_PAPER_VERIFY_HTTP_SUCCESS = 0X25;// 通过HTTP远程验证试剂成功

    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 0X26;// 检查权限
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 0X27;// 检查蓝牙是否开启
    private final int MSG_BLE_ACTION_TASK_CMD = 0X28;// 发送cmd命令
    private final int MSG_BLE_ACTION_TASK_CMD_SUCCESS = 0X29;// 发送cmd成功
    private final int MSG_BLE_ACTION_TASK_CMD_FAILURE = 0X2A;// 发送cmd失败
    private final int MSG_BLE_ACTION_TASK_CONTENT = 0X2B;// 发送cmd的内容
    private final int MSG_BLE_ACTION_TASK_CONTENT_SUCCESS = 0X2C;// 发送内容成功
    private final int MSG_BLE_ACTION_TASK_CONTENT_FAILURE = 0X2D;// 发送内容失败
    private final int MSG_BLE_ACTION_NOT_SUPPORT = 0X2E;// BLE 不支持
    private final int MSG_ACTION_STATE = 0X2F;// 检查设备状态
    /**
     * Main-thread state machine for the screen. The default constructor binds it to the looper of
     * the thread that creates the activity, so the Timer task and the BLE check threads post here
     * instead of touching views. Each case does one step or posts the next message, which keeps
     * the steps in order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isPaused) return;
            switch (msg.what) {
                case MSG_ACTION_STATE:
                    checkDeviceStatus();
                    break;
                case MSG_UPDATE_IMAGE:
                    // Advances and wraps at the step count of the method in use: with three steps
                    // the index goes 0, 1, 2, 0. setCurrentItem then fires onPageSelected, which
                    // refreshes the step texts.
                    currentItem++;
                    if (isNeedDiluted()) {
                        if (currentItem >= reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().size()) {
                            currentItem = 0;
                        }
                    } else {
                        if (currentItem >= reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().size()) {
                            currentItem = 0;
                        }
                    }
                    viewPager.setCurrentItem(currentItem);
                    break;
                case MSG_START_TEST:
                    // Only a start that passes the local connectivity checks reaches the server.
                    // The progress dialog is first shown in getDeviceStateByServer.
                    if (assertTestRemote()) {
                        getDeviceStateByServer();
                    }
                    break;
                case MSG_PAPER_VERIFY_HTTP:
                    String barCode = (String) msg.obj;
                    paperVerifyByHttp(barCode);
                    break;
                case MSG_WAITING:
                    // A startWaitingTime of -1 marks the first poll after a task was issued, so
                    // the clock starts there. Later ticks give up once more than 60 seconds have
                    // passed. If the first poll ran 5 s after the task was issued, a tick at 66 s
                    // closes the dialog and stops polling without showing a warning.
                    if (startWaitingTime == -1) {
                        startWaitingTime = (new Date()).getTime();
                        getAddTaskState(lastTaskTokenResponse, lastTaskId);
                    } else {
                        if ((new Date()).getTime() - startWaitingTime > 60 * 1000) {
                            dismissProgressDialog();
                        } else {
                            getAddTaskState(lastTaskTokenResponse, lastTaskId);
                        }
                    }
                    break;
                case MSG_PAPER_VERIFY_HTTP_SUCCESS:
                    // A null token ends the attempt by closing the dialog.
                    TaskTokenResponse response = null;
                    if (msg.obj != null) {
                        response = (TaskTokenResponse) msg.obj;
                    }

                    if (response == null) {
                        dismissProgressDialog();
                    } else {
                        // A BLE device gets the token over Bluetooth when BleManager reports a
                        // usable link; otherwise the server route is tried if the TCP client is
                        // online. A wifi device always takes the server route.
                        if (isBle()) {
                            if (BleManager.isUseful()) {
                                Message message = new Message();
                                message.what = MSG_BLE_ACTION_TASK_CMD;
                                message.obj = response;
                                // Posted rather than called, so the Bluetooth delivery starts as
                                // its own handler step.
                                sendMessage(message);
                            } else {
                                if (tcpClientImpl.isOnline()) {
                                    addTask2DeviceRemote(response);
                                } else {
                                    dismissProgressDialog();
                                }
                            }
                        } else {
                            addTask2DeviceRemote(response);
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
                    if (msg.obj != null) {
                        // Kept in a field because the later content, success and failure steps
                        // read the token from here, not from their own messages.
                        taskTokenResponseBle = (TaskTokenResponse) msg.obj;
                    } else {
                        taskTokenResponseBle = null;
                    }
                    if (taskTokenResponseBle == null) {
                        dismissProgressDialog();
                    } else {
                        // preSendTaskCommand acquires the BLE client before any write and falls
                        // back to the server when it cannot.
                        preSendTaskCommand(taskTokenResponseBle);
                    }
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT:
                    // Uses the stored token, because this message carries no object.
                    sendTaskContent(taskTokenResponseBle);
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT_SUCCESS:
                    try {
                        // The device confirmed the body, so the BLE client is released before
                        // leaving. Task id 0 is recorded because no server task exists on this
                        // route.
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    dismissProgressDialog();
                    goToTestingActivity(taskTokenResponseBle, 0);
                    break;
                case MSG_BLE_ACTION_TASK_CMD_SUCCESS:
                    // The header was acknowledged, so the JSON body follows as its own step.
                    sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT);
                    break;
                case MSG_BLE_ACTION_TASK_CMD_FAILURE:
                    // Releases the client, then issues the same token through the server when the
                    // TCP client is online; otherwise the attempt ends.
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

                // The device replied that it does not know the task command. With the TCP link
                // offline, the user gets a clickable warning that leads to network setup; when
                // online, the server route is used.
                case MSG_BLE_ACTION_NOT_SUPPORT:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (!tcpClientImpl.isOnline()) {
                        dismissProgressDialog();
                        onOpenWarning("佳测分析仪需要设置设置网络", true);
                    } else if (taskTokenResponseBle != null) {
                        addTask2DeviceRemote(taskTokenResponseBle);
                    }
                    break;
            }
        }
    };

    /**
     * Token of the current Bluetooth delivery attempt, shared by the command, content, success and
     * failure steps of the handler.
     */
    TaskTokenResponse taskTokenResponseBle;

    /*****************************************************************************************************/
    /********************************Activity 方法********************************************************/
    /*****************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initParam must run before initView, which reads testType, reagentResponse and
        // testPlanResult set there.
        setContentView(R.layout.activity_home_test_wifi4);
        initParam();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Registered here and unregistered in onPause, so the pair stays balanced across each
        // resume and pause.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(netStateReceiver, filter);
        // Restarts permission and connection polling, which onPause removed along with all queued
        // messages.
        checkDeviceType();// 自动识别设备
        // An attempt whose pending steps were removed in onPause cannot go on, so it is ended
        // here and the start button works again.
        if (hasStartTest) {
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        unregisterReceiver(netStateReceiver);
        // Drops every queued step, including the 5 or 15 second status poll and any pending
        // task-status poll. onResume posts the status poll again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // The pager timer runs on its own thread, so it is cancelled here. The BLE client is
        // released only if this screen still holds it.
        stopPagerLoop();
        if (bleClientImpl.isAcquired()) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
    /*****************************************************************************************************/
    /********************************一些初始化值，和获取UI组件********************************************/
    /*****************************************************************************************************/

    private void initParam() {
        currentDeviceCode = DeviceRecordManager.getLastDeviceNo(getApplicationContext());// 设备码
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
        testingService = new TestingService(getApplicationContext());
        // The extras bundle must be present with the testingParam and reagentResponse entries;
        // initView reads reagentResponse without a null check.
        Bundle params = this.getIntent().getExtras();
        testingParamVo = (TestingParamVo) params.getSerializable("testingParam");
        reagentResponse = (ReagentResponse) params.getSerializable("reagentResponse");
        netStateReceiver = new NetStateReceiver();
        // Without testingParam, testType stays null and initView reads its name without a check,
        // so the extra is required. Only the first result plan is used.
        if (testingParamVo != null) {
            testType = testingParamVo.getTestType();
            List<TestPlanResult> planResults = testingParamVo.getResultPlans();
            if (planResults != null && planResults.size() > 0) {
                testPlanResult = planResults.get(0);
            }
        }
    }

    private void initView() {
        /**
         * 标题
         */
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(reagentResponse.getPaperInfo().getShortTitle());
        titleFragment.setBackground(testType);
        // Cancel clears queued handler steps before finishing, so no pending step runs after the
        // user leaves.
        titleFragment.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        });
        titleScanButton = (ImageButton) findViewById(R.id.morebutton);
        // The title's extra button is hidden and given a placeholder image.
        titleScanButton.setVisibility(View.GONE);
        titleScanButton.setImageResource(R.drawable.spance);
        titleScanButton.setOnClickListener(this);

        /*************************************************************************/
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) findViewById(R.id.warningMessage);
        warningHuanXin= (TextView) findViewById(R.id.warningHuanXin);
        /*************************************************************************/
        textTip = (TextView) findViewById(R.id.textView_tip);

        // 测试按钮
        btnStart = (Button) findViewById(R.id.button_test_start);
        btnStart.setOnClickListener(this);

        // 设备
        textNoDevice = (TextView) findViewById(R.id.textNoDevice);
        textNoDevice.setOnClickListener(this);

        // The button colour follows the test type name. Milk reuses the egg quality colour, and
        // any other name keeps the layout default.
        if ("layegg".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.layegg_down);
        }else if ("pregnant".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.pregnant_down);
        }else if ("embryo".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.embryo_down);
        }else if ("milk".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.egg_quality_down);
        }

        // 输入界面
        numberEdit = (EditText) findViewById(R.id.testValueEditTemp);

        // The dilution row is made invisible, and its checkbox is set checked only when the user
        // confirms the notice.
        if (isNeedDiluted()) {
            RelativeLayout diluted = (RelativeLayout) findViewById(R.id.diluted);
            diluted.setVisibility(View.INVISIBLE);
            dilutedBox = (CheckBox) findViewById(R.id.chooseDiluted);
            ToolUtil.buildAlertDialog(this,
                    getString(R.string.dialog_title_hint),
                    "本次测试需要对尿液进行稀释",
                    getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dilutedBox.setChecked(true);
                        }
                    }).show();
        }

        stepTitle = (TextView) findViewById(R.id.textView_operation_title);
        stepDescription = (TextView) findViewById(R.id.textView_operation_des);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // Keeps up to four pages on each side alive, so step images are not reloaded while the
        // carousel cycles.
        viewPager.setOffscreenPageLimit(4);// 设置多少个不会被销毁

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circleIndicator);
        initViewPager();

        indicator.setViewPager(viewPager);

        // Losing the network shows a warning without the setup link. Reconnecting clears any
        // warning, including device warnings, because onCloseWarning hides the whole bar.
        netStateReceiver.setListener(new NetStateReceiver.NetWorkChangedListener() {
            @Override
            public void onNetWorkConnected(int networkType) {
                onCloseWarning();
            }

            @Override
            public void onNetworkNone() {
                onOpenWarning(getString(R.string.test_home_tip_network_error), false);
            }
        });

        setScanningText();

        // Not cancelable, so the dialog stays until code dismisses it. dismissProgressDialog also
        // clears hasStartTest.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);// 不可取消
    }

    /**
     * Only the embryo test type can need dilution. The current plan decides first; when it does
     * not require dilution, the first stored embryo plan from HomeService is checked, so such a
     * call runs a query. Example: an embryo plan without the flag but a stored plan with it gives
     * true.
     */
    private boolean isNeedDiluted() {
        if ("embryo".equals(testType.getTestTypeEnName())) {
            if (testPlanResult != null && testPlanResult.isNeedDiluted()) {
                return true;
            }
            List<TestPlanResult> resultPlanList = new HomeService(TestDoorActivityBackup.this)
                    .queryResultPlan(BaseApplication.getTestTypeMap().get("embryo"));
            if (resultPlanList != null && resultPlanList.size() > 0 && resultPlanList.get(0).isNeedDiluted()) {
                return true;
            }
        }
        return false;
    }

    /*****************************************************************************************************/
    /****************************************ViewPager初始化**********************************************/
    /*****************************************************************************************************/

    private void initViewPager() {
        if (isNeedDiluted()) {
            // Picks the same method that the carousel tick and onPageSelected read, so page
            // indexes match step indexes.
            stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
        }else{
            stepList = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps();
        }
        LinkedList<View> viewLinked = new LinkedList<View>();
        StringReplaceUtil stringReplaceUtil = new StringReplaceUtil();
        stringReplaceUtil.put("{{device_title}}", "佳测分析仪");
        stringReplaceUtil.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
        // Integer minutes of reaction time plus two. A reactive time of 930 gives 930 / 60 = 15,
        // plus 2 = 17, shown as 17 followed by the minutes unit. The sum is computed before string
        // concatenation because the expression is evaluated left to right.
        stringReplaceUtil.put("{{total_get_result_time}}",
                reagentResponse.getReactiveTime() / 60 + 2 + "分钟");
        // With no steps, no adapter is set and the two texts keep their layout defaults.
        if (stepList != null && stepList.size() > 0) {
            String title = stepList.get(0).getTitle();
            String memo = stepList.get(0).getMemo();
            stepDescription.setText(stringReplaceUtil.replace(memo));
            stepTitle.setText(stringReplaceUtil.replace(title));
            String imageUrl = null;
            for (int i = 0; i < stepList.size(); i++) {
                imageUrl = stepList.get(i).getImageUrl();
                ImageView imageView = new ImageView(this);
                // Each page starts with a placeholder image. When the step has an image URL,
                // xUtils loads it into the view later.
                imageView.setImageResource(R.drawable.teststep_loading_default);
                if (imageUrl != null) {
                    x.image().bind(imageView, imageUrl);
                }
                viewLinked.add(imageView);
            }
            TestHomeViewPagerAdapter testHomeViewPagerAdapter = new TestHomeViewPagerAdapter<View>(viewLinked);
            viewPager.setAdapter(testHomeViewPagerAdapter);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the same placeholder table as initViewPager, so both fill the step
                // texts the same way.
                StringReplaceUtil stringReplaceUtil = new StringReplaceUtil();
                stringReplaceUtil.put("{{device_title}}", "佳测分析仪");
                stringReplaceUtil.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
                stringReplaceUtil.put("{{total_get_result_time}}",
                        reagentResponse.getReactiveTime() / 60 + 2 + "分钟");
                currentItem = position;
                String title, memo;
                // Reads the step by position from the response again, which relies on the pages
                // being built from the same list in the same order.
                if (isNeedDiluted()) {
                    title = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getTitle();
                    memo = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(position).getMemo();
                }else{
                    title = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(position).getTitle();
                    memo = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(position).getMemo();
                }

                stepDescription.setText(stringReplaceUtil.replace(memo));
                stepTitle.setText(stringReplaceUtil.replace(title));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging stops the carousel so it does not move pages under the user's finger.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        stopPagerLoop();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // The carousel is started only here, so it begins after the first scroll
                        // settles. The automatic page change also settles to idle, so each tick
                        // restarts the timer and its 3 second delay; pages then advance about
                        // every three seconds plus scroll time.
                        startPagerLoop();
                        break;
                }
            }
        });
    }

    private void startPagerLoop() {
        // Cancelling any earlier timer first keeps at most one timer alive. The first tick comes
        // after 3 s and then one each second. Ticks only post a message, because views must be
        // changed on the main thread.
        stopPagerLoop();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_UPDATE_IMAGE);
            }
        }, 3000, 1000);// 间隔一秒执行
        // Timer和TimerTask管理着线程的启动和结束,是与时间有关的一种多线程
        // schedule 计划
    }

    private void stopPagerLoop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /*****************************************************************************************************/
    /********************************错误告警和文本显示***************************************************/
    /*****************************************************************************************************/

    public void onOpenWarning(String message, boolean isShow) {
        // isShow adds a set-network label and makes the whole warning bar open the wifi setting
        // screen. Otherwise the click listener is removed, so an older listener does not linger.
        if (isShow) {
            warningHuanXin.setVisibility(View.VISIBLE);
            warningHuanXin.setText("设置网络");
            warningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoDeviceSettingActivity();
                }
            });
        } else {
            warningHuanXin.setVisibility(View.GONE);
            warningLayout.setOnClickListener(null);
        }
        warningMessage.setText(message);
        warningLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also removes the click listener, so a hidden bar never leads to setup.
     */
    public void onCloseWarning() {
        warningMessage.setText("");
        warningLayout.setVisibility(View.GONE);
        warningLayout.setOnClickListener(null);
    }

    private void setScanningText() {
        // The tip string has a format slot that is filled with the device number.
        String iscanning2 = String.format(getResources().getString(R.string.test_home_tip_scanning2),
                currentDeviceCode);
        textTip.setText(iscanning2);
    }

    private void setConnectedText() {
        onCloseWarning();
        String text = String.format(getResources().getString(R.string.test_home_tip_connected), currentDeviceCode);
        textTip.setText(text);
    }

    private void setScanNoneText() {
        onCloseWarning();
        String scanFailed = String.format(
                getResources().getString(R.string.test_home_tip_device_not_founded2), currentDeviceCode);
        textTip.setText(scanFailed);
    }

    /*****************************************************************************************************/
    /****************************************引导到其他Activity********************************************/
    /*****************************************************************************************************/
    private void gotoDeviceSettingActivity() {
        gotoNextActivity(getClass().getName(), DeviceWifiSettingActivity2.class.getName(), null);
    }

    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The activation screen receives the device number and the second-hand flag. Its result comes
     * back in onActivityResult under REQUEST_DEVICE_ACTIVE.
     */
    private void gotoDeviceActiveActivity(String deviceNo, boolean deviceSecondHand) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceActiveActivity.class);
        intent.putExtra("request_type", REQUEST_DEVICE_ACTIVE);
        intent.putExtra("device_code", deviceNo);
        intent.putExtra("secondHand", deviceSecondHand);
        startActivityForResult(intent, REQUEST_DEVICE_ACTIVE);
    }

    private void gotoDaysBuyActivity() {
        userDeviceStatus = USER_NO_TEST_DAYS;
        Intent intent = new Intent();
        intent.setClass(this, DeviceVirtualShoppingActivity.class);
        intent.putExtra("request_type", REQUEST_DAYS_BUY);
        startActivityForResult(intent, REQUEST_DAYS_BUY);
    }


    /**
     * Builds a model for one immediate test and lets TestingService start the plan. It fills a
     * default reagent by test type when the plan has none, records the token, task id and reagent
     * with TaskRecordManager, then opens the waiting screen and finishes this one.
     */
    private void goToTestingActivity(TaskTokenResponse taskTokenResponse, int taskId) {
        long time = TimeUtil.getCurrentTime();
        // Divides the current time by 1000 and narrows it to int for the model's test time.
        int testTime = Long.valueOf(time / 1000).intValue();
        DeviceTestModel deviceTestModel = new DeviceTestModel();
        deviceTestModel.setTestTime(testTime);
        deviceTestModel.setFromNow(0);// 立即开始
        deviceTestModel.setCount(1);
        deviceTestModel.setInteral(0);
        deviceTestModel.setExposureAbsolute(0);
        deviceTestModel.setBarCode(barcode2Server);
        testPlanResult = testingService.startWomanTest(
                testType, testPlanResult, deviceTestModel);
        // Fallback reagents come from the application reagent map. Pregnant and milk both use
        // HCG_HIGH, and any other type name leaves the reagent null.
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
        testPlanResult.setStartTestTime((new Date()).getTime());
        TaskRecordManager.setTaskRecord(getApplicationContext(), taskTokenResponse, testPlanResult);
        TaskRecordManager.setTaskId(getApplicationContext(), taskId);
        // The dilution flag is computed again here, so the record matches the method whose steps
        // the screen showed.
        TaskRecordManager.setTaskReagent(getApplicationContext(), reagentResponse, isNeedDiluted());
        gotoNextActivity(getClass().getName(), TestWaitingActivity3.class.getName(), null);
        finish();
    }

    /**
     * Clears hasStartTest even when the dialog is not showing, which lets the start chain run
     * again after any failure.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        hasStartTest = false;
    }
    /*****************************************************************************************************/
    /******************************消息回调(引导设备激活和增加测试天数回调)********************************/
    /*****************************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an activation failure gives feedback; other result codes and requests are accepted
        // with no action.
        switch (requestCode) {
            case REQUEST_DAYS_BUY:
                break;
            case 0:
                break;
            case REQUEST_DEVICE_ACTIVE:
                switch (resultCode) {
                    case MSG_ACTIVE_SUCCESS:
                        break;
                    case MSG_ACTIVE_FAILURE:
                        Toast.makeText(this, "设备未激活", Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_ACTIVE_NULL:
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 17 is the request code passed by showDialogTipUserRequestPermission. A grant moves
            // on to the Bluetooth check. A denial checks again after 5 s, which shows the request
            // dialog again.
            case 17:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5000);
                }
                break;
        }
    }

    /*****************************************************************************************************/
    /*******************************点击事件***************************************************************/
    /*****************************************************************************************************/

    @Override
    public void onClick(View v) {
        // Start only posts a message, so the chain begins on the handler, where isPaused can stop
        // it.
        switch (v.getId()) {
            case R.id.button_test_start:
                handler.sendEmptyMessage(MSG_START_TEST);
                break;

        }
    }

    /*****************************************************************************************************/
    /*******************************有关Wifi设备的操作**************************************************/
    /*****************************************************************************************************/

    /**
     * 检查设备类型
     */
    private void checkDeviceType() {
        // BLE devices first go through the permission and Bluetooth checks. The status poll starts
        // for every device type.
        if (isBle()) {
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
        }
        handler.sendEmptyMessage(MSG_ACTION_STATE);
    }

    /**
     * 检查设备状态
     */
    private void checkDeviceStatus() {
        // The TCP state is read once and reused. BLE state 1024 triggers a stop and a fresh start
        // with the current device number. Both texts can be set in one call: with TCP offline and
        // BLE state 1031, the not-found text is replaced by the connected text. The next poll
        // follows in 15 s when either link is connected, otherwise in 5 s.
        boolean isOnline = tcpClientImpl.isOnline();
        if (isBle() && bleClientImpl.getBleState() == 1024) {// 先停止再重新开始连接
            bleClientImpl.stop();
            bleClientImpl.start(currentDeviceCode);
        }
        if (bleClientImpl.getBleState() == 1026 || !isOnline) {
            setScanNoneText();
        }
        if (bleClientImpl.getBleState() == 1031 || isOnline) {
            setConnectedText();
            handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 1000 * 15);//15s连接的时候,定时的去
        } else {
            handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 1000 * 5);//说明没有连接就5s,定时的去连接
        }
    }

    private void preSendTaskCommand(TaskTokenResponse taskTokenResponse) {
        if (taskTokenResponse == null) {
            dismissProgressDialog();
        } else {
            try {
                // If acquire returns false or throws RemoteException, the token goes through the
                // server when the TCP client is online; otherwise the attempt ends.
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

    //链接
    private boolean assertTestRemote() {
        // Wifi devices need phone network and an online TCP client. BLE devices pass with either
        // an online TCP client or BLE state 1031. A failed check only shows a toast, and no dialog
        // is open yet.
        if (!isBle()) {
            if (!NetStateReceiver.getNetWorkState(getApplicationContext())) {
                Toast.makeText(this, R.string.test_home_tip_network_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (isBle()) {
            if ((!tcpClientImpl.isOnline()) && 1031 != bleClientImpl.getBleState()) {
                Toast.makeText(this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else
            // wifi
            if (!tcpClientImpl.isOnline()) {
                Toast.makeText(this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
                return false;
            }
        if (BaseApplication.getUserInfo() != null
                && BaseApplication.getUserInfo().getUserUuid() != null) {
            Properties properties = new Properties();
            properties.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");
        }
        return true;
    }

    /**
     * Reads the device record from the server and picks the next step. Use status 4, 410 or 420
     * stops with a warning. An unavailable device goes to activation. A used-up day balance on a
     * charged reagent goes to purchase. Otherwise the barcode step runs.
     */
    private void getDeviceInfo(String deviceCode) {
        Map<String, String> map = PhoneUtils.getHeader(getApplicationContext(), null,
                BaseApplication.getUser_2().getToken(),
                deviceCode);
        HttpClient4Server.getDeviceStatus(map, deviceCode,
                new CommonCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        LogUtil.i(TAG, "startDeviceScanRemoteById ："
                                + "getDeviceStatus success： " + s);
                        // A null parse result closes the dialog without any warning.
                        final DeviceInfo deviceInfo = JSON.parseObject(s, DeviceInfo.class);
                        if (deviceInfo != null) {
                            // Connection type 0 or a missing app password means the device code is
                            // not accepted, so the user is asked to scan again.
                            if (deviceInfo.getDeviceConnType() != 0 &&
                                    deviceInfo.getAppConnPassword() != null){
                                if (deviceInfo.getUseStatus() == 4
                                        || deviceInfo.getUseStatus() == 410
                                        || deviceInfo.getUseStatus() == 420) {
                                    onOpenWarning("设备故障:" + deviceInfo.getUseStatus(), false);
                                    String can_not_use = String.format(getResources().getString(R.string.test_home_tip_can_not_use), deviceInfo.getDeviceNo());
                                    textTip.setText(can_not_use);
                                    progressDialog.dismiss();
                                    return;
                                }
                                if (!deviceInfo.isAvailable()) {
                                    progressDialog.dismiss();
                                    gotoDeviceActiveActivity(deviceInfo.getDeviceNo(), deviceInfo.isSecondHand());
                                    return;
                                }
                                // Days remaining is the maximum minus the days used. For example,
                                // 30 and 30 give 0, so a charged reagent sends the user to buy
                                // days, while a free reagent continues.
                                boolean isDaysBuy = BaseApplication.getUserInfo().getTestMaxDay()
                                        - BaseApplication.getUserInfo().getTestUsedDay() <= 0;
                                if (isDaysBuy && reagentResponse.getPaperInfo().isCharge()) {
                                    progressDialog.dismiss();
                                    gotoDaysBuyActivity();// 充值界面
                                    return;
                                }
                                getBarcodeRemote();
                            }else{
                                onOpenWarning("设备码识别码不正确,请重新扫描设备", false);
                                String text = getResources().getString(R.string.test_home_tip_device_not_founded);
                                textTip.setText(text);
                                progressDialog.dismiss();
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        LogUtil.i(TAG, "startDeviceScanRemoteById ："
                                + "getDeviceStatus onError： " + throwable.toString());
                        // A 401 anywhere in the error text is treated as an expired login.
                        if (throwable.toString().contains("401")) {
                            progressDialog.dismiss();
                            goToLoginActivity();
                        } else {
                            onOpenWarning("手机网络不佳，请重试！", false);
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException e) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    /**
     * 获取设备激活状态
     */
    private void getDeviceStateByServer() {
        // The dialog shown here stays up through the later steps, which change its title and
        // message.
        progressDialog.setTitle("查询中");
        progressDialog.setMessage("正在查询设备状态，请稍后");
        progressDialog.show();
        getDeviceInfo(currentDeviceCode);
    }


    /**
     * Blocks a second start while one is running. It is set in getBarcodeRemote and cleared by
     * dismissProgressDialog and by the task-status failure paths.
     */
    private boolean hasStartTest = false;

    /**
     * 获取试剂的条码
     */
    private void getBarcodeRemote() {
        // Returns without touching the dialog when an attempt is already running.
        if (hasStartTest) return;
        hasStartTest = true;
        progressDialog.setTitle(getString(R.string.dialog_title_process));
        progressDialog.setMessage(getString(R.string.startTest_test_dialog_message));
        // Only reagents that need no batch scan can start here. Their barcode comes with the
        // reagent response and is kept for the test model.
        if (!reagentResponse.getPaperInfo().getScanBatchBarcode()) {
            barcode2Server = reagentResponse.getBarcode();
            Message message = new Message();
            message.obj = reagentResponse.getBarcode();
            message.what = MSG_PAPER_VERIFY_HTTP;
            handler.sendMessage(message);
        } else {
            dismissProgressDialog();
            Toast.makeText(this, "请重新扫描试剂", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 通过HTTP验证试剂
     *
     * @param barCode
     */
    private void paperVerifyByHttp(String barCode) {
        // The current time and the plan time are converted with TimeUtil and URL-encoded in GBK;
        // without a plan, the test time equals now. If encoding throws, values not yet set stay
        // null.
        Map<String, String> map = PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode);
        String nowTime = null;
        String testTime = null;
        try {
            nowTime = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDateTime((new Date()).getTime())), "GBK");
            if (testPlanResult != null) {
                testTime = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDataTime(testPlanResult.getPlanTime())), "GBK");
            } else {
                testTime = nowTime;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The token request carries the device, barcode, test type name, both times and the
        // dilution flag.
        HttpClient4Server.getTestToken(map, currentDeviceCode, barCode,
                testType.getTestTypeEnName(), nowTime, testTime,isNeedDiluted(),
                new CommonCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        LogUtil.i(TAG, "paperVerifyByHttp ："
                                + "getTestToken ：onSuccess:" + s);
                        try {
                            // A parse error ends the attempt with a warning. A parsed token is
                            // handed to the handler as MSG_PAPER_VERIFY_HTTP_SUCCESS, where the
                            // delivery route is chosen.
                            TaskTokenResponse taskTokenResponse = JSON.parseObject(s, TaskTokenResponse.class);
                            Message message = new Message();
                            message.obj = taskTokenResponse;
                            message.what = MSG_PAPER_VERIFY_HTTP_SUCCESS;
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            dismissProgressDialog();
                            onOpenWarning("验证试剂失败，试剂信息出错", false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        LogUtil.i(TAG, "paperVerifyByHttp ："
                                + "getTestToken ：onError:" + throwable.toString());
                        dismissProgressDialog();
                        // The dialog is already closed, so both branches only choose between the
                        // login screen and a warning.
                        if (throwable.toString().contains("401")) {
                            goToLoginActivity();
                        } else {
                            onOpenWarning("验证试剂失败，服务器通信异常", false);
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException e) {
                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }


    /***
     * 发送任务
     *
     * @param taskTokenResponse taskTokenResponse
     */
    private void addTask2DeviceRemote(final TaskTokenResponse taskTokenResponse) {
        TaskIssueRequest taskIssueRequest = new TaskIssueRequest();
        // The request bundles the action constant, the device number and the token as its option.
        taskIssueRequest.setAction(DeviceUrl.TEST_ACCELERATE);
        taskIssueRequest.setDeviceNo(currentDeviceCode);
        taskIssueRequest.setOption(taskTokenResponse);
        HttpClient4Server.issueTask(
                PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode),
                taskIssueRequest,
                new CommonCallback<String>() {

                    @Override
                    public void onSuccess(String s) {
                        LogUtil.i(TAG, "issueTask：" + s);
                        try {
                            TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(s, TaskIssueBaseResponse.class);
                            // Only code 200 with a task starts polling. The token and task id are
                            // saved for MSG_WAITING, the wait clock is reset to -1, and the first
                            // poll follows in 5 s. Anything else ends the attempt and shows the
                            // server message or a fixed text.
                            if (taskIssueBaseResponse.getCode() == 200) {
                                if (taskIssueBaseResponse.getTask() != null) {
                                    lastTaskTokenResponse = taskTokenResponse;
                                    lastTaskId = taskIssueBaseResponse.getTask().getTaskId();
                                    startWaitingTime = -1;
                                    handler.sendEmptyMessageDelayed(MSG_WAITING, 1000 * 5);
                                } else {
                                    dismissProgressDialog();
                                    onOpenWarning("服务器未返回任务信息", false);
                                }
                            } else {
                                dismissProgressDialog();
                                onOpenWarning(taskIssueBaseResponse.getMessage(), false);
                            }
                        } catch (Exception e) {
                            dismissProgressDialog();
                            onOpenWarning("服务器返回信息出错", false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        LogUtil.i(TAG, "deviceVerifyByHttp ："
                                + "getDeviceStatus onError： " + throwable.toString());
                        dismissProgressDialog();
                        if (throwable.toString().contains("401")) {
                            goToLoginActivity();
                        } else {
                            onOpenWarning("手机与服务器通信异常", false);
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException e) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }


    /**
     * Epoch milliseconds of the first task-status poll, or -1 before it. MSG_WAITING compares it
     * with the current time to stop after 60 s.
     */
    private long startWaitingTime = -1;

    /***
     * 发送任务后的定时查询
     *
     * @param taskTokenResponse taskTokenResponse
     * @param taskId            taskId
     */
    private void getAddTaskState(final TaskTokenResponse taskTokenResponse, final int taskId) {
        HttpClient4Server.getIssueTaskStatus(
                PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode),
                taskId,
                currentDeviceCode,
                new CommonCallback<String>() {

                    @Override
                    public void onSuccess(String s) {
                        LogUtil.i(TAG, "getIssueTaskStatus：" + s);
                        // An empty body ends the attempt as if no task information came back.
                        if (s != null && !s.isEmpty()) {
                            try {
                                TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(s, TaskIssueBaseResponse.class);
                                if (taskIssueBaseResponse.getCode() == 200) {
                                    TaskIssueResponse taskIssueResponse = taskIssueBaseResponse.getTask();
                                    if (taskIssueResponse != null) {
                                        // Status 16 goes on to the waiting screen, status 1 polls
                                        // again in 5 s, and any other status ends the attempt with
                                        // the server message. A response without a task also polls
                                        // again.
                                        int testStatus = taskIssueResponse.getTestStatus();
                                        if (testStatus == 16) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            onCloseWarning();
                                            goToTestingActivity(taskTokenResponse, taskId);
                                        } else if (testStatus == 1) {
                                            handler.sendEmptyMessageDelayed(MSG_WAITING, 1000 * 5);
                                        } else {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            // hasStartTest is cleared here by hand because the
                                            // dialog is dismissed directly, not through
                                            // dismissProgressDialog.
                                            hasStartTest = false;
                                            onOpenWarning(taskIssueBaseResponse.getMessage(), false);
                                        }
                                    } else {
                                        handler.sendEmptyMessageDelayed(MSG_WAITING, 1000 * 5);
                                    }
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    hasStartTest = false;
                                    onOpenWarning(taskIssueBaseResponse.getMessage(), false);
                                }
                            } catch (Exception e) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                onOpenWarning("未获取到任务信息", false);
                                hasStartTest = false;
                            }
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            onOpenWarning("未获取到任务信息", false);
                            hasStartTest = false;
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        // Any transport error ends polling. Only a 401 in the error text leads to
                        // the login screen.
                        hasStartTest = false;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (throwable.toString().contains("401")) {
                            goToLoginActivity();
                        } else {
                            onOpenWarning("手机与服务器通信异常", false);
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException e) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /*****************************************************************************************************/
    /*******************************android M 6.0 需要用户同意******************************************/
    /*****************************************************************************************************/

    /**
     * 请求权限
     */
    private void showDialogTipUserRequestPermission() {

        ToolUtil.buildAlertDialog(this,
                "提示",
                "蓝牙需要定位权限才能够正常工作，请允许",
                "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requests coarse location with code 17, which onRequestPermissionsResult
                        // matches.
                        ActivityCompat.requestPermissions(TestDoorActivityBackup.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                17);
                    }
                }).show();
    }

    /**
     * 检查权限
     */
    private void checkBlePermission() {
        // Without coarse location, a dialog asks for it. With it, the flow moves on to the
        // Bluetooth check.
        int result7 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result7 != PackageManager.PERMISSION_GRANTED) {
            LogUtil.i(TAG, "checkBlePermission：" + "塑孕APP没有定位权限");
            if (result7 != PackageManager.PERMISSION_GRANTED) {//没有权限
                showDialogTipUserRequestPermission();
            }
        } else {
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
        }
    }

    /*****************************************************************************************************/
    /******************************有关BLE设备的操作******************************************************/
    /*****************************************************************************************************/

    /**
     * 请求蓝牙
     */
    private void checkBluetooth() {
        // Asks the Bluetooth client to switch Bluetooth on and checks again every 5 s until it is
        // on. When it is already on, nothing more is posted and the status poll carries on.
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            LogUtil.i(TAG, "checkBluetooth：" + "手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
            handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 1000 * 5);
        }
    }

    /**
     * Latest notification text for the command step. It is written by the notify callback and read
     * by BleTaskCmdCheckThread, hence volatile, and it is cleared before each command so an old
     * reply cannot count.
     */
    private volatile String bleTaskCmdResult = null;

    /**
     * 发送任务cmd命令
     *
     * @param taskTokenResponse taskTokenResponse
     */
    private void sendTaskCommand(final TaskTokenResponse taskTokenResponse) {
        bleTaskCmdResult = null;
        String taskJson = JSON.toJSONString(taskTokenResponse);
        // The 8-byte header is the ASCII tag ADDT followed by four bytes from Culab.intToBytes
        // that hold the JSON body length. The length and the later body both use getBytes with the
        // default charset, so they match: a 45-byte body announces 45.
        byte[] cmd = new byte[8];
        System.arraycopy("ADDT".getBytes(), 0, cmd, 0, 4);
        System.arraycopy(Culab.intToBytes(taskJson.getBytes().length), 0, cmd, 4, 4);
        // If the link is no longer usable, the client is released and the server route is taken
        // when the TCP client is online.
        if (!BleManager.isUseful()) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (tcpClientImpl.isOnline()){
                addTask2DeviceRemote(taskTokenResponse);
            }else{
                dismissProgressDialog();
            }
            return;
        }
        //取消通知
        bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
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
                        // The reply is decoded with the default charset, and only substring checks
                        // are made on it.
                        bleTaskCmdResult = new String(value);
                        Log.e(TAG, "onNotify: " + bleTaskCmdResult);
                    }
                });
        bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress(),
                BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), cmd, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });

        // Writes are asynchronous and their response codes are ignored; the polling thread alone
        // decides the outcome.
        BleTaskCmdCheckThread bleTaskCmdCheckThread = new BleTaskCmdCheckThread();
        bleTaskCmdCheckThread.start();
    }

    /**
     * Polls the reply every 50 ms for up to 5 s. ADDTOK moves on to sending the content, NOCOMMAND
     * switches to the unsupported path, and a timeout is reported as a command failure. Results go
     * through the handler because this runs off the main thread.
     */
    private class BleTaskCmdCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            long currentTime = (new Date()).getTime();
            while ((new Date()).getTime() - currentTime < 1000 * 5) {
                Log.e(TAG, "BleTaskCmdCheckThread run: " + bleTaskCmdResult);
                if (bleTaskCmdResult != null
                        && bleTaskCmdResult.contains("ADDTOK")) {
                    handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_SUCCESS);
                    return;
                }
                if (bleTaskCmdResult != null && bleTaskCmdResult.contains("NOCOMMAND")) {
                    handler.sendEmptyMessage(MSG_BLE_ACTION_NOT_SUPPORT);
                    return;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_FAILURE);
        }
    }


    /**
     * Content-step version of bleTaskCmdResult: written by the notify callback, read by
     * BleTaskContentCheckThread, and cleared before each send.
     */
    private volatile String bleTaskContentResult = null;

    /**
     * 发送任务Content 任务命令
     *
     * @param taskTokenResponse taskTokenResponse
     */
    private void sendTaskContent(final TaskTokenResponse taskTokenResponse) {
        bleTaskContentResult = null;
        String taskJson = JSON.toJSONString(taskTokenResponse);
        byte[] res = taskJson.getBytes();
        if (!BleManager.isUseful()) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (tcpClientImpl.isOnline()){
                addTask2DeviceRemote(taskTokenResponse);
            }else{
                dismissProgressDialog();
            }
            return;
        }

        bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });

        // 按每包20字节分段写入
        for (int i = 0; i < res.length; i += 20) {
            int length = 20;
            if (res.length - i < 20) {
                length = res.length - i;
            }
            byte[] tempByte = new byte[length];
            System.arraycopy(res, i, tempByte, 0, length);
            bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(),
                    tempByte, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                        }
                    });

        }

        // Notifications are enabled after the writes are queued. The reply is stored for the check
        // thread, which starts right after.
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

        BleTaskContentCheckThread bleTaskContentCheckThread = new BleTaskContentCheckThread();
        bleTaskContentCheckThread.start();
    }

    /**
     * Waits up to 10 s, polling every 50 ms, for a reply that contains TASK200. Anything else,
     * including no reply, ends as a content failure, which falls back to the server route when the
     * TCP client is online.
     */
    private class BleTaskContentCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            long currentTime = (new Date()).getTime();
            while ((new Date()).getTime() - currentTime < 10000) {
                Log.e(TAG, "BleTaskContentCheckThread run: " + bleTaskContentResult);
                if (bleTaskContentResult != null
                        && bleTaskContentResult.contains("TASK200")) {
                    handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_SUCCESS);
                    return;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_FAILURE);
        }
    }
}
