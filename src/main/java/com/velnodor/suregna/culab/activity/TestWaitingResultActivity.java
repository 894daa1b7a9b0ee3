/*
 * The waiting screen for a running test. It starts the test through TestManager, polls its status
 * every two seconds on a main-thread Handler, and opens a result screen or an error dialog when
 * the test ends. Each poll also checks the TCP connection. When isBle() is true, a second loop
 * alternates every five seconds between checking location permission and turning Bluetooth on.
 * onResume reloads the current TestRecord and seeds both loops, and onPause drops every pending
 * message so both loops stop. Download progress comes in through onPrecent, and stopping the test
 * cancels the server token before the manager stops and the stored record and result are cleared.
 */
package com.velnodor.suregna.culab.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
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
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;

import velnodor.suregna.test.IOnBleDownload;

public class TestWaitingResultActivity extends BaseActivity implements
        IOnBleDownload, View.OnClickListener
{
    private final String TAG = getClass().getSimpleName();
    private TestManager testManager;
    /**
     * A snapshot taken on each resume; null means no test is pending, so the status poll does
     * nothing.
     */
    private TestRecord testRecode;
    private BleClientImpl bleClientImpl;
    private TcpClientImpl tcpClientImpl;
    private RelativeLayout warningLayout;
    private TextView warningMessage;
    private TextView warningHuanXin;
    private ImageView warningImage;
    
    /**
     * Stays null when the application has no server device, and the title then shows "(null)".
     */
    private String deviceCode;
    
    /**
     * Checked in handleMessage so that a message delivered after a pause is ignored.
     */
    private boolean isPause = false;
    
    /**
     * Keeps the five-second permission cycle from stacking a second dialog on one still open.
     */
    private boolean isPermissionDialogShowing = false;
    
    
    private final int MSG_TEST_RESULT = 10;
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 11;
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 12;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_test_waiting_result2);
        
        testManager = TestManager.getInstance(getApplicationContext());
        // Registers for download progress; onDestroy unregisters it.
        testManager.setOnImageDownload(this);
        
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
        
        initView();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        isPause = false;
        testRecode = TestRecordManager.getTestRecord();
        
        // Both loops are seeded here, not in onCreate, because onPause removes their messages and
        // each resume must restart them.
        mHandler.sendEmptyMessage(MSG_TEST_RESULT);
        if(isBle())
        {
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        isPause = true;
        // Clearing every message and callback ends both polling loops until the next resume.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters so the manager stops calling back into a destroyed activity.
        testManager.setOnImageDownload(null);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The super call already handles back, and the home screen is opened on top of that.
        gotoMain();
    }
    
    private void initView()
    {
        
        DeviceFromServer df = BaseApplication.getDeviceFromServer();
        if(df != null)
        {
            deviceCode = df.getDeviceNo();
        }
        // A current record is required here: its test type is dereferenced without a null check.
        TestRecord tr = TestRecordManager.getTestRecord();
        // The layout must contain a TitleFragment with this id, or the cast result is null.
        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent(this.getString(R.string.waiting_test_title) + "(" + deviceCode + ")");
        fragment.setBackground(tr.getTestType());
        fragment.setCancleButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                gotoMain();
            }
        });
        
        // Milk tests hide the second tip.
        if(tr.getTestType().getTestTypeEnName().equalsIgnoreCase("milk")){
            findViewById(R.id.textView_tip2).setVisibility(View.INVISIBLE);
        }
        warningImage = (ImageView) findViewById(R.id.warningImage);
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) this.findViewById(R.id.warningMessage);
        warningHuanXin = (TextView) this.findViewById(R.id.warningHuanXin);
        warningHuanXin.setVisibility(View.GONE);
        
        findViewById(R.id.countdown_close).setOnClickListener(this);// 关闭
        
        ImageInfo imageInfo = ImageDownloadManager.getInstance().getImageInfo();
        if(imageInfo != null)
        {
            int currenLenght = imageInfo.getSavedLength();
            int total = imageInfo.getTotalLength();
            // Multiplies before dividing so integer division keeps precision, e.g. 512 saved of
            // 2048 gives 25.
            int percent = currenLenght * 100 / total;
            ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar2);
            progress.setProgress(percent);
        }
    }
    
    /**
     * Opens TestHomeActivity through the base activity, then finishes this screen so it is not
     * left under the home screen.
     */
    private void gotoMain()
    {
        // 回到主界面
        gotoNextActivity(this.getClass().getName(),
                TestHomeActivity.class.getName(), null);
        finish();
    }
    
    private void showDialogTipUserRequestPermission()
    {
        // Set before the dialog shows and cleared only when its button is pressed.
        isPermissionDialogShowing = true;
        ToolUtil.buildAlertDialog(this, "提示",
                "蓝牙需要定位权限才能够正常工作，请允许", "确定",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        isPermissionDialogShowing = false;
                        // Requests coarse location; the next permission cycle rechecks the
                        // outcome.
                        ActivityCompat.requestPermissions(TestWaitingResultActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                17);
                        
                        dialog.dismiss();
                    }
                }).show();
    }
    
    // 先检查APP是否获取了定位服务权限
    private void checkBlePermission()
    {
        // The first half of the BLE cycle: permission check, five seconds, Bluetooth check, five
        // seconds, and back again.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            if(permission != PackageManager.PERMISSION_GRANTED && !isPermissionDialogShowing)
            {
                showDialogTipUserRequestPermission();
            }
        }
        // Hands off to the Bluetooth check, which schedules this check again. While permission is
        // denied, the dialog is shown again on a later cycle once the previous one is closed.
        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5000);
    }
    
    private void checkBluetooth()
    {
        // 先检查手机系统是否打开蓝牙
        if(!bleClientImpl.getBluetoothClient().isBluetoothOpened())
        {
            Log.e(TAG, "checkBluetooth: 手机蓝牙未打开！");
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            // Asks the system to enable Bluetooth; whether it worked is only seen on a later
            // cycle.
            bleClientImpl.getBluetoothClient().openBluetooth();
        }
        // Loops back to the permission check, so the cycle runs until onPause clears it.
        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5000);
    }

    public void onCloseWarning()
    {
        warningLayout.setVisibility(View.GONE);
    }

    public void onShowWarning(String text)
    {
        warningLayout.setVisibility(View.VISIBLE);
        warningMessage.setText(text);
    }
    
    private void checkDeviceStatus()
    {
        // A TCP-online device always clears the warning, whatever the BLE state.
        if(tcpClientImpl.isOnline())
        {
            onCloseWarning();
        }
        else
        {
            if(isBle())
            {
                // Only BLE state 1026 shows the proximity warning; any other state clears it.
                if(bleClientImpl.getBleState() == 1026)
                {
                    onShowWarning("未发现可用分析仪，请不要离开分析仪1米");
                }
                else
                {
                    onCloseWarning();
                }
            }
            else
            {
                // When not using BLE and offline, the warning asks the user to check the device's
                // power and network.
                onShowWarning("请检查分析仪是否开机和联网");
            }
        }
    }
    
    private void checkTestStatus()
    {
        // Returns without rescheduling, so status polling stays stopped until a resume finds a
        // record.
        if(testRecode == null)
        {
            return;
        }
        // The next poll is scheduled after start() and while the test runs. After result 14 or
        // error 15, polling ends.
        if(testManager.getTestStatus() <= 10)
        {
            // 开始测试
            testManager.start();
            // start() is called again on every poll while the status stays at 10 or below.
            mHandler.sendEmptyMessageDelayed(MSG_TEST_RESULT, 2000);
        }
        else if(testManager.getTestStatus() == 14)
        {
            // 显示结果
            TestRecordManager.clearTestRecord();
            // The record is already cleared, so a later resume finds none and polling stops at
            // once.
            showResultActivity();
        }
        else if(testManager.getTestStatus() == 15)
        {
            // 显示错误
            TestRecordManager.clearTestRecord();
            // The screen finishes only when the dialog's button is pressed.
            showTestErrorDialog();
        }
        else
        {
            mHandler.sendEmptyMessageDelayed(MSG_TEST_RESULT, 2000);
        }
    }
    
    private void showTestErrorDialog()
    {
        ToolUtil.buildAlertDialog(this,
                this.getString(R.string.dialog_title_hint), "本次测试无效,请重新测试",
                this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }
    
    /**
     * Routing: a null result, an embryo test with the new HCG UI, or a layegg test opens
     * BaseCurrentTestResultActivity, and anything else opens TestFinishResultActivity. The bundle
     * carries "testFinishVo" even when it is null.
     */
    private void showResultActivity()
    {
        TestFinishVo testFinishVo = TestRecordManager.getTestResult();
        Bundle bundle = new Bundle();
        bundle.putSerializable("testFinishVo", testFinishVo);
        boolean isLmq = false;
        if(testFinishVo != null){
            // Computed only for a non-null result, because it reads the test type.
            isLmq = "layegg".equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName());
        }
        if (testFinishVo == null) {
            gotoNextActivity(this.getClass().getName(),
                    BaseCurrentTestResultActivity.class.getName(), bundle);
        } else if(("embryo".
                equalsIgnoreCase(testFinishVo.getTestType().getTestTypeEnName())    //是孕检项目
                && BaseApplication.getUserInfo().isHcgNewUi())                 //且使用新版界面
                || isLmq                                                        //是下蛋管理项目
        ) {
            gotoNextActivity(this.getClass().getName(),
                    BaseCurrentTestResultActivity.class.getName(), bundle);
        } else {
            gotoNextActivity(this.getClass().getName(),
                    TestFinishResultActivity.class.getName(), bundle);
        }
        // Finishes so that back from the result screen does not return to this waiting screen.
        finish();
    }
    
    /**
     * Takes an already computed percentage, unlike the ratio worked out in initView.
     */
    @Override
    public void onPrecent(int precent) throws RemoteException
    {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar2);
        progress.setProgress(precent);
    }
    
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity.
     */
    private Handler mHandler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Drops a message that arrives after onPause, as a second guard beside the message
            // removal.
            if(isPause)
            {
                return;
            }
            Log.e(TAG, "handleMessage: " + msg.what);
            switch(msg.what)
            {
            case MSG_TEST_RESULT:
                // The warning banner is refreshed on the same two-second rhythm as the status
                // poll.
                checkTestStatus();
                checkDeviceStatus();
                break;
            // The two BLE messages each schedule the other, forming one alternating loop.
            case MSG_BLE_ACTION_CHECK_PERMISSION:
                checkBlePermission();
                break;
            case MSG_BLE_ACTION_CHECK_IS_OPENED:
                checkBluetooth();
                break;
            }
        }
    };
    

    
    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.countdown_close)
        {
            showStopTestDialog();
        }
    }
    
    /**
     * 停止测试对话框
     */
    private void showStopTestDialog()
    {
        
        // Confirming stops the test; cancelling only closes the dialog and leaves polling running.
        ToolUtil.buildAlertDialog(this,
                this.getString(R.string.countDownTest_button_stop),
                this.getString(R.string.countDownTest_button_stop_waining),
                this.getString(R.string.countDownTest_button_stop),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        stopTest();
                    }
                }, this.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * 停止测试
     */
    private void stopTest()
    {
        
        // 通知后台 (before the manager's stop, which clears the record holding the token)
        stopTestHttp();
        
        // Retries once when the first stop reports failure; the second result is ignored.
        if(!testManager.stopTest())
        {
            testManager.stopTest();
        }
        
        // 再次确认清除本次测试的记录和结果
        TestRecordManager.clearTestRecord();
        TestRecordManager.clearTestResult();
        
        // Finishes without opening home, unlike the title's cancel button.
        finish();
    }
    
    /**
     * 停止测试后通知后台
     */
    private void stopTestHttp()
    {
        // With no record there is no token to cancel, and no request is sent.
        TestRecord tr = TestRecordManager.getTestRecord();
        if(tr != null)
        {
            // The request is asynchronous and only a success is logged, so the stop continues
            // whatever the server answers.
            HttpClient4Server.cancelTestToken(BaseApplication.getHeader(),
                    tr.getTaskTokenResponse().getToken(), new CommonCallback<String>()
                    {
                        
                        @Override
                        public void onSuccess(String result)
                        {
                            Log.e(TAG, "onSuccess: " + result);
                        }
                        
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback)
                        {
                        }
                        
                        @Override
                        public void onCancelled(CancelledException cex)
                        {
                        }
                        
                        @Override
                        public void onFinished()
                        {
                        }
                    });
        }
    }
    
    /**
     * Returns no binder; the activity is registered with TestManager as a direct listener object.
     */
    @Override
    public IBinder asBinder()
    {
        return null;
    }
}
