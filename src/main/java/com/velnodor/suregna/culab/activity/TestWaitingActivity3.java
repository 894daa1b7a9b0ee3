/*
 * Shows the countdown while a reagent reacts on the analyser, then polls the server until the test
 * is done and hands the result to the finish screen. CountDownRunnable, posted on mHandler,
 * recomputes progress every 2 s from startTime and durationTime. At 100% it sends MSG_GET_RESULT,
 * which calls getResultFromServer; when isBle() is true it also pulls the device image over
 * Bluetooth in CRC-checked blocks and uploads it. "Analyse now" either writes the task to the
 * device over Bluetooth or issues an accelerate task through the server; success sets durationTime
 * to 1 so the next tick reaches 100%. The flags STATE_SYSTEM, isGETTING, isExit and
 * isGetImageByBle coordinate the Handler, the network listener, HTTP callbacks and the polling
 * threads. A "done" status goes through doSaveResult, which stops the test, schedules a retest or
 * stores the result before syncing and opening TestFinishResultActivity.
 */
package com.velnodor.suregna.culab.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.controler.testing.RoundProgressBar;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.http.DeviceUrl;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.TaskIssueBaseResponse;
import com.velnodor.suregna.culab.mode.TaskIssueRequest;
import com.velnodor.suregna.culab.mode.TaskIssueResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.culab.mode.TestStatusResult;
import com.velnodor.suregna.culab.mode.TestStep;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.ImageManager;
import com.velnodor.suregna.culab.util.NetStateReceiver;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TaskRecordManager;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.service.AlarmReceiver;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.bramefen.generalutil.TimeUtil;

import org.xutils.common.Callback;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

