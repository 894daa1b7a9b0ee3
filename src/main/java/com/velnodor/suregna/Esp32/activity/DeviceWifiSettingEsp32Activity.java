/*
 * Shows the Wi-Fi state of a device reached over BLE, and lets the user send new network
 * credentials to it or clear its stored networks. All steps run as messages on one main-thread
 * Handler. MSG_BLE_ACTION_STATE polls the BLE client in 5-second steps until state 1031. It then
 * queues MSG_BLE_COMMAND_STATUS, whose network-info query schedules the next state check after 10
 * s, or after 5 s on error. Add and remove commands first drop every queued message, which pauses
 * polling, and re-enter the loop from their callbacks. Rx subscriptions share one
 * CompositeDisposable that is disposed in onDestroy.
 */
package com.velnodor.suregna.Esp32.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.blekit.BleKitCmdUtil;
import com.velnodor.suregna.blekit.bean.BleNetworkAddRequest;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.culab.activity.DeviceWifiHelpActivity;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DeviceWifiSettingEsp32Activity extends BaseActivity implements View.OnClickListener, Handler.Callback {
    private final String TAG = getClass().getSimpleName();
    private BleClientImpl bleClientImpl;
    /**
     * Passed to bleClientImpl.start as the device to search for; set in initView from the stored
     * last device number or the server record, and set again from the server record in
     * showDeviceMessage.
     */
    private String currentDeviceCode;
    private TextView textWifiStatus;
    private ProgressDialog progressDialog;
    private boolean mConnected = false;
    /**
     * mSsid and mPsk are filled by onActivityResult and must be set before
     * MSG_BLE_COMMAND_ADD_NETWORK runs, since sendNetworkAdd reads them.
     */
    private String mSsid;
    private String mPsk;
    private String mType = "wpa";
    private int addIndex = 0;
    private String lastWifiSsid = null;
    private String lastCode = "100";
    private String lastWifiSignal = "";

    /**
     * Message codes for mHandler; MSG_BLE_ACTION_CHECK_PERMISSION also serves as the permission
     * request code that onRequestPermissionsResult matches on.
     */
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 17;
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 18;
    private final int MSG_BLE_ACTION_STATE = 19;
    private final int MSG_BLE_COMMAND_STATUS = 20;
    private final int MSG_BLE_COMMAND_STATUS_SUCCESS = 21;
    private final int MSG_BLE_COMMAND_STATUS_FAILURE = 22;
    private final int MSG_BLE_COMMAND_REMOVE_SUCCESS = 23;
    private final int MSG_BLE_COMMAND_REMOVE_FAILURE = 24;

    private final int MSG_BLE_COMMAND_SCAN = 25;
    private final int MSG_BLE_COMMAND_SCAN_RESULT = 26;
    private final int MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE = 27;
    private final int MSG_BLE_COMMAND_SCAN_ERROR = 28;
    private final int MSG_BLE_COMMAND_SCAN_NOT_SUPPORT = 29;
    private final int MSG_BLE_COMMAND_LIST_NETWORK = 30;
    private final int MSG_BLE_COMMAND_LIST_NETWORK_MESSAGE = 31;
    private final int MSG_BLE_COMMAND_LIST_NETWORK_ERROR = 32;
    private final int MSG_BLE_COMMAND_SCAN_RESULT_ERROR = 33;
    private final int MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE_ERROR = 34;
    private final int MSG_BLE_COMMAND_ADD_NETWORK = 35;

    private final int MSG_BLE_COMMAND_ADD_NETWORK_ERROR = 36;
    private final int MSG_BLE_COMMAND_ADD_NETWORK_MESSAGE = 37;
    private final int MSG_BLE_COMMAND_ADD_NETWORK_SUCCESS = 38;
    private final int MSG_BLE_COMMAND_SSID = 39;



    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even when Rx callbacks post
     * from another thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), this);

    private final CompositeDisposable mDisposables = new CompositeDisposable();

    private void initView() {
        DeviceFromServer deviceFromServer = DeviceRecordManager.getDeviceFromServer(getApplicationContext());
        // The stored last device number is the fallback when no server device record exists.
        currentDeviceCode = DeviceRecordManager.getLastDeviceNo(getApplicationContext());
        if (deviceFromServer != null) {
            currentDeviceCode = deviceFromServer.getDeviceNo();
        }
        //标题
        final TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.mine_news));
        ((ImageButton) findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.text_device_code)).setText(currentDeviceCode);
        textWifiStatus = (TextView) findViewById(R.id.text_device_status);
        findViewById(R.id.layout_wifi_help).setOnClickListener(this);
        findViewById(R.id.layout_wifi_add).setOnClickListener(this);
        findViewById(R.id.layout_wifi_remove).setOnClickListener(this);
        findViewById(R.id.textView_change).setOnClickListener(this);
        findViewById(R.id.textView_change).setVisibility(View.GONE);
        // Not cancelable, so only code closes it: the success branch in sendNetworkAdd or a
        // MSG_BLE_COMMAND_ADD_NETWORK_ERROR message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        // Must be set before any message is handled; onCreate runs initView before
        // showDeviceMessage queues the first messages.
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devce_wifi_setting);
        initView();
        showDeviceMessage();
    }

    @Override
    protected void onDestroy() {
        // Ends any BLE command still in flight so its callbacks no longer post to the handler;
        // queued messages were already dropped in onPause.
        mDisposables.dispose();
        super.onDestroy();
    }
    /**
     * While true, handleMessage discards every message, so no BLE command starts in the
     * background.
     */
    private boolean isPause = false;
    @Override
    protected void onPause() {
        isPause = true;
        // Drops the whole polling chain and any pending retries; onResume starts it again.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Polling cleared in onPause starts again here, unless a queued message or a running add
        // command already takes care of it.
        if (isPause && !progressDialog.isShowing() && !mHandler.hasMessages(MSG_BLE_COMMAND_STATUS)
                && !mHandler.hasMessages(MSG_BLE_COMMAND_ADD_NETWORK) && !mHandler.hasMessages(MSG_BLE_ACTION_STATE)
                && BaseApplication.isEsp32() && BaseApplication.getDeviceFromServer() != null) {
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);
        }
        // Cleared only after the restart check, because that check needs to know the activity was
        // paused.
        isPause = false;
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_wifi_add:
                gotoWifiAddActivity();
                break;
            case R.id.layout_wifi_help:
                gotoWifiHelpActivity();
                break;
            case R.id.textView_change:
                gotoDeviceScanActivity();
                break;
            case R.id.layout_wifi_remove:
                showNetworkRemoveDialog();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code passed in showDialogTipUserRequestPermission.
        if (requestCode == MSG_BLE_ACTION_CHECK_PERMISSION) {
            if ((grantResults != null) && (grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            } else {
                // On denial, the permission check runs again in 5 s, which shows the request
                // dialog once more.
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5000);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data1) {
        super.onActivityResult(requestCode, resultCode, data1);
        // 1806 is the request code used by gotoWifiAddActivity.
        if (requestCode == 1806) {
            if (data1 == null) {
                // Polling was stopped only if it was cleared elsewhere; a status query here puts
                // the loop back on track when no credentials came back.
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                Toast.makeText(this, "未获取到WLAN信息", Toast.LENGTH_SHORT).show();
                return;
            }
            // Extras are read as Serializable and cast, so the caller must put Strings under these
            // keys.
            String ssid = (String) data1.getSerializableExtra("ssid");
            String password = (String) data1.getSerializableExtra("password");

            // Only the SSID is required; a null password is passed on as is.
            if(ssid == null) {
                Toast.makeText(this, "未获取到WLAN信息", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                return;
            }
            mSsid = ssid;
            mPsk = password;
            // Goes through the handler, so the add is skipped if the activity pauses before the
            // message runs.
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK);

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.e(TAG, "handleMessage: "+ isPause + " =  " + msg.what );
        // Returning true while paused marks the message handled, so it is discarded; a failed
        // add still closes its dialog.
        if(isPause){
            if (msg.what == MSG_BLE_COMMAND_ADD_NETWORK_ERROR) {
                progressDialog.dismiss();
            }
            return  true;
        }
        // Codes without a case here, such as the scan ones, are consumed with no effect.
        switch (msg.what) {
            case MSG_BLE_COMMAND_ADD_NETWORK:
                sendNetworkAdd();
                break;
            case MSG_BLE_COMMAND_ADD_NETWORK_ERROR:
                progressDialog.dismiss();
                showToast("发送网络信息失败");
                break;
            case MSG_BLE_ACTION_CHECK_PERMISSION:
                checkBlePermission();
                break;
            case MSG_BLE_ACTION_CHECK_IS_OPENED:
                checkBluetooth();
                break;
            case MSG_BLE_ACTION_STATE:
                setBleState();
                break;
            case MSG_BLE_COMMAND_STATUS:
                getWifiState();
                break;
            case MSG_BLE_COMMAND_REMOVE_SUCCESS:
                showToast("佳测分析仪清空网络成功");
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                break;
            case MSG_BLE_COMMAND_REMOVE_FAILURE:
                showToast("佳测分析仪清空网络可能未成功，再来一次");
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                break;
            case MSG_BLE_COMMAND_STATUS_SUCCESS:
                break;
            // A failed status check retries the query after 5 s rather than rechecking the BLE
            // state.
            case MSG_BLE_COMMAND_STATUS_FAILURE:
                mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 5000);
                break;
        }
        return true;
    }

    private void setSearchingText() {
        String wifi_setting_ble_searching = String.format(getString(R.string.wifi_setting_ble_searching));
        textWifiStatus.setText(wifi_setting_ble_searching);
    }

    private void setConnectingText() {
        String wifi_setting_ble_searching = String.format(getString(R.string.wifi_setting_ble_connecting));
        textWifiStatus.setText(wifi_setting_ble_searching);
    }

    private void setConnectedText() {
        String wifi_setting_ble_searching = String.format(getString(R.string.wifi_setting_ble_searched));
        textWifiStatus.setText(wifi_setting_ble_searching);
    }

    private void setSearchTimeoutText() {
        String wifi_setting_ble_searching = String.format(getString(R.string.wifi_setting_ble_searching_more));
        textWifiStatus.setText(wifi_setting_ble_searching);
    }
    /**
     * Each call either reschedules itself or, at state 1031, moves on to the network query, so
     * exactly one polling message stays in the queue.
     */
    private void setBleState() {
        int bleState = bleClientImpl.getBleState();
        // In state 1024 the client is stopped before it is started, so the search for
        // currentDeviceCode begins afresh on each 5-second tick.
        if (bleState == 1024) {
            setSearchingText();
            bleClientImpl.stop();
            bleClientImpl.start(currentDeviceCode);
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);
            return;
        }

        if (bleState == 1025) {
            setSearchingText();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);
            return;
        }

        if (bleState == 1026) {
            setSearchTimeoutText();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);
            return;
        }

        // This is the only state that leaves the state loop; the status query that follows
        // schedules the next state check.
        if (bleState == 1031) {
            setConnectedText();
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
            return;
        }
        // Any state not matched above shows the connecting text and is checked again in 5 s.
        setConnectingText();
        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);
    }

    /**
     * Maps the device's result code to a string resource. Codes 30 and 35 share the add-waiting
     * text. Code 100 and any unknown code use the waiting template with the number filled in; for
     * example, 42 shows the template with "42".
     */
    private void showWifiStatus(int status) {
        String showMessage = null;
        if(status == 200){
            showMessage  = String.format(getString(R.string.wifi_setting_200));
        }else if(status == 30){
            showMessage  = String.format(getString(R.string.wifi_setting_add_waiting));
        }else if(status == 303){
            showMessage  = String.format(getString(R.string.wifi_setting_303));
        }else if(status == 100){
            showMessage  = String.format(getString(R.string.wifi_setting_waiting), "" + status);
        }else if(status == 35){
            showMessage  = String.format(getString(R.string.wifi_setting_add_waiting));
        }else if(status == 103){
            showMessage  = String.format(getString(R.string.wifi_setting_no_network));
        }else{
            showMessage  = String.format(getString(R.string.wifi_setting_waiting), "" + status);
        }
        if(showMessage != null) {
            textWifiStatus.setText(showMessage);
        }

    }

    private void gotoWifiAddActivity() {
        if (isBle()) {
            TestRecord testRecord = TestRecordManager.getTestRecord();
            // A test record with status 13 blocks network setup, but only when isBle() holds.
            if (testRecord != null && testRecord.getRecordTestStatus() == 13) {
                ToolUtil.buildAlertDialog(this, "提示",
                        "测试进行中，暂不能设置网络", "知道了",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();

                return;
            }
        }
        // The config screen returns ssid and password through onActivityResult with code 1806.
        if(BaseApplication.isEsp32()) {
            Intent intent = new Intent();
            intent.setClass(this, DeviceConfigEsp32Activity.class);
            startActivityForResult(intent, 1806);
        }
    }

    public void gotoDeviceScanActivity() {
        // Polling stops before the scanner opens; request code 0 gets no handling in
        // onActivityResult, so polling restarts through onResume.
        mHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        intent.putExtra("scanType", true);
        startActivityForResult(intent, 0);
    }

    private void gotoWifiHelpActivity() {
        if(BaseApplication.isEsp32()) {
            Intent intent = new Intent();
            intent.setClass(this, DeviceWifiHelpActivity.class);
            startActivity(intent);
        }
    }

    private void showNetworkRemoveDialog() {
        // Clicks are ignored unless the BLE state is 1031, the same state setBleState waits for
        // before querying the device.
        if (bleClientImpl.getBleState() != 1031) {
            return;
        }
        ToolUtil.buildAlertDialog(this, "重要提示", "该功能会清空佳测分析仪网络连接记录,需要重新设置网络，请慎重操作！",
                "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeNetwork();
                    }
                },
                "取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showDeviceMessage() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        // With no server device record, nothing is queued and the status text keeps its layout
        // default.
        if (deviceFromServer == null) {
            return;
        }
        currentDeviceCode = deviceFromServer.getDeviceNo();
        if(BaseApplication.isEsp32()) {
            findViewById(R.id.layout_wifi_remove).setVisibility(View.VISIBLE);
            // The state loop and the permission check are queued one after the other and run side
            // by side on the same handler.
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);
            //蓝牙未打开则等待蓝牙打开
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
            } else {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            }
        }
    }

    private void checkBlePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            textWifiStatus.setText(getString(R.string.wifi_setting_no_permission));
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            // The dialog's button sends the permission request, whose answer arrives in
            // onRequestPermissionsResult.
            showDialogTipUserRequestPermission();
            return;
        }
        mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
    }

    private void showDialogTipUserRequestPermission() {
        ToolUtil.buildAlertDialog(this, "提示", "塑孕需要定位权限才能够正常工作，请允许", "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(DeviceWifiSettingEsp32Activity.this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MSG_BLE_ACTION_CHECK_PERMISSION);
                    }
                }).show();

    }

    private void checkBluetooth() {
        // While Bluetooth is off, it asks the adapter to open and checks again every 5 s. Once
        // Bluetooth is on, nothing more is queued, because the state loop runs on its own.
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5000);
            return;
        }
    }
    private void getWifiState() {
        BleKitCmdUtil.getNetworkInfo().safeSubscribe(new Observer<BleNetworkInfoResult>() {
            // Kept so that this subscription can be removed from mDisposables once it ends.
            private Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                mDisposables.add(d);
            }

            @Override
            public void onNext(BleNetworkInfoResult bleNetworkInfoResult) {
                // Each result updates the status text; the next BLE state check follows 10 s
                // later, which keeps the loop going.
                showWifiStatus(bleNetworkInfoResult.getResult());
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 10000); //查询wifi 状态
            }

            @Override
            public void onError(Throwable e) {
                mDisposables.delete(disposable);
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000); //查询wifi 状态
            }

            @Override
            public void onComplete() {
                mDisposables.delete(disposable);
            }
        });
    }

    private void removeNetwork() {
        // Clears queued polling so no status query runs on the link while the NWRM command is
        // pending.
        mHandler.removeCallbacksAndMessages(null);
        BleKitCmdUtil.getBleResult("NWRM").safeSubscribe(new Observer<BleResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposables.add(d);
            }

            @Override
            public void onNext(BleResult bleResult) {
                // Only result 200 counts as success; either path then re-queries the status
                // through the handler.
                if (bleResult.getResult() == 200) {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_REMOVE_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_REMOVE_FAILURE);
                }
            }

            @Override
            public void onError(Throwable e) {
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_REMOVE_FAILURE);
            }

            @Override
            public void onComplete() {
                // Both outcomes above already queue a status query, so completion queues nothing
                // more.
            }
        });
    }

    private void sendNetworkAdd() {
        // Polling is stopped while the add command runs. It resumes from onComplete or onError.
        mHandler.removeCallbacksAndMessages(null);
        // The dialog is shown before the command is subscribed, so every outcome below must
        // dismiss it.
        progressDialog.show();
        progressDialog.setMessage("正在发送网络信息");
        BleKitCmdUtil.addNetwork(new BleNetworkAddRequest(mSsid,mPsk)).safeSubscribe(new Observer<BleResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposables.add(d);
            }

            @Override
            public void onNext(BleResult bleResult) {
                // Result 200 dismisses the dialog here; any other result sends the error message,
                // which dismisses it and shows a toast.
                if (bleResult.getResult() == 200) {
                    progressDialog.setMessage("完成发送网络信息");
                    progressDialog.dismiss();
                    showToast("发送网络信息成功");
                } else {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK_ERROR);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Besides the error message, a status query after 1 s restarts polling, because
                // onComplete will not run after onError.
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK_ERROR);
                mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000);
            }

            @Override
            public void onComplete() {
                // After a successful or rejected add, polling restarts with a status query 1 s
                // later.
                mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000);
            }
        });
    }
}
