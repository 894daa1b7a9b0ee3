/*
 * Waits on screen for an ESP32 test to finish, polling the test manager and the stored test record
 * every two seconds, then routing to a result screen, an error dialog or the home screen. A
 * main-thread handler runs two loops that queue their own next step: the status poll, and a
 * location-permission check and Bluetooth check that hand off to each other every five seconds.
 * All loops stop while paused, because onPause empties the queue and handleMessage drops messages
 * while isPause is set; onResume restarts them. Download progress arrives through the
 * IOnBleDownload callback, and the close button leads to a confirmation that cancels the server
 * token and stops the test.
 */
package com.velnodor.suregna.Esp32.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.image.ImageInfo;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

import velnodor.suregna.test.IOnBleDownload;

/**
 * The activity is registered with the manager as its download listener in onCreate and
 * unregistered in onDestroy.
 */
public class TestWaitingResultEsp32Activity extends BaseActivity implements IOnBleDownload, View.OnClickListener {
    private static final int REQUEST_BLE_PERMISSION = 17;
    private final String TAG = getClass().getSimpleName();
    private BleClientImpl bleClientImpl;
    private TestEsp32Manager testManager;
    private TestRecord testRecode;

    /**
     * Set in onPause and cleared in onResume; while true, handleMessage ignores every message.
     */
    private boolean isPause = false;

    /**
     * Keeps the five-second permission loop from stacking a new dialog on each pass; cleared when
     * the user taps OK.
     */
    private boolean isPermissionDialogShowing = false;

    private String deviceCode;

    private final int MSG_TEST_RESULT = 10;
    /**
     * The codes are derived from MSG_TEST_RESULT, giving 10, 11 and 12, so the three stay
     * distinct.
     */
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = MSG_TEST_RESULT + 1;
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = MSG_TEST_RESULT + 2;

    private ImageView warningImage;
    private RelativeLayout warningLayout;
    private TextView warningMessage;
    private TextView warningHuanXin;