public class TestWaitingActivity3 extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private final int uploadImageTimeout = 60;// 图片上传超时时间
    /**
     * 10,000 ms pause before the next result query after the phone is found offline, and before
     * MSG_BLE_IMAGE_FILE is re-sent after an image upload error.
     */
    private final int reGetResultIntervalTime = 10 * 1000; // 结果重新获取时间间隔
    // 实际的定时器时间
    private int durationTime = 60 * 10;
    /**
     * Replaces countdownRelativeLayout once the Bluetooth image fetch starts. Its progress is
     * gotSize * 100 / fileLength, so 5000 of 10000 bytes shows 50.
     */
    private ProgressBar bleProgressBar;
    // 倒计时起始时间
    private long startTime = 0l;
    //是否退出测试：取消了正在进行的测试
    private boolean isExit = false;

    //是否可删除
    private boolean canRemove = true;
    //流程走完
    private boolean isFinished = false;
    /**
     * Task loaded from TaskRecordManager. Its token identifies the test in status queries and
     * image uploads. Its steps are set to time 1 before an accelerate request, and it is the JSON
     * payload sent to the device over Bluetooth.
     */
    private TaskTokenResponse taskRecord;
    /**
     * Stored test plan that supplies the countdown start time and the test type. stopTest and
     * processReTest receive it wrapped in a one-item list or directly.
     */
    private TestPlanResult testPlanResult;
    private RoundProgressBar progressBar;
    private RelativeLayout countdownRelativeLayout;
    private RelativeLayout warningLayout;
    private TextView warningMessage;
    private TextView warningHuanXin;
    private TextView text2Result;
    private TextView textTitleHint;
    private TextView countdownStep;
    private TextView countdownPercent;
    private TextView countdownPercentSign;
    private TextView countdownText;
    private TextView textTitleType;
    private ProgressDialog bleProgressDialog;
    private RelativeLayout topBackground;
    private TestingService testingService;
    private SynchronizeService syncService;
    /**
     * A new receiver is created and registered on every onResume; onDestroy unregisters the last
     * one.
     */
    private NetStateReceiver netStateReceiver;
    /**
     * Process-wide instances from getInstance. tcpClientImpl reports whether the analyser is
     * online for remote acceleration and hint text. bleClientImpl holds the Bluetooth lock taken
     * by acquire and freed by release.
     */
    private TcpClientImpl tcpClientImpl;
    private BleClientImpl bleClientImpl;
    /**
     * Device number from DeviceRecordManager. It goes into every request header and into
     * accelerate requests.
     */
    private String currentDeviceCode;
    private int taskId;
    private ReagentResponse reagentResponse;
    private BaseTestType testType;
    private boolean diluted;

    /**
     * STATE_SYSTEM starts at STATE_BASE, which is none of the named states. The countdown sets
     * WAITING while under 100%, MSG_GET_RESULT sets GETTING, and a "done" status sets FINISH.
     * Immediate analysis is accepted only in WAITING, and closing without confirmation only in
     * FINISH.
     */
    private final int STATE_BASE = 1000;
    private final int STATE_WAITING = STATE_BASE + 1; // 状态：等待中
    private final int STATE_GETTING = STATE_BASE + 2; // 状态：获取中
    private final int STATE_FINISH = STATE_BASE + 3; // 状态：获取完成
    private final int STATE_TIMEOUT = STATE_BASE + 4; // 状态：测试超时
    private final int STATE_NETWORK_ERROR = STATE_BASE + 10; // 状态：手机连接的网络异常
    private final int STATE_NETWORK_OK = STATE_BASE + 11; // 状态：手机连接的网络成功
    /**
     * Read and written from the Handler, HTTP callbacks and the network listener; the FINISH value
     * also stops the Bluetooth image loop.
     */
    private int STATE_SYSTEM = STATE_BASE; // 状态
    /**
     * Recorded on each network change and each query attempt. None of the branches here read it.
     */
    private int STATE_NETWORK = STATE_NETWORK_OK;
    /**
     * Handler message ids. The Bluetooth ids below count up from this one (12346 to 12352), so all
     * of them differ.
     */
    private final int MSG_GET_RESULT = 12345;
    // 是否正在获取图片或状态
    private boolean isGETTING = false;
    //////// 图片获取机制 //////////
    // 是否通过blue的方式获取
    private boolean isGetImageByBle = false;
    private final int MSG_BLE_START_GET_IMAGE = MSG_GET_RESULT + 1;
    private final int MSG_BLE_IMAGE_FILE = MSG_BLE_START_GET_IMAGE + 1;
    private final int MSG_BLE_ACTION_TASK_CMD = MSG_BLE_IMAGE_FILE + 1;
    private final int MSG_BLE_ACTION_TASK_CMD_SUCCESS = MSG_BLE_ACTION_TASK_CMD + 1;
    private final int MSG_BLE_ACTION_TASK_CMD_FAILURE = MSG_BLE_ACTION_TASK_CMD_SUCCESS + 1;
    private final int MSG_BLE_ACTION_TASK_CONTENT = MSG_BLE_ACTION_TASK_CMD_FAILURE + 1;
    private final int MSG_BLE_ACTION_TASK_CONTENT_SUCCESS = MSG_BLE_ACTION_TASK_CONTENT + 1;
    private final int MSG_BLE_ACTION_TASK_CONTENT_FAILURE = MSG_BLE_ACTION_TASK_CONTENT_SUCCESS + 1;
    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity, the main
     * thread. The polling threads report through it, so view updates and the next Bluetooth step
     * run there.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e(TAG, "handleMessage: " + msg.what);
            // Once the user leaves or stops the test, every queued message is dropped, including
            // those posted later by the polling threads.
            if (isExit) return;
            switch (msg.what) {
                case MSG_BLE_START_GET_IMAGE:
                    // Stops a second fetch from starting while one is already running.
                    if (!isGetImageByBle) {
                        isGetImageByBle = true;
                        startGetImage();
                    }
                    break;

                case MSG_GET_RESULT:

                    if (!isGETTING) {
                        // Recording GETTING lets the network listener start a new query when the
                        // connection returns.
                        STATE_SYSTEM = STATE_GETTING;
                        canRemove = false;
                        isGETTING = true;
                        getResultFromServer();
                    }
                    break;

                // The device acknowledged the "ADDT" header, so the JSON body is sent next.
                case MSG_BLE_ACTION_TASK_CMD_SUCCESS:
                    sendTaskContent(taskRecord);
                    break;

                // The device accepted the accelerated task. With durationTime 1 and startTime
                // reset to now, the next countdown tick 2 s later computes 2000 / (1 * 10) = 200,
                // which is clamped to 100 and starts the result query.
                case MSG_BLE_ACTION_TASK_CONTENT_SUCCESS:
                    release();
                    bleProgressDialog.dismiss();
                    onCloseWarning();
                    durationTime = 1;
                    startTime = new Date().getTime();
                    break;

                case MSG_BLE_ACTION_TASK_CONTENT_FAILURE:
                case MSG_BLE_ACTION_TASK_CMD_FAILURE:
                    // Both failures free the Bluetooth lock taken in doTestNowBle and close the
                    // non-cancelable dialog.
                    release();
                    bleProgressDialog.dismiss();
                    showToast("加速失败，请重试");
                    break;
                case MSG_BLE_IMAGE_FILE:
                    // Received bytes are re-read from ImageManager, which only counts blocks whose
                    // CRC matched. A failed block therefore gets requested again at the same
                    // offset.
                    gotSize = ImageManager.getInstance().getSaveLength();
                    Log.e("IMAGE", "handleMessage: " + gotSize + "|" + fileLength);
                    // Example: fileLength 10000 and gotSize 8192 give a requested block of 10000 -
                    // 8192 = 1808 bytes instead of 4096, and 81% progress.
                    if (gotSize < fileLength) {
                        int blockLength = blockSize;
                        if (gotSize + blockLength > fileLength) {
                            blockLength = fileLength - gotSize;
                        }
                        bleProgressBar.setProgress(gotSize * 100 / fileLength);
                        getImageData(blockLength);
                    } else {
                        String path = ImageManager.getInstance().getSaveImagePath();
                        if (path != null) {
                            File file = new File(path);
                            uploadTaskImage2Server(file, 200);
                        }
                    }
                    break;
            }

        }

        ;
    };
    // 超时后的处理
    private final int testTimeout = 0;
    /**
     * Makes sure the swap from countdown to image progress, and the first image request, happen
     * only once.
     */
    private boolean isFirst = true;
    /**
     * One countdown tick. While under 100% it reposts itself every 2 s. At 100% it stops
     * reposting; getResultFromServer reposts it after 10 s when the test is still ongoing or the
     * query failed.
     */
    private Runnable CountDownRunnable = new Runnable() {// 倒计时
        @Override
        public void run() {
            long endTime = new Date().getTime();
            // Elapsed time counts from the plan's start time, so reopening the activity continues
            // the same countdown.
            long waited = (endTime - startTime) / 1000;//已经等待的
            long m = durationTime - waited;
            // Clamped so that waiting past the reaction time shows 0:00 and not a negative time.
            if (m < 0) {
                m = 0;
            }
            int min = (int) (m / 60);
            int sec = (int) (m % 60);

            // durationTime * 10 is the milliseconds per percent (durationTime * 1000 / 100), so
            // durationTime must be above zero. Example: 600 s and 300,000 ms elapsed give 300000 /
            // 6000 = 50%, and 300 s left shows as 5 min 0 s.
            int setProgress = (int) ((endTime - startTime) / (durationTime * 10));// 计算进度
            if (setProgress >= 100) {
                setProgress = 100;
            }
            setPercent(setProgress, min, sec);
            //整体进度青不足100%，则继续迭代倒计时直到100%
            synchronized (this) {
                if (setProgress < 100) {
                    STATE_SYSTEM = STATE_WAITING;
                    if (!isExit) {
                        mHandler.postDelayed(this, 2 * 1000);
                    }
                }
                //整体进度达到100%且未在获取中，则向服务器查询结果
                else if (setProgress >= 100 && !isGETTING) {
                    mHandler.sendEmptyMessage(MSG_GET_RESULT);
                    Log.e(TAG, "run: " + waited + "--" + durationTime);
                    // Bluetooth tests clear the hint when the device is reachable over TCP.
                    // Otherwise they ask the user to stay within range.
                    if (isBle() && tcpClientImpl.isOnline()) {
                        textTitleHint.setText("");
                    } else if (isBle() && !tcpClientImpl.isOnline()) {
                        textTitleHint.setText("请保持手机与分析仪的距离在1米以内\n测试完成前请保留" + reagentResponse.getPaperInfo().getSampleTypeTitle());
                    }
                    // Bluetooth tests also pull the image directly from the device, in parallel
                    // with the server query.
                    if (isFirst && isBle()) {
                        countdownRelativeLayout.setVisibility(View.GONE);
                        bleProgressBar.setVisibility(View.VISIBLE);
                        isFirst = false;
                        mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
                    }
                }
            }
        }
    };

    /**
     * Loads the stored task state. It must run before initView, which reads testType,
     * reagentResponse and diluted.
     */
    private void initParam() {
        taskRecord = TaskRecordManager.getTaskRecord(getApplicationContext());
        testPlanResult = TaskRecordManager.getTaskPlan(getApplicationContext());
        taskId = TaskRecordManager.getTaskId(getApplicationContext());
        reagentResponse = TaskRecordManager.getTaskReagent(getApplicationContext());
        diluted = TaskRecordManager.isDiluted(getApplicationContext());

        // The test type comes from the plan's stage and sets the title and background colour.
        testType = testPlanResult.getTestPlanStage().getBaseTestType();

        currentDeviceCode = DeviceRecordManager.getLastDeviceNo(getApplicationContext());
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: parameters, then views, then services, and only then the timing fields
        // before the first tick is posted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_prepare_doing);
        initParam();
        initView();

        syncService = new SynchronizeService(getApplicationContext());
        testingService = new TestingService(getApplicationContext());

        // The reagent's reaction time in seconds sets the countdown length.
        durationTime = reagentResponse.getReactiveTime();
        startTime = testPlanResult.getStartTestTime();
        // The first tick runs right away, so the progress shows at once.
        mHandler.post(CountDownRunnable);
        // Whole minutes by integer division: 600 s shows 10 minutes and 90 s shows 1 minute. 60 s
        // or less is shown in seconds.
        if (durationTime > 60) {
            countdownText.setText("本试剂需要反应" + (durationTime / 60) + "分钟检测结果才有效");
        } else {
            countdownText.setText("本试剂需要反应" + durationTime + "秒钟检测结果才有效");
        }
    }

    @Override
    public void onBackPressed() {
        // Set before finishing so that pending Handler messages and reposts from HTTP callbacks do
        // nothing.
        isExit = true;
        super.onBackPressed();
    }

    /**
     * 销毁测试UI时，停止倒计时
     */
    @Override
    protected void onDestroy() {
        isExit = true;
        // Removes the countdown, retry messages and status re-polls. Messages sent later by the
        // polling threads are dropped by the isExit check.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(netStateReceiver);
        // The Bluetooth lock is freed only if this process still holds it, for example when
        // leaving mid-transfer.
        if (bleClientImpl.isAcquired()) {
            release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // 注册广播
        if (netStateReceiver != null) {
            // The receiver from the previous resume is unregistered first, so only one is ever
            // registered.
            unregisterReceiver(netStateReceiver);
        }
        netStateReceiver = new NetStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(netStateReceiver, filter);

        netStateReceiver.setListener(new NetStateReceiver.NetWorkChangedListener() {

            @Override
            public void onNetWorkConnected(int connectedType) {

                onCloseWarning();
                STATE_NETWORK = STATE_NETWORK_OK;
                // Starts a new query only if the last attempt stopped in GETTING because of the
                // network and none is running now.
                if (!isGETTING && STATE_GETTING == STATE_SYSTEM) {
                    mHandler.sendEmptyMessage(MSG_GET_RESULT);
                }
            }

            @Override
            public void onNetworkNone() {
                // The warning banner has no tap action. Polling keeps retrying through
                // getResultFromServer's offline branch.
                onOpenWarning(getString(R.string.test_home_tip_network_error), false);
                STATE_NETWORK = STATE_NETWORK_ERROR;
            }
        });
        super.onResume();
    }

    private void initView() {
        bleProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
        countdownRelativeLayout = (RelativeLayout) findViewById(R.id.countdown);
        progressBar = (RoundProgressBar) findViewById(R.id.countdown_progressBar);
        topBackground = (RelativeLayout) findViewById(R.id.top);
        countdownPercent = (TextView) findViewById(R.id.countdown_percent);
        countdownPercentSign = (TextView) findViewById(R.id.countdown_percent_sign);
        countdownStep = (TextView) findViewById(R.id.countdown_testing_text);
        countdownText = (TextView) findViewById(R.id.text_count_down);

        textTitleType = (TextView) findViewById(R.id.title_text);
        textTitleHint = (TextView) findViewById(R.id.text_countdown_hint);
        text2Result = (TextView) findViewById(R.id.text_2_Result);

        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) findViewById(R.id.warningMessage);
        warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);

        // The immediate-analysis link is hidden only when an app configuration exists and
        // disallows it. With no configuration the link stays visible.
        if (BaseApplication.getAppConfigResponse() != null && !BaseApplication.getAppConfigResponse().isAllowImmediateTest()) {
            text2Result.setVisibility(View.GONE);
        }
        // 进度条颜色
        progressBar.setCricleProgressColor(getResources().getColor(R.color.white));
        textTitleType.setText(testType.getTestTypeName());
        // The background colour is chosen by the English type name. Other names keep the layout's
        // own colour. A diluted embryo test also shows the extra alert view.
        if (testType.getTestTypeEnName().equals("layegg")) {
            topBackground.setBackgroundColor(getResources().getColor(R.color.layegg));
        } else if (testType.getTestTypeEnName().equals("pregnant")) {
            topBackground.setBackgroundColor(getResources().getColor(R.color.pregnant));
        } else if (testType.getTestTypeEnName().equals("embryo")) {
            topBackground.setBackgroundColor(getResources().getColor(R.color.embryo));
            if (diluted) {
                findViewById(R.id.textView_need_alert).setVisibility(View.VISIBLE);
            }
        } else if (testType.getTestTypeEnName().equals("milk")) {
            topBackground.setBackgroundColor(getResources().getColor(R.color.egg_quality));
        }
        // The minute count uses the same integer division as onCreate.
        String html = "如果试剂在滴入或浸入" + reagentResponse.getPaperInfo().getSampleTypeTitle()
                + "后大约过" + (reagentResponse.getReactiveTime() / 60) + "分钟了，" + "可点击立即分析结果>>";
        text2Result.setText(html);
        text2Result.setOnClickListener(this);

        textTitleHint.setText("测试完成前请保留" + reagentResponse.getPaperInfo().getSampleTypeTitle());

        // 关闭
        findViewById(R.id.countdown_close).setOnClickListener(this);
        // Non-cancelable, so it stays up through the Bluetooth accelerate exchange. Handler
        // messages and sendTaskCommand's checks dismiss it.
        bleProgressDialog = new ProgressDialog(this);
        bleProgressDialog.setCancelable(false);
    }

    /**
     * With huanxin true, the banner gets an extra label and a tap opens gotoHuanXinActivity. With
     * false, any earlier tap handler is removed. Every call in this class passes false.
     */
    public void onOpenWarning(String m, boolean huanxin) {
        if (huanxin) {
            warningHuanXin.setVisibility(View.VISIBLE);
            warningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoHuanXinActivity();
                }
            });
        } else {
            warningHuanXin.setVisibility(View.GONE);
            warningLayout.setOnClickListener(null);
        }
        warningMessage.setText(m);
        warningLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears the tap handler, so a hidden banner keeps no action.
     */
    public void onCloseWarning() {
        warningMessage.setText("");
        warningLayout.setVisibility(View.GONE);
        warningLayout.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 关闭停止测试
            case R.id.countdown_close:
                if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
                    Properties props = new Properties();
                    props.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");
                }
                // Once the result is stored the screen just closes. Before that, closing means
                // stopping the test, so the user must confirm first.
                if (STATE_FINISH == STATE_SYSTEM) {
                    finish();
                } else {
                    ToolUtil.buildAlertDialog(this,
                            getString(R.string.countDownTest_button_stop),
                            getString(R.string.countDownTest_button_stop_waining),
                            getString(R.string.countDownTest_button_stop_quit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    stopTest();
                                }
                            },
                            getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            // 立即分析
            case R.id.text_2_Result:
                if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
                    Properties props = new Properties();
                    props.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");
                }
                // 如果选“不再询问”，则直接进入测试
                if (BaseApplication.isSelectNotAsk() && STATE_WAITING == STATE_SYSTEM) {
                    doTestNow();
                } else if (!BaseApplication.isSelectNotAsk() && STATE_WAITING == STATE_SYSTEM) {
                    showAskDialog();
                }
                break;
        }
    }

    /**
     * The dialog's checkbox stores "don't ask again" in BaseApplication as it is toggled. Its
     * confirm button calls doTestNow.
     */
    private void showAskDialog() {
        String content = "点击会立即分析测试结果！试剂和" + reagentResponse.getPaperInfo().getSampleTypeTitle() + "反应约" +
                reagentResponse.getReactiveTime() / 60 + "分钟结果有效，请注意控制反应时间！确定要立即分析吗？";
        ToolUtil.buildAlertDialog(this,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        BaseApplication.setSelectNotAsk(isChecked);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doTestNow();
                    }
                }
                , content).show();
    }

    /**
     * Uploads the assembled image for this task, with the user token and device code in the
     * header. A successful upload is only logged; the result still comes from the status polling.
     */
    private void uploadTaskImage2Server(File file, int timeout) {
        LogUtil.i(TAG, "uploadTaskImage2Server:" + timeout);
        HttpClient4Server.uploadTaskImage(
                PhoneUtils.getHeader(
                        this
                        , null
                        , BaseApplication.getUser_2().getToken()
                        , currentDeviceCode)
                , taskRecord.getToken()
                , file
                , timeout, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        Log.e(TAG, "onSuccess: " + s);
                        LogUtil.i(TAG, "uploadTaskImage2Server:" + s);
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        // The stored image is uploaded again through MSG_BLE_IMAGE_FILE.
                        mHandler.sendEmptyMessageDelayed(MSG_BLE_IMAGE_FILE, reGetResultIntervalTime);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    /**
     * 远程获取测试状态
     */
    private void getResultFromServer() {
        if (!NetStateReceiver.getNetWorkState(getApplicationContext())) {
            STATE_NETWORK = STATE_NETWORK_ERROR;
            isGETTING = false;
            LogUtil.i(TAG, "getResultFromServer ：network is invalid");
            mHandler.sendEmptyMessageDelayed(MSG_GET_RESULT, reGetResultIntervalTime);
        } else {
            if (STATE_FINISH == STATE_SYSTEM) {
                LogUtil.i(TAG, "getResultFromServer ：test result was got，return");
                return;
            }
            STATE_NETWORK = STATE_NETWORK_OK;
            // 正在远程获取结果
            isGETTING = true;
            HttpClient4Server.getTestStatus(PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), currentDeviceCode)
                    , taskRecord.getToken()
                    , new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtil.i(TAG, "getResultFromServer ：getTestStatus：onSuccess:" + result);
                            try {
                                TestStatusResult testStatusResult = JSON.parseObject(result, TestStatusResult.class);
                                // "ongoing" reposts the countdown after 10 s. That tick sees 100%
                                // and sends MSG_GET_RESULT once onFinished has cleared isGETTING.
                                if (testStatusResult.getCode() == 200 && testStatusResult.getData().getStatus().equals("ongoing")) {
                                    if (!isExit) {
                                        mHandler.postDelayed(CountDownRunnable, 10 * 1000);
                                    }
                                } else if (testStatusResult.getData().getStatus().equals("done")) {
                                    // The FINISH check makes the result get processed only once.
                                    // Removing every Handler callback stops the countdown, image
                                    // retries and further queries before the result is saved.
                                    synchronized (this) {
                                        if (STATE_SYSTEM == STATE_FINISH) {
                                            return;
                                        }
                                        mHandler.removeCallbacksAndMessages(null);
                                        STATE_SYSTEM = STATE_FINISH;
                                        List<TestResultResponse> response = testStatusResult.getTestResult();
                                        doSaveResult(response);
                                    }
                                }
                            } catch (Exception e) {
                                // Parse errors, and null data or status, fall through to a retry
                                // 10 s later.
                                e.fillInStackTrace();
                                if (!isExit) {
                                    mHandler.postDelayed(CountDownRunnable, 10 * 1000);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            LogUtil.i(TAG, "getResultFromServer ：getTestStatus：onError:" + throwable.toString());
                            // An error whose text contains "401" sends the user to log in again.
                            // Any other error retries after 10 s.
                            if (throwable.toString().contains("401")) {
                                goToLoginActivity();
                            } else {
                                if (!isExit) {
                                    mHandler.postDelayed(CountDownRunnable, 10 * 1000);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {

                        }

                        @Override
                        public void onFinished() {
                            // Runs after success or error, so the next countdown tick can start a
                            // new query.
                            isGETTING = false;
                        }
                    });
        }
    }

    /**
     * Replaces this screen with the login screen. The test state stays stored.
     */
    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    // 设置进度条
    private void setPercent(int setProgress, int min, int sec) {
        // Updates the ring and the percent text. At 100% the step and hint switch to the analysis
        // and transfer message.
        LogUtil.i(TAG, "setPercent ：" + setProgress + "%");
        progressBar.setProgress(setProgress);
        countdownPercent.setText("" + setProgress);
        if (setProgress >= 100) {
            countdownStep.setText("结果分析阶段");
            countdownText.setText("数据采集完成，传输中，约需1-2分钟。请稍等");
        }
    }

    /**
     * Handles the first result, which decides the outcome. A result with neither test paper nor show info stops the test.
     * Codes 500, 501, 502 and 504, and 201, schedule a retest. 301 does so only for embryo tests.
     * Milk papers go to processTestResultMilk and everything else to processTestResultWoman.
     */
    private void doSaveResult(List<TestResultResponse> testRes) {
        // The list is wrapped in an upload-response object because the sync service's result
        // methods take that type.
        UploadPictureResponse currentPeriodTestPlanResponse = new UploadPictureResponse();
        currentPeriodTestPlanResponse.setTestResult(testRes);
        TestResultProcessBean bean = null;
        if (testRes != null && testRes.size() > 0) {
            // Only the first entry is examined; every branch ends at the break.
            for (TestResultResponse testResultResponse : testRes) {
                int code = testResultResponse.getCode();
                String testpaper = testResultResponse.getTestPaper();
                // Neither test paper nor show info: the test is stopped and its stored record
                // cleared. The activity stays open with a warning.
                if (testpaper == null && testResultResponse.getShowInfo() == null) {
                    List<TestPlanResult> list = new ArrayList<TestPlanResult>();
                    list.add(testPlanResult);
                    testingService.stopTest(list);
                    TaskRecordManager.clearTaskRecord(getApplicationContext());
                    onOpenWarning("设备拍照存在问题", false);
                } else if (500 == code || 501 == code || 502 == code || 504 == code) { // 测试不合格或者失败
                    LogUtil.i(TAG, "测试完成，重新测试！！");
                    syncService.processReTest(testPlanResult);
                    sendNotification(null, code);
                    finishTest(null, code);
                } else if (201 == code) {
                    LogUtil.i(TAG, "测试完成，重新测试！！并传递错误信息");
                    bean = new TestResultProcessBean();
                    bean.setComment(testResultResponse.getComment());
                    syncService.processReTest(testPlanResult);
                    sendNotification(bean, code);
                    finishTest(null, code);
                } else if (301 == code && "embryo".equals(testType.getTestTypeEnName())) {
                    syncService.processReTest(testPlanResult, true);
                    sendNotification(null, code);
                    finishTest(null, code);
                } else if ("sy_fat".equals(testpaper) || "sy_cal".equals(testpaper) || "sy_protein".equals(testpaper)) {
                    // 母乳分析
                    bean = syncService.processTestResultMilk(testPlanResult, currentPeriodTestPlanResponse);
                    // The reagent is attached so the finish screen can show it. A null bean is
                    // passed on unchanged.
                    if (bean != null) {
                        bean.setReagentResponse(reagentResponse);
                    }
                    LogUtil.i(TAG, "一次测试完成-母乳分析，成功！！");
                    // 设置闹铃
                    sendAlarm();
                    // The notification always uses status 300, while finishTest gets the server's
                    // own code.
                    sendNotificationMilk(bean, 300);
                    finishTest(bean, code);
                } else {
                    // The default path handles any other code, such as 200, and any paper name
                    // outside the three milk papers.
                    bean = syncService.processTestResultWoman(testPlanResult, currentPeriodTestPlanResponse);
                    LogUtil.i(TAG, "一次测试完成，成功！！");
                    if (bean != null) {
                        bean.setReagentResponse(reagentResponse);
                    }
                    // 设置闹铃
                    sendAlarm();
                    // 通知模块
                    sendNotification(bean, 300);
                    finishTest(bean, code);
                }
                break;
            }
        } else {
            // A null or empty result list is handled like a missing picture: the test is stopped
            // and the record cleared.
            List<TestPlanResult> list = new ArrayList<TestPlanResult>();
            list.add(testPlanResult);
            testingService.stopTest(list);
            TaskRecordManager.clearTaskRecord(getApplicationContext());
            onOpenWarning("未获取到测试结果,可能测试过程中设备出现关机情况", false);
        }
    }


    // 设置闹铃
    private void sendAlarm() {
        // 取得当前剩余的未测试数据
        CurrentPeriodTestDataService dataService = new CurrentPeriodTestDataService(this);
        // Schedules a reminder for the next plan still pending in this period. If there is none,
        // no alarm is set.
        TestPlanResult testPlanResult = dataService.getNextTestPlanResult();

        Timestamp t = null;
        if (testPlanResult != null) {
            t = testPlanResult.getPlanTime();
        }
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction(com.velnodor.suregna.framework.utils.NotificationUtil.NOTIFICATION_ACTION);
        // Same request code, action and receiver on every call, with FLAG_UPDATE_CURRENT, so the
        // same PendingIntent is reused and am.set replaces any earlier alarm from this method.
        PendingIntent pi = PendingIntent.getBroadcast(this,
                R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm goes off AppConfig.ALARM_TIME seconds before the plan time; for example, a
        // value of 300 moves it 300,000 ms earlier.
        if (t != null) {
            // 在计划时间前AppConfig.ALARM_TIME秒提醒
            long alarmTime = TimeUtil.getDataTimeToLong(t) - AppConfig.ALARM_TIME * 1000;
            LogUtil.i(TAG, "提醒时间:" + TimeUtil.getDateTime(alarmTime));
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        }
    }

    /**
     * Title: the first result's reagent title plus the done text when results exist. A null bean
     * or null result list gives the retest text, and an empty list gives an empty title. Tapping
     * the notification opens TestFinishResultActivity with the same kind of TestFinishVo that
     * finishTest builds.
     */
    private void sendNotification(TestResultProcessBean testResultProcessBean, int status) {
        String title = "";

        // 得到测试项
        List<TestDataResult> testDataResultList = null;
        CurrentPeriodTestDataService service = new CurrentPeriodTestDataService(this);
        if (testResultProcessBean != null
                && testResultProcessBean.getTestDataResultList() != null) {
            testDataResultList = testResultProcessBean.getTestDataResultList();
            // 成功
            if (testDataResultList != null && testDataResultList.size() > 0) {
                title = testDataResultList.get(0).getReagentBaseReagent().getReagentTitle() + " 测试完毕";
            }
        } else {
            title = "请立即重新测试";
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        Intent intent;
        try {
            // CLEAR_TOP makes tapping reuse an existing finish screen in the task instead of
            // stacking another one.
            intent = new Intent(this, Class.forName(TestFinishResultActivity.class.getName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            TestFinishVo testFinishVo = service.buildTestFinishVo(testType, testDataResultList, status);
            if (testResultProcessBean != null) {
                // Code 201 beans carry only the server comment, with no results. It reaches the
                // finish screen through the value object.
                testFinishVo.setComment(testResultProcessBean.getComment());
                testFinishVo.setReagentResponse(testResultProcessBean.getReagentResponse());
            }
            bundle.putSerializable("testFinishVo", testFinishVo);
            intent.putExtras(bundle);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    R.string.app_name, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = builder.setContentTitle(title)
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setWhen(TimeUtil.getCurrentTime()).getNotification();
            notification.icon = R.mipmap.ic_launcher;
            notification.tickerText = title;
            notification.defaults = Notification.DEFAULT_SOUND;// 设置默认的提示音
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // 将此通知放到通知栏
            nm.notify(R.string.app_name, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same notification as sendNotification, with the same title rules, target and id.
     * The milk result path calls it.
     */
    private void sendNotificationMilk(TestResultProcessBean testResultProcessBean, int status) {
        String title = "";

        // 得到测试项
        List<TestDataResult> testDataResultList = null;
        CurrentPeriodTestDataService service = new CurrentPeriodTestDataService(this);
        if (testResultProcessBean != null
                && testResultProcessBean.getTestDataResultList() != null) {
            testDataResultList = testResultProcessBean.getTestDataResultList();
            // 成功
            if (testDataResultList != null && testDataResultList.size() > 0) {
                title = testDataResultList.get(0).getReagentBaseReagent().getReagentTitle() + " 测试完毕";
            }
        } else {
            title = "请立即重新测试";
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        Intent intent;
        try {
            intent = new Intent(this, Class.forName(TestFinishResultActivity.class.getName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            TestFinishVo testFinishVo = service.buildTestFinishVo(testType, testDataResultList, status);
            if (testResultProcessBean != null) {
                testFinishVo.setComment(testResultProcessBean.getComment());
                testFinishVo.setReagentResponse(testResultProcessBean.getReagentResponse());
            }
            bundle.putSerializable("testFinishVo", testFinishVo);
            intent.putExtras(bundle);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    R.string.app_name, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = builder.setContentTitle(title)
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setWhen(TimeUtil.getCurrentTime()).getNotification();
            notification.icon = R.mipmap.ic_launcher;
            notification.tickerText = title;
            notification.defaults = Notification.DEFAULT_SOUND;// 设置默认的提示音
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // 将此通知放到通知栏
            nm.notify(R.string.app_name, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same TestFinishVo the notification carries. It then shows a blocking dialog while
     * MyTask clears the record, syncs with the server and opens the finish screen.
     */
    private void finishTest(TestResultProcessBean testResultProcessBean, int status) {
        List<TestDataResult> testDataResultList = null;
        if (testResultProcessBean != null) {
            testDataResultList = testResultProcessBean.getTestDataResultList();
        }
        // 完成测试
        CurrentPeriodTestDataService service = new CurrentPeriodTestDataService(this);
        // With a null bean the value object is built from the status code only, which is how
        // retest outcomes reach the finish screen.
        TestFinishVo testFinishVo = service.buildTestFinishVo(testType, testDataResultList, status);
        if (testResultProcessBean != null) {
            testFinishVo.setComment(testResultProcessBean.getComment());
            testFinishVo.setReagentResponse(testResultProcessBean.getReagentResponse());
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("testFinishVo", testFinishVo);

        ProgressDialog progressDialog = ToolUtil.buildProgressDialog(
                this, null, "正在与服务器同步数据，请稍后...");
        progressDialog.show();
        new MyTask(progressDialog, bundle).execute();
    }

    /**
     * Stops the plan and clears its stored record so it is not resumed. isExit is set before
     * finishing so queued work is ignored.
     */
    private void stopTest() {
        ProgressDialog progressDialog = ToolUtil.buildProgressDialog(this,
                null, "正在停止测试，请稍后...");
        List<TestPlanResult> list = new ArrayList<TestPlanResult>();
        list.add(testPlanResult);
        testingService.stopTest(list);
        TaskRecordManager.clearTaskRecord(getApplicationContext());
        isExit = true;
        progressDialog.dismiss();
        finish();
    }

    private void doTestNow() {
        // The path depends on isBle(). Non-Bluetooth tests always use the server route.
        if (isBle()) {
            doTestNowBle();
        } else {
            doTestNowRemote();
        }
    }

    private void doTestNowBle() {
        // The Bluetooth lock must be held for the whole ADDT exchange. The Handler's success and
        // failure messages release it.
        if (acquire()) {
            bleProgressDialog.setTitle(null);
            bleProgressDialog.setMessage("正在加快测试，请稍后...");
            bleProgressDialog.show();
            // Setting every step to time 1 changes the in-memory task that is then serialized and
            // sent to the device.
            for (TestStep testStep : taskRecord.getSteps()) {
                testStep.setTime(1);
            }
            sendTaskCommand(taskRecord);
        } else {
            // No lock: the server route is used if the device is online over TCP. Otherwise the
            // phone's Bluetooth is switched on if it is off, or the user is asked to move closer.
            if (tcpClientImpl.isOnline()) {
                doTestNowRemote();
            } else if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
                bleClientImpl.getBluetoothClient().openBluetooth();
            } else {
                showToast("手机和分析仪蓝牙未连接，请靠近分析仪");
            }
        }
    }

    private void doTestNowRemote() {
        // 判断网络是否正常
        if (!NetStateReceiver.getNetWorkState(getApplicationContext())) {
            STATE_NETWORK = STATE_NETWORK_ERROR;
            Toast.makeText(TestWaitingActivity3.this, R.string.test_home_tip_network_error,
                    Toast.LENGTH_SHORT).show();
        }
        // 判断设备是否在线
        else if (!tcpClientImpl.isOnline()) {
            Toast.makeText(TestWaitingActivity3.this, R.string.tcp_off_line,
                    Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialog progressDialog = ToolUtil.buildProgressDialog(this,
                    null, "正在加快测试，请稍后...");
            progressDialog.show();
            doReTestNowRemote(progressDialog);
        }
    }

    /**
     * Sends the accelerate action with the shortened task. The progress dialog stays open until
     * getAccelerateTaskState ends the polling.
     */
    private void doReTestNowRemote(final ProgressDialog progressDialog) {
        for (TestStep testStep : taskRecord.getSteps()) {
            testStep.setTime(1);
        }
        TaskIssueRequest taskIssueRequest = new TaskIssueRequest();
        taskIssueRequest.setAction(DeviceUrl.TEST_ACCELERATE);// 加快
        taskIssueRequest.setDeviceNo(currentDeviceCode);
        // 当前测试计划
        taskIssueRequest.setOption(taskRecord);

        HttpClient4Server.issueTask(
                PhoneUtils.getHeader(
                        TestWaitingActivity3.this
                        , null
                        , BaseApplication.getUser_2().getToken()
                        , currentDeviceCode)
                , taskIssueRequest
                , new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // An empty body, an unparsable body or a response without a task closes
                        // the dialog and shows a warning. A task with code 200 goes on to status
                        // polling.
                        if (result == null || result.isEmpty()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            onOpenWarning("服务器返回信息出错", false);
                        } else {
                            try {
                                TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                                if (taskIssueBaseResponse.getCode() == 200 && taskIssueBaseResponse.getTask() != null) {
                                    // 查询加快任务的状态
                                    getAccelerateTaskState(progressDialog, taskIssueBaseResponse.getTask().getTaskId());
                                } else {
                                    // 未获取到任务则关闭进度框并提示
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    onOpenWarning(taskIssueBaseResponse.getMessage(), false);
                                }
                            } catch (Exception e) {
                                // 解析出错则关闭进度框并提示
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                onOpenWarning("服务器返回信息出错", false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        Toast.makeText(TestWaitingActivity3.this, "测试加速失败", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Like the status query, an error whose text contains "401" leads to
                        // login, here after the dialog is dismissed.
                        if (throwable.toString().contains("401")) {
                            goToLoginActivity();
                        } else {
                            onOpenWarning("手机与服务器通信异常:" + throwable.toString(), false);
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    /**
     * Polls the accelerate task's status by id. Status 16 ends the countdown the same way a
     * Bluetooth success does. Any status other than 1 and 16 stops with a warning.
     */
    private void getAccelerateTaskState(final ProgressDialog progressDialog, final int taskId) {
        HttpClient4Server.getIssueTaskStatus(
                PhoneUtils.getHeader(
                        this
                        , null
                        , BaseApplication.getUser_2().getToken()
                        , currentDeviceCode)
                , taskId
                , currentDeviceCode
                , new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (result == null || result.isEmpty()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            onOpenWarning("未获取到任务信息", false);
                        } else {
                            try {
                                TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                                if (taskIssueBaseResponse.getCode() == 200 && taskIssueBaseResponse.getTask() != null) {
                                    TaskIssueResponse task = taskIssueBaseResponse.getTask();
                                    if (task != null) {
                                        int status = task.getTestStatus();
                                        // 测试中，关闭头部提示栏并立即结束倒计时
                                        if (status == 16) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            onCloseWarning();
                                            // Same shortcut as
                                            // MSG_BLE_ACTION_TASK_CONTENT_SUCCESS: the next
                                            // countdown tick reaches 100% and starts the result
                                            // query.
                                            durationTime = 1;
                                            startTime = new Date().getTime();
                                        }
                                        // 正在下发指令中
                                        else if (status == 1) {
                                            // Status 1 is queried again after a 1 s pause, posted
                                            // to mHandler.
                                            mHandler.postDelayed(new Runnable() {
                                                // The re-poll runnable sits on mHandler, so
                                                // onDestroy's removeCallbacksAndMessages cancels it.
                                                @Override
                                                public void run() {
                                                    getAccelerateTaskState(progressDialog, taskId);
                                                }
                                            }, 1 * 1000);
                                        }
                                        // 其他情况 属于加快过程的问题
                                        else {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            onOpenWarning("未获取到任务信息", false);
                                        }
                                    }
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    onOpenWarning(taskIssueBaseResponse.getMessage(), false);
                                }
                            } catch (Exception e) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                onOpenWarning("未获取到任务信息", false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (throwable.toString().contains("401")) {
                            goToLoginActivity();
                        } else {
                            onOpenWarning("手机与服务器通信异常:" + throwable.toString(), false);
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {

                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * A RemoteException counts as the lock not being obtained, so callers take their retry or
     * fallback branch.
     */
    private boolean acquire() {
        try {
            return bleClientImpl.acquire();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A RemoteException is logged and ignored. Callers go on as if the lock were freed.
     */
    private void release() {
        try {
            bleClientImpl.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * 下面是ble方式加速获取图片
     * 1. 获取图片长度
     * 2. 循环获取图片数据，每次最多blockSize（4096）字节
     * 3. 获取、校验数据
     * 4. 数据长度不等于图片实际长度，则会继续；如果相等，则获取图片结束，上传图片
     *
     * */
    private void startGetImage() {

        // If the lock is busy, the flag is cleared and a new attempt comes 2 s later.
        if (acquire()) {
            Log.e(TAG, "startGetImage:acquire ");
            doGetImageLength();
        } else {
            isGetImageByBle = false;
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2 * 1000);
        }
    }


    /**
     * Polls every 50 ms for up to 5 s for the device's reply to "GETF". On timeout it frees the
     * lock and restarts the whole fetch.
     */
    private class CheckImageLength extends Thread {
        @Override
        public void run() {
            super.run();
            long l = new Date().getTime();
            while (new Date().getTime() - l < 5 * 1000) {
                // Only an 8-byte reply counts. Bytes 4 to 7 hold the length, lowest byte first.
                // Example: 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000. A length of zero or less
                // keeps the thread waiting.
                if ((valueImageLength != null) && (valueImageLength.length == 8)) {
                    int fl = (valueImageLength[4] & 0xFF) | ((valueImageLength[5] & 0xFF) << 8) | ((valueImageLength[6] & 0xFF) << 16) | ((valueImageLength[7] & 0xFF) << 24);
                    if (fl > 0) {
                        ImageManager.getInstance().setImageInfo(taskRecord.getToken(), fl);
                        fileLength = fl;
                        // gotSize starts from the length ImageManager has already saved, so the
                        // first request is at that offset and not always at zero.
                        gotSize = ImageManager.getInstance().getSaveLength();
                        mHandler.sendEmptyMessage(MSG_BLE_IMAGE_FILE);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            release();
            isGetImageByBle = false;
            mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
        }
    }

    /**
     * Volatile because the Bluetooth notify callback writes it and the CheckImageLength thread
     * reads it.
     */
    private volatile byte[] valueImageLength = null;

    private void doGetImageLength() {
        // Cleared first so that a reply from an earlier attempt is not taken as the answer to this
        // request.
        valueImageLength = null;
        if (STATE_FINISH == STATE_SYSTEM) {
            release();
            isGetImageByBle = false;
            Log.e(TAG, "doGetImageLength:STATE_FINISH ");
            return;
        }
        // If Bluetooth is not ready, the lock is freed and the fetch retried in 2 s, without a
        // checker thread.
        if (!BleManager.isUseful()) {
            release();
            isGetImageByBle = false;
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2 * 1000);
            Log.e(TAG, "doGetImageLength:isUseful ");
            return;
        } else {
            // The old subscription is removed, the request written, then a new subscription
            // opened. All three use the same service and characteristic, and the reply arrives
            // through that last subscription.
            bleClientImpl.getBluetoothClient()
                    .unnotify(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            byte[] ble = "GETF".getBytes();
            bleClientImpl.getBluetoothClient()
                    .write(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid()
                            , ble, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            bleClientImpl.getBluetoothClient()
                    .notify(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid()
                            , new BleNotifyResponse() {
                                @Override
                                public void onNotify(UUID service, UUID character, byte[] value) {
                                    valueImageLength = value;
                                }

                                @Override
                                public void onResponse(int code) {

                                }
                            });
        }
        // Started only on the path that sent the request; both early branches return before this.
        new CheckImageLength().start();
    }

    public int fileLength; // 图片文件的长度
    /**
     * Advanced by the notify callback when a block's CRC matches, and reset from ImageManager by
     * the Handler before each request.
     */
    public int gotSize = 0; // 已获取的图片数据长度
    /**
     * Largest block requested at once. The last block is cut down to the bytes still missing.
     */
    public int blockSize = 4096;

    /**
     * Waits up to 8 s for the current block exchange to end, then lets the Handler decide the next
     * block. On timeout it frees the lock and restarts from the length request.
     */
    private class CheckImageFile extends Thread {
        @Override
        public void run() {
            super.run();
            long l = new Date().getTime();
            while (new Date().getTime() - l < 8 * 1000) {
                if (isGetImageDataOk) {
                    mHandler.sendEmptyMessage(MSG_BLE_IMAGE_FILE);
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            release();
            isGetImageByBle = false;
            mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
        }
    }

    /**
     * Holds one block reply: blockLength data bytes followed by a 4-byte CRC32.
     */
    private byte[] fileResponse = null;
    private int responseLength = 0;
    /**
     * Volatile because the notify callback sets it and the CheckImageFile thread reads it. It is
     * true once a reply is complete, whether or not it passed the CRC.
     */
    private volatile boolean isGetImageDataOk = false;

    /**
     * The request is 8 bytes: the offset, then the length, each converted by Culab.intToBytes.
     * Example: gotSize 4096 and blockLength 4096 request bytes 4096 to 8191 and expect 4100 reply
     * bytes.
     */
    private void getImageData(final int blockLength) {
        isGetImageDataOk = false;
        final int getOffset = gotSize;
        byte[] ble = new byte[8];
        byte[] bleFrom = Culab.intToBytes(getOffset);
        byte[] bleSize = Culab.intToBytes(blockLength);
        System.arraycopy(bleFrom, 0, ble, 0, 4);
        System.arraycopy(bleSize, 0, ble, 4, 4);

        fileResponse = new byte[blockLength + 4];
        responseLength = 0;
        // The reply buffer is reset before these checks, so a stopped or unready fetch leaves no
        // partial data behind.
        if (STATE_FINISH == STATE_SYSTEM) {
            release();
            isGetImageByBle = false;
            return;
        }
        if (!BleManager.isUseful()) {
            release();
            isGetImageByBle = false;
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2 * 1000);
            return;
        } else {
            bleClientImpl.getBluetoothClient()
                    .unnotify(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            bleClientImpl.getBluetoothClient()
                    .write(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid()
                            , ble, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            bleClientImpl.getBluetoothClient()
                    .notify(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid()
                            , new BleNotifyResponse() {
                                @Override
                                public void onNotify(UUID service, UUID character, byte[] value) {
                                    // Notifications arrive in pieces and are appended until
                                    // exactly blockLength + 4 bytes have come.
                                    if ((responseLength + value.length) < (blockLength + 4)) {
                                        System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                                        responseLength = responseLength + value.length;
                                    } else if ((responseLength + value.length) == (blockLength + 4)){
                                        System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                                        responseLength = responseLength + value.length;
                                        // 数据块后4字节为CRC32校验值
                                        CRC32 crc32 = new CRC32();
                                        crc32.update(fileResponse, 0, blockLength);
                                        // The CRC covers only the data bytes and is compared with
                                        // the trailing 4 bytes read by Culab.bytesToInt. A
                                        // mismatch saves nothing, so the Handler asks for the same
                                        // offset again.
                                        if((int)crc32.getValue() == Culab.bytesToInt(fileResponse,blockLength)) {
                                            gotSize += blockLength;
                                            ImageManager.getInstance().saveImage(fileResponse, blockLength);
                                        }
                                        responseLength = 0;
                                        isGetImageDataOk = true;
                                    }else{
                                        // A reply that overshoots the expected size is dropped
                                        // without saving. The flag still ends the wait so the
                                        // block is requested again.
                                        isGetImageDataOk = true;
                                    }
                                }

                                @Override
                                public void onResponse(int code) {

                                }
                            });
        }
        new CheckImageFile().start();
    }

    /**
     * Volatile because the notify callback writes it and BleTaskCmdCheckThread reads it.
     */
    private volatile String bleTaskCmdResult = null;

    /**
     * Sends an 8-byte header: "ADDT" followed by the body length from Culab.intToBytes. The length
     * is of the JSON in the default charset, which is the same encoding sendTaskContent later
     * sends.
     */
    private void sendTaskCommand(TaskTokenResponse task) {
        bleTaskCmdResult = null;
        String fstr = JSON.toJSONString(task);

        byte[] ble = new byte[8];
        byte[] bleCmd = "ADDT".getBytes();
        // Example: a 350-byte JSON body gives a header of "ADDT" followed by intToBytes(350).
        byte[] bleSize = Culab.intToBytes(fstr.getBytes().length);
        System.arraycopy(bleCmd, 0, ble, 0, 4);
        System.arraycopy(bleSize, 0, ble, 4, 4);
        // Failure here is handled in place, since no checker thread starts and no Handler message
        // follows.
        if (!BleManager.isUseful()) {
            release();
            bleProgressDialog.dismiss();
            showToast("加速失败，请重试");
            return;
        }
        bleClientImpl.getBluetoothClient()
                .unnotify(BleManager.getSearchResult().getAddress()
                        , BleManager.getBleGattService().getUUID()
                        , BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });
        bleClientImpl.getBluetoothClient()
                .write(BleManager.getSearchResult().getAddress()
                        , BleManager.getBleGattService().getUUID()
                        , BleManager.getBleGattCharacter().getUuid()
                        , ble, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });
        bleClientImpl.getBluetoothClient()
                .notify(BleManager.getSearchResult().getAddress()
                        , BleManager.getBleGattService().getUUID()
                        , BleManager.getBleGattCharacter().getUuid()
                        , new BleNotifyResponse() {
                            @Override
                            public void onNotify(UUID service, UUID character, byte[] value) {
                                bleTaskCmdResult = new String(value);
                                Log.e(TAG, "onNotify: " + bleTaskCmdResult);
                            }

                            @Override
                            public void onResponse(int code) {

                            }
                        });
        // The checker thread turns the device's reply into MSG_BLE_ACTION_TASK_CMD_SUCCESS or
        // FAILURE on the Handler.
        new BleTaskCmdCheckThread().start();
    }

    /**
     * Waits up to 5 s, polling every 50 ms. A reply containing "ADDTOK" succeeds. Any other reply
     * ends the wait at once as a failure, and so does the timeout.
     */
    private class BleTaskCmdCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            long l = new Date().getTime();
            while (new Date().getTime() - l < 5 * 1000) {
                Log.e(TAG, "BleTaskCmdCheckThread run: " + bleTaskCmdResult);
                if (bleTaskCmdResult != null && bleTaskCmdResult.contains("ADDTOK")) {
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_SUCCESS);
                    return;
                }
                if (bleTaskCmdResult != null) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_FAILURE);
        }
    }

    /**
     * Volatile because the notify callback writes it and BleTaskContentCheckThread reads it.
     */
    private volatile String bleTaskContentResult = null;

    private void sendTaskContent(TaskTokenResponse task) {
        bleTaskContentResult = null;
        // The task is serialized again; it has not changed since sendTaskCommand, so the size
        // matches the length in the header.
        String fstr = JSON.toJSONString(task);
        byte[] taskB = fstr.getBytes();
        if (!BleManager.isUseful()) {
            release();
            bleProgressDialog.dismiss();
            showToast("加速失败，请重试");
            return;
        }
        bleClientImpl.getBluetoothClient()
                .unnotify(BleManager.getSearchResult().getAddress()
                        , BleManager.getBleGattService().getUUID()
                        , BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });
        // 按每包最多20字节分包写入
        int pos = 0;
        byte[] buff;
        // The body is written in packets of at most 20 bytes. Example: 45 bytes go out as 20, 20
        // and 5.
        while (taskB.length - pos > 0) {
            if (taskB.length - pos >= 20) {
                buff = new byte[20];
                System.arraycopy(taskB, pos, buff, 0, 20);
                pos += 20;
            } else {
                buff = new byte[taskB.length - pos];
                System.arraycopy(taskB, pos, buff, 0, buff.length);
                pos += buff.length;
            }
            bleClientImpl.getBluetoothClient()
                    .write(BleManager.getSearchResult().getAddress()
                            , BleManager.getBleGattService().getUUID()
                            , BleManager.getBleGattCharacter().getUuid()
                            , buff, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
        }
        // Subscribing again only after all packets are written means the next notification
        // received is the device's reply to the whole body.
        bleClientImpl.getBluetoothClient()
                .notify(BleManager.getSearchResult().getAddress()
                        , BleManager.getBleGattService().getUUID()
                        , BleManager.getBleGattCharacter().getUuid()
                        , new BleNotifyResponse() {
                            @Override
                            public void onNotify(UUID service, UUID character, byte[] value) {
                                bleTaskContentResult = new String(value);
                                Log.e(TAG, "onNotify: " + bleTaskContentResult);
                            }

                            @Override
                            public void onResponse(int code) {

                            }
                        });
        new BleTaskContentCheckThread().start();
    }

    /**
     * Same scheme as BleTaskCmdCheckThread, but it waits up to 10 s and success needs "TASK200" in
     * the reply.
     */
    private class BleTaskContentCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            long l = new Date().getTime();
            while (new Date().getTime() - l < 10 * 1000) {
                Log.e(TAG, "BleTaskContentCheckThread run: " + bleTaskContentResult);
                if (bleTaskContentResult != null && bleTaskContentResult.contains("TASK200")) {
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_SUCCESS);
                    return;
                }
                if (bleTaskContentResult != null) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_FAILURE);
        }
    }

    //////////////////////////////////////////////////////////////
    private void sendNotification100() {
        // Posts a "reaction finished" notification whose tap reopens this activity with CLEAR_TOP.
        // It uses the same id as the result notifications, so it replaces them and they replace
        // it.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        Intent intent;
        try {
            intent = new Intent(this, Class.forName(TestWaitingActivity3.class.getName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    R.string.app_name, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = builder.setContentTitle("试剂反应完毕")
                    .setContentText("请将手机靠近分析仪，等待结果")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setWhen(TimeUtil.getCurrentTime()).getNotification();
            notification.icon = R.mipmap.ic_launcher;
            notification.tickerText = "请将手机靠近分析仪，等待结果";
            notification.defaults = Notification.DEFAULT_SOUND;// 设置默认的提示音
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // 将此通知放到通知栏
            nm.notify(R.string.app_name, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the post-result sync off the main thread while the progress dialog from finishTest
     * stays up.
     */
    private class MyTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog dlg = null;
        private Bundle bundle = null;

        public MyTask(ProgressDialog progressDialog, Bundle bundle) {
            this.dlg = progressDialog;
            this.bundle = bundle;
        }

        @Override
        protected String doInBackground(String... param) {
            // The stored task is cleared before syncing, so the test is not resumed even if the
            // sync fails.
            TaskRecordManager.clearTaskRecord(getApplicationContext());
            // 与服务器同步数据
            boolean result = syncService.executeSyncTestPlan(BaseApplication.getUser_2().getToken());
            return Boolean.toString(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On the main thread: dismisses the dialog, opens the finish screen with the result
            // bundle and closes this screen, whatever the sync returned.
            dlg.dismiss();

            gotoNextActivity(
                    TestWaitingActivity3.class.getName(),
                    TestFinishResultActivity.class.getName(),
                    bundle);
            finish();
        }
    }
}