    /**
     * With no Looper argument the handler binds to the thread that builds the activity, so every
     * check runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isPause) {
                return;
            }
            switch (msg.what) {
                case MSG_BLE_ACTION_CHECK_PERMISSION:
                    checkBlePermission();
                    break;
                case MSG_BLE_ACTION_CHECK_IS_OPENED:
                    checkBluetooth();
                    break;
                case MSG_TEST_RESULT:
                    // Only checkTestStatus queues the next MSG_TEST_RESULT; checkDeviceStatus
                    // rides along on each poll, so the warning banner refreshes at the same pace.
                    checkTestStatus();
                    checkDeviceStatus();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_waiting_result2);
        testManager = TestEsp32Manager.getInstance(getApplicationContext());
        testManager.setOnImageDownload(this);
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        testRecode = TestRecordManager.getTestRecord();
        // Removing the pending poll first, such as the one queued by initView, keeps a single
        // status-poll chain running.
        mHandler.removeMessages(MSG_TEST_RESULT);
        mHandler.sendEmptyMessage(MSG_TEST_RESULT);
        // Starts the permission and Bluetooth loop; because onPause clears the queue, each resume
        // starts one fresh chain.
        mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);

    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        // A null token removes every callback and message, stopping both loops until onResume.
        mHandler.removeCallbacksAndMessages( null);
    }

    @Override
    protected void onDestroy() {
        // Detaches from the shared manager so its progress callbacks no longer reach this activity
        // after destruction.
        testManager.setOnImageDownload(null);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leads to the home screen, the same route as the title bar's cancel button.
        gotoMain();
    }

    @Override
    public IBinder asBinder() {
        // Returns null, so no Binder is exposed for this listener.
        return null;
    }

    private void initView(){
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        // With no device from the server, deviceCode stays null and string concatenation puts
        // "(null)" in the title.
        if (null != deviceFromServer ){
            deviceCode = deviceFromServer.getDeviceNo();
        }
        // Requires a current test record: its test type sets the title background and whether the
        // second tip is shown.
        TestRecord testRecord = TestRecordManager.getTestRecord();
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.waiting_test_title)+"("+deviceCode+")");
        titleFragment.setBackground(testRecord.getTestType());
        titleFragment.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMain();
            }
        });

        // Milk tests hide the second tip; the match ignores case.
        if(testRecord.getTestType().getTestTypeEnName().equalsIgnoreCase("milk")){
            findViewById(R.id.textView_tip2).setVisibility(View.INVISIBLE);
        }

        warningImage = (ImageView)findViewById(R.id.warningImage);
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView)findViewById(R.id.warningMessage);
        warningHuanXin = (TextView)findViewById(R.id.warningHuanXin);
        warningHuanXin.setVisibility(View.GONE);

        findViewById(R.id.countdown_close).setOnClickListener(this);

        ImageInfo imageInfo = ImageDownloadManager.getInstance().getImageInfo();
        if (imageInfo != null) {
            // Multiplying before dividing keeps integer precision, e.g. 350 of 1000 bytes gives
            // 350*100/1000 = 35, whereas dividing first would give 0; a total length of 0 throws
            // ArithmeticException.
            int length = imageInfo.getSavedLength() * 100 / imageInfo.getTotalLength();
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);
            progressBar.setProgress(length);
        }

        // Queues the first status poll once the views exist; onResume replaces it with its own.
        mHandler.sendEmptyMessage(MSG_TEST_RESULT);

    }

    private void gotoMain(){
        gotoNextActivity(getClass().getName(), TestHomeActivity.class.getName(), null);
        finish();
    }

    /**
     * 弹出对话框提示
     */
    private void showDialogTipUserRequestPermission() {
        // Set before the dialog opens so the next permission check, five seconds later, does not
        // open a second one.
        isPermissionDialogShowing = true;
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
                getString(R.string.wifi_setting_no_permission), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isPermissionDialogShowing = false;
                        //去申请权限
                        ActivityCompat.requestPermissions(TestWaitingResultEsp32Activity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION} ,
                                REQUEST_BLE_PERMISSION);
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * 检查权限是否开放
     *
     */
    private void checkBlePermission() {
        //检查并获取动态定位权限
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            if (locationPermission != PackageManager.PERMISSION_GRANTED && !isPermissionDialogShowing) {
                showDialogTipUserRequestPermission();
            }
        }
        // Queued whether or not permission is granted, so the Bluetooth check always follows five
        // seconds later.
        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5*1000);
    }

    /**
     * 检查手机蓝牙是否打开，如果没有打开则引导打开
     */

    private void checkBluetooth() {
        // If Bluetooth is off, asks the client to open it; the loop keeps alternating even after
        // it is on.
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
        }
        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5*1000);
    }

    public void onCloseWarning() {
        warningLayout.setVisibility(View.GONE);
    }

    public void onShowWarning(String message) {
        warningLayout.setVisibility(View.VISIBLE);
        warningMessage.setText(message);
    }

    private void checkDeviceStatus(){
        int bleState = bleClientImpl.getBleState();
        // A BLE state of 0x402 shows the test_waiting_text_1 warning; any other state hides the
        // banner.
        if(bleState == 0x402){
            onShowWarning(getString(R.string.test_waiting_text_1));
        }else{
            onCloseWarning();
        }
    }

    private void checkTestStatus() {
        // Re-read on each poll; if it is null, polling stops without rescheduling until the next
        // resume.
        testRecode = TestRecordManager.getTestRecord();
        if (null == testRecode) {
            return;
        }
        // Starting the test here does not queue another poll, so the next check comes only from a
        // later resume.
        if(testManager.getTestStatus() <= 10){//检测未开始
            testManager.start();
        }else if (testManager.getTestStatus() == 14 || testRecode.getRecordTestStatus() == 14) {
            TestRecordManager.clearTestRecord();
            showResultActivity();
        }else if(testManager.getTestStatus() == 15 || testRecode.getRecordTestStatus() == 15){
            TestRecordManager.clearTestRecord();//检测失败，直接清除
            showTestErrorDialog();
        }
        else {
            // Any status above 10 other than 14 or 15 polls again in two seconds.
            mHandler.sendEmptyMessageDelayed(MSG_TEST_RESULT, 2000);
        }
    }


    /**
     * Tapping OK finishes this activity without opening another screen.
     */
    private void showTestErrorDialog(){

        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
                getString(R.string.test_waiting_text_2),
                getString(R.string.dialog_ok) ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                }).show();
    }

    private void showResultActivity() {
        // checkTestStatus clears only the record, so the stored result is still readable here.
        TestFinishVo testFinishVo = TestRecordManager.getTestResult();

        Bundle bundle = new Bundle();
        bundle.putSerializable("testFinishVo", testFinishVo);

        // No result, embryo tests when the user's isHcgNewUi flag is set, and layegg tests go to
        // BaseCurrentTestResultActivity; all other types go to TestFinishResultActivity. The
        // bundle carries the result under "testFinishVo", even when it is null.
        if(null == testFinishVo) {
            gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), bundle);
        }else if ("embryo".equalsIgnoreCase((testFinishVo.getTestType()).getTestTypeEnName()) && BaseApplication.getUserInfo().isHcgNewUi()) {
            gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), bundle);
        } else if("layegg".equalsIgnoreCase((testFinishVo.getTestType()).getTestTypeEnName())){
            gotoNextActivity(getClass().getName(), BaseCurrentTestResultActivity.class.getName(), bundle);
        }else{
            gotoNextActivity(getClass().getName(), TestFinishResultActivity.class.getName(), bundle);
        }

        finish();
    }
    @Override
    public void onPrecent(int precent) throws RemoteException {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.setProgress(precent);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.countdown_close) {
            showStopTestDialog();

        }
    }

    /**
     * The stop button runs stopTest; the cancel button only dismisses.
     */
    private void showStopTestDialog() {
        ToolUtil.buildAlertDialog(this, getString(R.string.countDownTest_button_stop),
                getString(R.string.countDownTest_button_stop_waining), getString(R.string.countDownTest_button_stop), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stopTest();
                    }
                }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * 停止检测（停止失败时再尝试一次）
     */
    private void stopTest() {
        // Must run before the manager's stop, which clears the record: stopTestHttp reads the current
        // record to get the token, and with the record already cleared the cancel request would be skipped.
        stopTestHttp();
        // A false result gets exactly one more attempt; the second result is ignored and cleanup
        // continues either way.
        boolean result = testManager.stopTest();
        if (!result) {
            testManager.stopTest();
        }

        // Record and result are cleared locally whether or not stopping succeeded.
        TestRecordManager.clearTestRecord();
        TestRecordManager.clearTestResult();

        finish();
    }

    private void stopTestHttp(){
        //终止检测，取消token
        TestRecord testRecord = TestRecordManager.getTestRecord();
        if (null != testRecord){
            // All four callbacks are empty, so success and failure of the cancel are both ignored;
            // a record here must carry a token response.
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
}
