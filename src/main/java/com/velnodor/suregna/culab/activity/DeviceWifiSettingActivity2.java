/*
 * Runs a screen that manages the Wi-Fi settings of a device reached over Bluetooth LE. It waits
 * for the BLE link, polls the device's Wi-Fi status every few seconds, and lets the user scan for
 * networks, pick or type one, send it to the device, or remove the saved one. Each step is a
 * message handled on a main-thread Handler. A command step acquires the shared BLE client, writes
 * a short command to one GATT characteristic, subscribes to notifications on that same
 * characteristic, and starts a thread that polls a field the notify callback fills. That thread
 * then posts a success, failure or next-step message, and those cases release the client and
 * schedule what follows. Long replies such as scan results and the saved-network list are read in
 * blocks of at most 1024 bytes, each checked with CRC32 and appended to commandResultBytes.
 */
package com.velnodor.suregna.culab.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.mode.WifiListNetwork;
import com.velnodor.suregna.culab.mode.WifiScanResult;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import org.xutils.common.Callback;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The activity is both the click listener for its buttons and the Handler.Callback for mHandler,
 * so every queued step is routed back into handleMessage.
 */
public class DeviceWifiSettingActivity2 extends BaseActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Shared client obtained in initView; acquire() and release() bracket every command sequence
     * sent over it.
     */
    private BleClientImpl bleClientImpl;
    private TextView textWifiStatus;
    /**
     * Filled by a finished scan-result read; sorted, serialized as JSON for the list screen, and
     * kept as a fallback when reading the saved networks fails.
     */
    private List<WifiScanResult> listWifiScanResult;
    /**
     * Saved networks parsed from the device's list reply; its SSIDs decide which scan results sort
     * to the front.
     */
    List<WifiListNetwork> listWifiListNetwork;

    /*****************************设备连接*********************************/
    private boolean mConnected = false;

    /******************************WIFI密码******************************/
    private String mSsid;       // WiFi Name
    private String mPsk;        // WiFi Password
    /**
     * The only value assigned to the security type; it becomes the third length-prefixed field of
     * the add payload.
     */
    private String mType = "wpa";

    private String currentDeviceCode;    //当前的设备码

    private ProgressDialog progressDialog;
    /**
     * Index of the next 19-byte chunk of the add payload. It is reset to 0 before each add and
     * again after the last chunk is acknowledged.
     */
    private int addIndex = 0;    //添加的index
    private String lastWifiSsid = null;

    private String lastCode = "100";
    private String lastWifiSignal = "";

    /**
     * These values are the what codes for mHandler messages, and each one names one step in
     * handleMessage. MSG_BLE_ACTION_CHECK_PERMISSION also serves as the request code of the
     * location permission request, which lets onRequestPermissionsResult match the answer.
     */
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 17;   //检查手机GPS定位权限
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 18;   //检查手机蓝牙是否打开
    private final int MSG_BLE_ACTION_STATE = 19;   //检查蓝牙的连接状态
    private final int MSG_BLE_COMMAND_STATUS = 20;   //读取Wifi的状态
    private final int MSG_BLE_COMMAND_STATUS_SUCCESS = 21;   //读取Wifi的状态成功
    private final int MSG_BLE_COMMAND_STATUS_FAILURE = 22;   //读取Wifi的状态失败
    private final int MSG_BLE_COMMAND_REMOVE_SUCCESS = 23;      //删除网络成功
    private final int MSG_BLE_COMMAND_REMOVE_FAILURE = 24;      //删除网络失败
    private final int MSG_BLE_COMMAND_SCAN = 25;      //搜索wifi
    private final int MSG_BLE_COMMAND_SCAN_RESULT = 26;      //搜索wifi结果
    private final int MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE = 27;      //搜索wifi结果值
    private final int MSG_BLE_COMMAND_SCAN_ERROR = 28;      //搜索wifi错误
    private final int MSG_BLE_COMMAND_SCAN_NOT_SUPPORT = 29;      //搜索wifi错误,不支持
    private final int MSG_BLE_COMMAND_LIST_NETWORK = 30;      //列出已保存WIFI
    private final int MSG_BLE_COMMAND_LIST_NETWORK_MESSAGE = 31;      //列出已保存WIFI的值
    private final int MSG_BLE_COMMAND_LIST_NETWORK_ERROR = 32;      //列出已保存WIFI错误
    private final int MSG_BLE_COMMAND_SCAN_RESULT_ERROR = 33;      //搜索wifi结果错误
    private final int MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE_ERROR = 34;      //搜索wifi结果错误2

    private final int MSG_BLE_COMMAND_ADD_NETWORK = 35;     //添加wifi
    private final int MSG_BLE_COMMAND_ADD_NETWORK_ERROR = 36;     //添加wifi错误
    private final int MSG_BLE_COMMAND_ADD_NETWORK_MESSAGE = 37;     //发送添加wifi的消息
    private final int MSG_BLE_COMMAND_ADD_NETWORK_SUCCESS = 38;     //添加wifi成功


    private final int MSG_BLE_COMMAND_SSID = 39;   //读取WiFi的名称


    /**
     * Bound to the main looper, so messages posted by the background check threads are handled on
     * the UI thread, where dialogs and views may be touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Reassembled reply of a block read. It starts as an empty array and grows by one block at a
     * time, so its length always equals commandGotLength.
     */
    public byte[] commandResultBytes;
    /**
     * Total reply size announced in the 8-byte header that the device sends before a block read.
     */
    public int commandResultLength;
    /**
     * Bytes accepted so far; it is also the offset of the next block request, and it advances only
     * when a block passes its CRC check.
     */
    public int commandGotLength;
    /**
     * Largest block requested at once. For a 2500-byte reply the requests are 1024, 1024 and then
     * 452 bytes.
     */
    public int commandBlockSize = 1024;
    /**
     * Name of the network the device is joined to. Null means it still has to be read with the
     * NWSD command, and any status code other than 200 clears it.
     */
    private String currentWifiSsid = null;

    /**
     * True between onPause and onResume. While it is set, handleMessage drops every message it
     * receives.
     */
    private boolean isPause = false;
    /**
     * Records that polling was pending or that a message arrived while paused, so onResume can
     * restart polling from the BLE state check.
     */
    private boolean resumePolling = false;

    /**
     * 初始化变量
     */
    private void initView() {

        // The device number from the stored server record wins; the last saved number is used only
        // when no such record exists.
        DeviceFromServer deviceFromServer = DeviceRecordManager.getDeviceFromServer(getApplicationContext());          //设备信息
        currentDeviceCode = DeviceRecordManager.getLastDeviceNo(getApplicationContext());
        if (deviceFromServer != null) {
            currentDeviceCode = deviceFromServer.getDeviceNo();
        }

        //标题
        TitleFragment frg = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);  //获得Hearder的Fragment
        frg.setTitleContent(getString(R.string.mine_news));

        ImageButton backButton = (ImageButton) findViewById(R.id.cancelButton);
        //更改图片
        backButton.setImageResource(R.drawable.returnbutton);
        //隐藏编辑的图标
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);

        TextView text_device_code = findViewById(R.id.text_device_code);
        text_device_code.setText(currentDeviceCode);

        textWifiStatus = findViewById(R.id.text_device_status);
        findViewById(R.id.layout_wifi_help).setOnClickListener(this);
        findViewById(R.id.layout_wifi_add).setOnClickListener(this);
        findViewById(R.id.layout_wifi_remove).setOnClickListener(this);

        //配置设备
        findViewById(R.id.textView_change).setOnClickListener(this);
        // The change-device button gets a listener but stays hidden, so gotoDeviceScanActivity is
        // reached only if some other code makes the button visible.
        findViewById(R.id.textView_change).setVisibility(View.GONE);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the back key cannot close the dialog; each scan, list and add path
        // dismisses it itself.
        progressDialog.setCancelable(false);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        // onDestroy and every command path use this client, so initView has to run before them.
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devce_wifi_setting);
        initView();
        // Runs after initView because it writes to textWifiStatus and may start the polling and
        // permission messages.
        showDeviceMessage();

    }

    @Override
    protected void onDestroy() {

        // Release runs only while the client is held, so leaving the screen between commands does
        // not release it a second time.
        if(bleClientImpl.isAcquired()) {
            release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isPause = true;
        // Drops every queued step and retry so no BLE command starts while the screen is hidden.
        // Pending polling is noted so onResume can start it again.
        resumePolling = mHandler.hasMessages(MSG_BLE_ACTION_STATE) || mHandler.hasMessages(MSG_BLE_COMMAND_STATUS) || mHandler.hasMessages(MSG_BLE_COMMAND_SSID);
        // Passing null removes every pending message and runnable of this handler, including
        // delayed retries.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPause = false;
        // Restarts from the BLE state check rather than the status read, because any held client
        // was released during the pause.
        if (resumePolling) {
            resumePolling = false;
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textView_change:
                gotoDeviceScanActivity();   //联网设置
                break;
            case R.id.layout_wifi_add:
                gotoWifiAddActivity();      //添加网络
                break;
            case R.id.layout_wifi_remove:
                showNetworkRemoveDialog();  //删除网络
                break;
            case R.id.layout_wifi_help:
                gotoWifiHelpActivity();     //联网帮助
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grantResults entry of 0 equals PackageManager.PERMISSION_GRANTED. If the request is
        // refused, the check runs again in 5 s, which shows the explanation dialog once more.
        if (requestCode == MSG_BLE_ACTION_CHECK_PERMISSION) {
            //如果允许了APP的定位权限，则检查蓝牙
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);

            } else {
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5 * 1000);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 belongs to the QR scan started by gotoDeviceScanActivity, which also
        // cleared the handler queue.
        if (requestCode == 0) { //扫码返回的设备
            if (data == null) {
                Toast.makeText(this, R.string.toast_device_none_text_1, Toast.LENGTH_SHORT).show();
                // Re-reading the stored device restarts the BLE polling that
                // gotoDeviceScanActivity stopped.
                showDeviceMessage();
            } else {
                String deviceCode = (String) data.getSerializableExtra("deviceCode");
                //服务器上没有这个设备
                if (deviceCode == null) {
                    Toast.makeText(this, R.string.toast_device_none_text_1, Toast.LENGTH_SHORT).show();
                } else {
                    // A scanned code that matches the current one in any letter case skips the
                    // server check.
                    if (!deviceCode.equalsIgnoreCase(currentDeviceCode)) {
                        deviceVerifyByHttp(deviceCode);
                    }
                }
            }

        } else if (requestCode == 1) {  //返回WiFi信息
            //扫码返回设置WIFI信息
            if (data == null) {
                // Request code 1 comes from the network list or the manual entry screen. With no
                // result the status polling resumes right away.
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                Toast.makeText(this, R.string.toast_wifi_text_1, Toast.LENGTH_SHORT).show();
            } else {
                //返回wifi的ssid和密码
                String ssid = (String) data.getSerializableExtra("ssid");
                String password = (String) data.getSerializableExtra("password");

                if (ssid == null) {
                    Toast.makeText(this, R.string.toast_wifi_text_1, Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                } else {
                    // The credentials stay in fields because MSG_BLE_COMMAND_ADD_NETWORK_MESSAGE
                    // rebuilds the payload from them for every chunk.
                    mSsid = ssid;
                    mPsk = password;
                    // Chunking must start at index 0, since the device checks each chunk by the
                    // index echoed in its reply.
                    addIndex = 0;
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK);
                }
            }
        }
    }

    /**
     * Central step machine. Every case either starts a BLE command, whose check thread later posts
     * the result code, or reacts to such a result by releasing the client and queuing the next
     * step, so the flow moves one message at a time.
     */
    @Override
    public boolean handleMessage(Message msg) {

        Log.e(TAG,"handleMessage: "+isPause+" =  " + msg.what);
        // While paused, every message is consumed and dropped, including results posted by check
        // threads after onPause cleared the queue. A held client is released and polling starts
        // again on resume.
        if(isPause) {
            if (bleClientImpl.isAcquired()) {
                release();
            }
            resumePolling = true;
            return true;
        }
        switch (msg.what) {
            case MSG_BLE_ACTION_STATE:
                setBleState();
                break;
            case MSG_BLE_ACTION_CHECK_PERMISSION:
                checkBlePermission();
                break;
            case MSG_BLE_ACTION_CHECK_IS_OPENED:
                checkBluetooth();
                break;
            case MSG_BLE_COMMAND_STATUS:    //读取Wifi的状态
                getWifiState();
                break;
            case MSG_BLE_COMMAND_STATUS_SUCCESS:
                release();
                showWifiStatus(resultWifiState);    //显示状态
                // The status reply is searched anywhere for "200". When it is found and no SSID is
                // known yet, the SSID is read in 5 s, and CheckSsid then queues the next status
                // read; otherwise the status is polled again in 5 s.
                if (resultWifiState != null && resultWifiState.contains("200") && currentWifiSsid == null) {
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_SSID, 1000 * 5);   //读取SSID
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000 * 5);
                }
                break;
            // Posted by CheckWifiState when no notification arrives within 2 s. The client is
            // freed and polling keeps its 5-second rhythm.
            case MSG_BLE_COMMAND_STATUS_FAILURE:
                release();
                mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000 * 5);
                break;
            case MSG_BLE_COMMAND_REMOVE_SUCCESS:
                release();
                showToast(R.string.toast_wifi_text_2);
                // Success and failure of a removal both reread the status at once so that the
                // status text shows the device's new state.
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
                break;
            case MSG_BLE_COMMAND_REMOVE_FAILURE:
                release();
                showToast(R.string.toast_wifi_text_3);
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);  //重新读取Wifi的配置
                break;
            case MSG_BLE_COMMAND_SCAN:
                showNetworkAddDialog();     //显示添加网络对话框
                break;
            // A scan reply that is not the expected 8-byte header, or no reply at all, still goes
            // on to request the scan results, so only the later result read decides whether the
            // scan failed.
            case MSG_BLE_COMMAND_SCAN_RESULT:
            case MSG_BLE_COMMAND_SCAN_ERROR:
                doSendScanResultCommand();  //读取搜索结果
                break;
            case MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE: {
                // Block-read loop. getCommandResultData asks for the next block, and
                // CheckScanResultContent posts this message again when the block has arrived. A
                // block that failed its CRC is not appended, so the same offset is requested once
                // more.
                if (commandGotLength < commandResultLength) {
                    int size = commandBlockSize;
                    // The last block is trimmed to the remaining bytes. With 2500 total and 2048
                    // received, size becomes 452.
                    if (commandGotLength + commandBlockSize > commandResultLength) {
                        size = commandResultLength - commandGotLength;
                    }
                    getCommandResultData(size);

                } else {
                    // Client is kept here because the saved-network command runs next under the
                    // same acquisition; it is released only once that command ends.
                    List<WifiScanResult> listWifiScanResult = Culab.phraseScanResult(commandResultBytes);
                    if (listWifiScanResult.size() > 0) {
                        this.listWifiScanResult = listWifiScanResult;
                        mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK);    //列出已配置的Wifi
                    } else {
                        // Parsing produced nothing, so the flow skips the saved-network read and
                        // opens manual entry.
                        release();
                        progressDialog.dismiss();
                        gotoNetworkAddActivity();   //跳转到手动添加网络
                    }
                }
                break;
            }
            case MSG_BLE_COMMAND_SCAN_RESULT_ERROR:
            case MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE_ERROR:
                release();
                // A scan can fail before or after the dialog is shown, so it is dismissed only
                // when visible.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showDialogScanError();
                break;
            case MSG_BLE_COMMAND_SCAN_NOT_SUPPORT:      //不支持
                release();
                progressDialog.dismiss();
                gotoNetworkAddActivity();      //手动输入
                break;
            case MSG_BLE_COMMAND_LIST_NETWORK:
                doSendListNetworkCommand();
                break;
            case MSG_BLE_COMMAND_LIST_NETWORK_MESSAGE: {
                // Same block loop as the scan results, with CheckListNetworkContent posting this
                // message and its own flag marking each block.
                if (commandGotLength < commandResultLength) {
                    int size = commandBlockSize;
                    if (commandGotLength + commandBlockSize > commandResultLength) {
                        size = commandResultLength - commandGotLength;
                    }
                    getCommandListResultData(size);

                } else {
                    // The whole list has arrived, so the client held since the scan started is
                    // released before the next screen opens.
                    release();
                    List<WifiListNetwork> listWifiListNetwork = Culab.phraseListNetwork(commandResultBytes);
                    if (listWifiListNetwork.size() > 0) {
                        this.listWifiListNetwork = listWifiListNetwork;
                        progressDialog.dismiss();
                        gotoNetworkAddListActivity();   //跳转到Wifi列表
                    } else {
                        progressDialog.dismiss();
                        gotoNetworkAddActivity();   //跳转到手动添加网络
                    }
                }
                break;
            }
            case MSG_BLE_COMMAND_LIST_NETWORK_ERROR:
                release();
                // If reading the saved networks fails, the scan results are still offered alone,
                // and manual entry is used only when there are none.
                if (listWifiScanResult != null && listWifiScanResult.size() > 0) {
                    progressDialog.dismiss();
                    gotoNetworkAddListActivity();   //只显示扫描到的Wifi
                } else {
                    progressDialog.dismiss();
                    gotoNetworkAddActivity();   //跳转到手动添加网络
                }
                break;
            case MSG_BLE_COMMAND_ADD_NETWORK:       //添加网络
                sendNetworkAdd();
                break;
            case MSG_BLE_COMMAND_ADD_NETWORK_ERROR:
                release();
                progressDialog.dismiss();
                showToast(R.string.toast_wifi_text_6);
                break;
            case MSG_BLE_COMMAND_ADD_NETWORK_MESSAGE: {
                // Payload is rebuilt on every chunk from mSsid, mPsk and mType, so those fields
                // must not change while an add is running.
                byte[] sendByteData = getSendMessage(mSsid, mPsk, mType);

                // Chunk count is the payload length divided by 19 and rounded up. A 30-byte
                // payload gives 1 + 1 = 2 chunks, and a 38-byte payload gives exactly 2.
                int total = sendByteData.length / 19 + (sendByteData.length % 19 > 0 ? 1 : 0);
                // Tested before the general case, so the final chunk is sized to the remainder.
                // For 30 bytes at index 1 that is 30 - 19 + 1 = 12 bytes: the index byte plus 11
                // payload bytes. For 38 bytes it is a full 20.
                if (addIndex == total - 1) {
                    byte[] dataNew = new byte[sendByteData.length - addIndex * 19 + 1];
                    dataNew[0] = (byte) addIndex;
                    System.arraycopy(sendByteData, addIndex * 19, dataNew, 1, dataNew.length - 1);
                    sendAddNetworkMessage(dataNew, addIndex, total);
                    addIndex++;
                } else if (addIndex < total) {
                    // Chunks before the last are 20 bytes: one index byte and 19 payload bytes
                    // taken from offset addIndex * 19.
                    byte[] dataNew = new byte[20];
                    dataNew[0] = (byte) addIndex;
                    System.arraycopy(sendByteData, addIndex * 19, dataNew, 1, dataNew.length - 1);
                    sendAddNetworkMessage(dataNew, addIndex, total);
                    addIndex++;
                } else {
                    // Reached when addIndex equals total, meaning every chunk was acknowledged.
                    // The client is freed and the status is read in 2 s to show the result.
                    release();
                    addIndex = 0;
                    progressDialog.setMessage(getString(R.string.toast_wifi_text_4));
                    progressDialog.dismiss();
                    showToast(R.string.toast_wifi_text_5);
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 2 * 1000);  //已完成设置
                }
                break;
            }
            case MSG_BLE_COMMAND_SSID: {
                getSsid();
                break;
            }
        }
        // Returning true marks every message as handled, including unknown codes.
        return true;
    }

    /**
     * The four status setters put a fixed string into textWifiStatus; String.format gets no
     * arguments here.
     */
    private void setSearchingText() {
        String msg = String.format(getString(R.string.wifi_setting_ble_searching));
        textWifiStatus.setText(msg);
    }

    private void setConnectingText() {
        String msg = String.format(getString(R.string.wifi_setting_ble_connecting));
        textWifiStatus.setText(msg);
    }

    private void setConnectedText() {
        String msg = String.format(getString(R.string.wifi_setting_ble_searched));
        textWifiStatus.setText(msg);
    }

    private void setSearchTimeoutText() {
        String msg = String.format(getString(R.string.wifi_setting_ble_searching_more));
        textWifiStatus.setText(msg);
    }

    /**
     * Polls the BLE client every 5 s until the state is 1031, then switches to reading the Wi-Fi
     * status at once. Every other state keeps the loop running.
     */
    private void setBleState() {
        int state = bleClientImpl.getBleState();
        if (state == 1024) {    //蓝牙未开始搜索
            setSearchingText();
            // Stops any running search before starting one for currentDeviceCode, so a changed
            // device number takes effect.
            bleClientImpl.stop();
            bleClientImpl.start(currentDeviceCode);
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);   //继续搜索
        } else if (state == 1025) {    //正在搜索
            setSearchingText();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);   //继续搜索
        } else if (state == 1026) {    //搜索超时
            setSearchTimeoutText();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);   //继续搜索
        } else if (state == 1031) {    //已连接
            setConnectedText();
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS);
        } else {
            setConnectingText();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);   //继续搜索
        }
    }

    // 显示Wifi状态
    private void showWifiStatus(String state) {
        // The reply must contain "NWST" and be at least 7 characters long. Characters 4 to 6 form
        // the code, so "NWST101" gives the code "101", which is then formatted into the waiting
        // text.
        String msg = null;
        if (state != null && !state.isEmpty() && state.contains("NWST")) {
            if (state.length() >= 7) {
                String code = state.substring(4, 7);

                // Any code other than 200 forgets the SSID, so it is read again the next time 200
                // appears.
                if (!code.contains("200")) {
                    currentWifiSsid = null; //当前需要重新获取
                }

                // Checks run on the whole reply and not only on the code, in this order, and the
                // first match sets the text. Any other code falls through to the waiting text with
                // that code formatted in.
                if (state.contains("200")) {
                    msg = String.format(getString(R.string.wifi_setting_200));
                } else if (state.contains("400")) {
                    msg = String.format(getString(R.string.wifi_setting_400));
                } else if (state.contains("300")) {
                    msg = String.format(getString(R.string.wifi_setting_add_waiting));
                } else if (state.contains("303")) {
                    msg = String.format(getString(R.string.wifi_setting_303));
                } else if (state.contains("101") || state.contains("100")) {
                    msg = String.format(getString(R.string.wifi_setting_waiting), code);
                } else if (state.contains("301")) {
                    msg = String.format(getString(R.string.wifi_setting_add_waiting));
                } else if (state.contains("103")) {
                    msg = String.format(getString(R.string.wifi_setting_no_network));
                } else {
                    msg = String.format(getString(R.string.wifi_setting_waiting), code);
                }
                if (msg != null) {
                    textWifiStatus.setText(msg);
                }

            }
        }

    }


    /**
     * 跳转到Wifi扫描结果列表
     */
    public void gotoNetworkAddListActivity() {
        // Sorting runs first so that saved networks lead the list. Each list is passed as a
        // fastjson string, and the selected network comes back in onActivityResult under request
        // code 1.
        Intent intent = new Intent();
        sort();
        if (listWifiScanResult != null) {
            intent.putExtra("scan_result", JSON.toJSONString(listWifiScanResult));
        }
        if (listWifiListNetwork != null) {
            intent.putExtra("list_network", JSON.toJSONString(listWifiListNetwork));
        }

        if (currentWifiSsid != null) {
            intent.putExtra("current_ssid", currentWifiSsid);
        }
        intent.setClass(this, DeviceWifiScanResultActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Moves scan results whose SSID matches a saved network, in any letter case, to the front in
     * saved-network order. Scan [A,B,C] with saved [C,A]: C at index 2 moves to 0, giving [C,A,B]
     * with pos 1; A at index 1 stays and pos becomes 2.
     */
    private void sort() {

        // Does nothing unless both lists have been read.
        if(listWifiListNetwork != null && listWifiScanResult != null) {

            // pos counts the results already placed at the front and is the slot for the next
            // match.
            int pos = 0;
            for(WifiListNetwork wifiListNetwork:listWifiListNetwork) {
                Log.e(TAG,"sort0: "+wifiListNetwork.getSsid());
                for(int i=0;i<listWifiScanResult.size();i++) {
                    Log.e(TAG,"sort1: "+i+"|"+listWifiScanResult.get(i).getSsid());
                    // Each saved network is matched only once, with the first equal scan entry,
                    // because of the break.
                    if(wifiListNetwork.getSsid().equalsIgnoreCase(listWifiScanResult.get(i).getSsid())) {
                        // A match that is already in its slot is left in place.
                        if(i > pos) {
                            Log.e(TAG,"sort2: "+listWifiScanResult.get(i).getSsid());
                            WifiScanResult wifiScanResult = listWifiScanResult.get(i);
                            listWifiScanResult.remove(i);
                            listWifiScanResult.add(pos,wifiScanResult);
                        }
                        // A match in front of pos was placed by an earlier saved network with the
                        // same SSID and does not advance pos.
                        if(i >= pos) {
                            pos++;
                        }
                        break;
                    }
                }
            }
        }
    }


    /**
     * 添加一个WiFi
     */
    private void gotoWifiAddActivity() {
        // isBle comes from the base class. When the current test record has status 13, only an
        // information dialog is shown and no add starts.
        if (isBle()) {  //蓝牙设备
            TestRecord testRecord = TestRecordManager.getTestRecord();
            if (testRecord != null) {
                if (testRecord.getRecordTestStatus() == 13) {
                    ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.toast_wifi_text_5), getString(R.string.dialog_button_known), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).show();

                    return;
                }
            }
        }
        // Nothing happens without a device record. Sub type 1 scans over BLE, sub type 0 opens the
        // first configuration screen, and any other combination is ignored.
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            return;
        }
        if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
            showNetworkAddDialog();
        } else if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 0) {
            gotoNextActivity(this.getClass().getName(), DeviceConfigFirstActivity.class.getName());
        }
    }

    /**
     * Manual entry screen; its result comes back to onActivityResult under request code 1 like the
     * list screen.
     */
    public void gotoNetworkAddActivity() {
        Intent intent = new Intent();
        intent.setClass(this, DeviceNetworkActivity.class);
        startActivityForResult(intent, 1);
    }

    public void gotoDeviceScanActivity() {
        // Stops all polling while the camera scan runs. onActivityResult restarts it through
        // showDeviceMessage or saveDevice.
        mHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        intent.putExtra("scanType", true);
        startActivityForResult(intent, 0);
    }

    private void gotoWifiHelpActivity() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            return;
        }
        // Help opens only for Wi-Fi devices; other connection types get no response to the button.
        if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            Intent intent = null;
            intent = new Intent();
            intent.setClass(this, DeviceWifiHelpActivity.class);
            startActivity(intent);
        }
    }

    private  void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * 扫描或输入Wifi信息
     */
    private void showDialogScanError() {
        // The retry button posts MSG_BLE_COMMAND_SCAN, which clears the queue and acquires the
        // client again. The other button goes to manual entry.
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.dialog_text_5), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN);    //重新开始请求搜索
            }
        }, getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoNetworkAddActivity();   //跳转到手动添加网络
            }
        }).show();

    }

    /**
     * 删除Wifi网络弹出对话框
     */
    private void showNetworkRemoveDialog() {
        // Removal is offered only in state 1031, the state that setBleState treats as connected.
        if (bleClientImpl.getBleState() != 1031) {   //蓝牙未连接
            return;
        }
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_wifi_remove_title), getString(R.string.dialog_wifi_remove_text), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                removeNetwork();
            }
        }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 保存扫描到的设备到手机APP
     *
     * @param deviceNo
     */
    private void saveDevice(int deviceConnType, String deviceNo, int deviceSubConnType) {

        // The connection types are stored in the local user record only when one exists; the
        // device number is shown and saved in any case.
        UserInfoService userInfoService = new UserInfoService(getApplicationContext());         //数据库使用
        UserInfo userInfo = userInfoService.queryUserInfo();
        if (userInfo != null) {
            userInfo.setDeviceConnType(deviceConnType);
            userInfo.setDeviceSubConnType(deviceSubConnType);       //保存子类别
            userInfoService.modifyUserInfo(userInfo);
        }

        TextView text_device_code = findViewById(R.id.text_device_code);
        text_device_code.setText(deviceNo); //设备ID

        DeviceRecordManager.setLastDeviceNo(getApplicationContext(), deviceNo);

        // Wi-Fi devices start the TCP client with the new number.
        if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            TcpClientImpl.getInstance(getApplicationContext()).start(deviceNo); //启动TCP
        }
        // Only Wi-Fi devices of sub type 1 restart the BLE search with the new number; every other
        // case just stops it.
        if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceSubConnType == 1) {

            BleClientImpl.getInstance(getApplicationContext()).stop();
            BleClientImpl.getInstance(getApplicationContext()).start(deviceNo); //启动蓝牙
        } else {
            BleClientImpl.getInstance(getApplicationContext()).stop(); //关闭蓝牙并停止搜索
        }

        showDeviceMessage();
    }

    /**
     * 显示设备的信息
     */
    private void showDeviceMessage() {
        // Reads the device record from BaseApplication, not from DeviceRecordManager, and does
        // nothing when there is none.
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            return;
        }
        currentDeviceCode = deviceFromServer.getDeviceNo();
        // Bluetooth-type devices only get a status text; the remove option is hidden and no
        // polling starts.
        if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_BT) {    //TCP联网
            textWifiStatus.setText(R.string.wifi_setting_device1);
            findViewById(R.id.layout_wifi_remove).setVisibility(View.GONE);
        } else if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 1) {
            // This is the only branch that starts BLE work. The state loop and the permission or
            // Bluetooth check are queued together and run side by side.
            findViewById(R.id.layout_wifi_remove).setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);    //开始搜索设备
            // From API level 23 on, location permission is checked first, and the Bluetooth check
            // follows once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //如果手机在6.0之上
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION); //检查APP的 GPS的权限
            } else {    //如果手机是5.1之下的
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            }
        } else if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 0) {
            // Wi-Fi devices of sub type 0 show a fixed text and hide removal, without any BLE
            // polling.
            findViewById(R.id.layout_wifi_remove).setVisibility(View.GONE);
            String msg = String.format(getString(R.string.wifi_setting_device2));
            textWifiStatus.setText(msg);

        }
    }


    /**
     * 检查是否允许APP的定位权限
     */
    private void checkBlePermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without coarse location the status line explains why, and the dialog asks for the
        // permission; the answer arrives in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //没有允许APP的定位权限
            textWifiStatus.setText(getString(R.string.wifi_setting_no_permission));
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            showDialogTipUserRequestPermission();   //提示要权限

        } else {
            //定位权限已允许
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
        }

    }

    /**
     * 提示让手机打开APP的定位权限
     */
    private void showDialogTipUserRequestPermission() {
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.wifi_setting_no_permission), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(DeviceWifiSettingActivity2.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},   //申请此权限
                        MSG_BLE_ACTION_CHECK_PERMISSION);
            }
        }).show();
    }

    /**
     * 检查蓝牙的状态,如果没打开则打开
     */
    private void checkBluetooth() {
        // Asks the system to turn Bluetooth on and checks again every 5 s until it is on. Once it
        // is on, nothing more is queued from here, since the state loop runs on its own.
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth(); //如果没有打开，则打开
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5000); //5秒后继续检查
        }
    }

    /**
     * 开始扫描设备周围的Wifi
     */
    private void showNetworkAddDialog() {
        // Clears queued polling so no status read can start between the scan steps.
        mHandler.removeCallbacksAndMessages(null);

        if(acquire()) {
            doSendScanCommand();    //请求扫描命令
        } else {
            // If the client cannot be acquired, the scan is dropped and status polling resumes in
            // 5 s.
            mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 5000);

        }
    }

    /**
     * 验证设备的设置方式
     */
    private void deviceVerifyByHttp(String deviceCode) {
        // Asks the server about the scanned device number, using the token of the user from
        // getUser_2.
        String token = BaseApplication.getUser_2().getToken();
        HttpClient4Server.getDeviceStatus(PhoneUtils.getHeader(getApplicationContext(), null, token, deviceCode), deviceCode, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus success： " + result);
                // Only replies whose connection type is Wi-Fi or Bluetooth are stored and applied
                // through saveDevice; anything else shows a server-error toast.
                DeviceFromServer deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);
                if (deviceFromServer != null) {
                    int deviceconnType = deviceFromServer.getDeviceConnType();
                    if (deviceconnType == UserInfo.DEVICE_CONN_TYPE_WIFI || deviceconnType == UserInfo.DEVICE_CONN_TYPE_BT) {   //蓝牙或TCP连接
                        DeviceRecordManager.setDeviceFromServer(getApplicationContext(), deviceFromServer);
                        //修改连接的状态
                        saveDevice(deviceconnType, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());
                    } else {
                        //显示信息
                        showToast(R.string.test_home_tip_server_error);
                    }
                } else {
                    //显示信息
                    showToast(R.string.test_home_tip_server_error);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //token过期处理
                if(ex.toString().contains("401")) {
                    // Errors whose text contains "401" open the login screen; other errors and
                    // cancellations are ignored.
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

    private boolean acquire() {

        // A RemoteException counts as not acquired, and callers then retry later.
        try {
            return bleClientImpl.acquire();
        } catch (RemoteException e) {
            e.printStackTrace();

        }
        // Callers treat false as a busy client and queue a later retry instead of sending.
        return false;
    }

    /**
     * A RemoteException from release is only printed, so callers always carry on with their next
     * step.
     */
    private void release() {
        try {
            bleClientImpl.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private byte[] wpaCmdListNetworkResult;
    /**
     * Last notification received after the saved-network request; null until the device replies.
     */
    private byte[] wpaListNetworkResult;
    /**
     * Header reply to WPACscan; CheckScan waits for it to become non-null.
     */
    private byte[] wpaScanResult;
    /**
     * Header reply to the scan-result request; it carries the total length for the block read.
     */
    private byte[] wpaScanResultResult;

    /**
     * 获取WiFi的状态
     */
    private String resultWifiState;  //设置用户Wifi后的返回信息

    private void getWifiState() {
        // If the client is busy, the flow falls back to the BLE state check in 5 s, which leads
        // back to this status read once connected.
        if(acquire()) {
            doGetWifiState();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_STATE, 5000);
        }
    }

    /**
     * Writes NWST and stores the notification as text in resultWifiState, the field that
     * CheckWifiState watches. The field is cleared first so that only a reply to this request
     * counts.
     */
    private void doGetWifiState() {
        resultWifiState = null;  //设置用户Wifi后的返回信息
        if (BleManager.isUseful()) {

            // Every command first removes the subscription left by the previous one, then writes,
            // then subscribes again with its own listener on the same characteristic.
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //发送Wifi信息到设备
            String text = "NWST";
            // String.getBytes uses the platform default charset; the four ASCII letters give four
            // bytes.
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    text.getBytes(),
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收到了的用户Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // Each notification replaces the previous one, so the last packet
                            // received within the wait is what gets shown.
                            resultWifiState = new String(value);
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // CheckWifiState polls for up to 2 s and then posts success or failure.
            new CheckWifiState().start();
        } else {   //连接设备失败

            // With no usable BLE link the client is freed and the connection check starts again at
            // once.
            release();
            //重新检查蓝牙状态
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);
        }
    }

    private void removeNetwork() {
        // Clears the queue so that polling cannot interleave with the removal.
        mHandler.removeCallbacksAndMessages(null);
        if(acquire()) {
            doNetworkRemove();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000*2);
        }
    }
    //删除Wifi信息
    private String resultWifiRemove = null;   //删除的Wifi信息反馈

    /**
     * Sends NWRM and keeps the notification text. CheckWifiRemove accepts only a reply containing
     * NWRMOK within 5 s and treats anything else as failure.
     */
    private void doNetworkRemove() {
        resultWifiRemove = null;   //删除的Wifi信息反馈
        if (BleManager.isUseful()) {
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            String text = "NWRM";
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    text.getBytes(),
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收到了的用户Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            resultWifiRemove = new String(value);
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            new CheckWifiRemove().start();
        } else {
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }
    }

    /**
     * 发送扫描命令
     */
    private void doSendScanCommand() {
        if (BleManager.isUseful()) {
            // Cleared before sending so that CheckScan sees only the reply to this scan.
            wpaScanResult = null;//开始扫描Wifi
            progressDialog.setMessage(getString(R.string.toast_wifi_text_7));
            // The dialog stays open through the scan, result and list reads and is dismissed by
            // the case that ends that chain.
            progressDialog.show();
            //先取消获取信息
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

            String text = "WPACscan";
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    text.getBytes(),
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收扫描到的Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // The raw bytes are kept; CheckScan tells the 8-byte header from a
                            // NOCOMMAND text by its length.
                            wpaScanResult = value;

                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // CheckScan waits up to 2 s for the header.
            new CheckScan().start();    //接受扫码数据
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);
        }
    }

    /**
     * 发送读取扫描结果命令
     */
    private void doSendScanResultCommand() {
        // Cleared before the request so that CheckScanResult waits for this reply and not an older
        // one.
        wpaScanResultResult = null;//请求扫描结果
        if (BleManager.isUseful()) {
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            String text = "WPACscan_result";
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    text.getBytes(),
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收扫描到的Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            wpaScanResultResult = value;
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // CheckScanResult reads the total length from the header and starts the block loop.
            new CheckScanResult().start();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }
    }

    /**
     * Holds one block as it arrives: readSize data bytes followed by a 4-byte CRC.
     */
    byte[] fileResponse;
    /**
     * Bytes of the current block received so far, summed over the notification packets.
     */
    int responseLength;

    /**
     * 读取命令的内容
     *
     * @param readSize
     */
    private void getCommandResultData(final int readSize) {
        // The flag is cleared before the request; the notify callback sets it once the block is
        // complete or has overrun.
        isGetScanResultOk = false;
        int offset = commandGotLength;
        // The 8-byte request is the offset followed by the size, each converted by
        // Culab.intToBytes. The second block of a 2500-byte reply asks for offset 1024, size 1024.
        byte buff[] = new byte[4 + 4];
        System.arraycopy(Culab.intToBytes(offset), 0, buff, 0, 4);
        System.arraycopy(Culab.intToBytes(readSize), 0, buff, 4, 4);
        // Sized for the data plus its trailing 4-byte checksum, so a 452-byte block expects 456
        // bytes in total.
        fileResponse = new byte[4 + readSize];
        responseLength = 0;
        if (BleManager.isUseful()) {
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    buff,
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                        }
                    });
            //接收扫描到的Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // Packets are appended until they add up to exactly 4 + readSize.
                            if (responseLength + value.length < 4 + readSize) {
                                System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                                responseLength = responseLength + value.length;
                            } else if (responseLength + value.length == 4 + readSize) {
                                System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                                responseLength = responseLength + value.length;
                                //数据结束，校验数据
                                CRC32 crc = new CRC32();
                                // The CRC32 of the data part, cast to int to keep its low 32 bits,
                                // is compared with the int that Culab.bytesToInt reads from the 4
                                // bytes after the data.
                                crc.update(fileResponse, 0, readSize);
                                int crcValue = (int) crc.getValue();
                                // A block whose checksum differs is dropped, so commandGotLength
                                // stays put and the loop requests the same offset again.
                                if (crcValue == Culab.bytesToInt(fileResponse, readSize)) {
                                    appendCommandResult(fileResponse, readSize);
                                }
                                responseLength = 0;
                                isGetScanResultOk = true;
                            } else {
                                isGetScanResultOk = true;
                            }
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });
            // CheckScanResultContent allows 5 s per block before reporting an error.
            new CheckScanResultContent().start();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }

    }

    /**
     * 发送读取已经保存的Wifi命令
     */
    private void doSendListNetworkCommand() {
        // Cleared first so that CheckListNetwork reacts only to the reply to this request.
        wpaListNetworkResult = null;//开始获取
        if (BleManager.isUseful()) {
            //先取消获取信息
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            // The command text is sent exactly as written, including its trailing space.
            String text = "WPAClist_network ";
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    text.getBytes(),
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收已保存的Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            wpaListNetworkResult = value;
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // CheckListNetwork waits up to 2 s for the 8-byte length header.
            new CheckListNetwork().start(); //查询Wifi消息
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }

    }

    /**
     * Set by the scan-result block callback and polled by CheckScanResultContent.
     */
    private boolean isGetScanResultOk = false;
    /**
     * Same role as isGetScanResultOk for the saved-network block reads.
     */
    private boolean isGetListNetworkOk = false;

    /**
     * 将收到的分块数据追加到命令结果中，缓冲区随实际收到的数据增长
     */
    private void appendCommandResult(byte[] data, int size) {
        // Grows the buffer to commandGotLength + size before copying. After blocks of 1024 and 452
        // bytes it holds 1476 bytes. commandResultBytes must be non-null, which the check threads
        // ensure by setting it to an empty array.
        commandResultBytes = Arrays.copyOf(commandResultBytes, commandGotLength + size);
        System.arraycopy(data, 0, commandResultBytes, commandGotLength, size);
        commandGotLength += size;
    }

    /**
     * 分块读取已保存的wifi的内容
     *
     * @param readSize
     */
    private void getCommandListResultData(final int readSize) {
        // Mirrors getCommandResultData for the saved-network reply, using isGetListNetworkOk and
        // CheckListNetworkContent instead of the scan-result flag and checker.
        isGetListNetworkOk = false;
        int offset = commandGotLength;
        byte buff[] = new byte[4 + 4];
        System.arraycopy(Culab.intToBytes(offset), 0, buff, 0, 4);
        System.arraycopy(Culab.intToBytes(readSize), 0, buff, 4, 4);
        fileResponse = new byte[4 + readSize];
        responseLength = 0;
        if (BleManager.isUseful()) {
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    buff,
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                        }
                    });
            //在此处处理数据接收
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {

                            //处理数据
                            if (responseLength + value.length < 4 + readSize) {
                                // Packets are collected and checked in the same way: exactly 4 +
                                // readSize bytes, a CRC over the data, and a dropped block if it
                                // does not match.
                                System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                                responseLength = responseLength + value.length;
                            } else if (responseLength + value.length == 4 + readSize) {
                                System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                                responseLength = responseLength + value.length;
                                //数据结束，校验数据
                                CRC32 crc = new CRC32();
                                crc.update(fileResponse, 0, readSize);
                                int crcValue = (int) crc.getValue();
                                if (crcValue == Culab.bytesToInt(fileResponse, readSize)) {
                                    appendCommandResult(fileResponse, readSize);
                                }
                                responseLength = 0;
                                isGetListNetworkOk = true;
                            } else {
                                isGetListNetworkOk = true;
                            }
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });
            new CheckListNetworkContent().start();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }

    }

    /**
     * 发送添加Wifi网络
     */
    private void sendNetworkAdd() {
        // Clears the queue so that no status poll interferes with the add sequence.
        mHandler.removeCallbacksAndMessages(null);
        if(acquire()) {
            doSendAddNetworkCommand();
        } else {
            // If the client is busy, the add is dropped and the status is read again in 2 s.
            mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000*2);
        }
    }

    /**
     * Text of the latest reply to the NWAD header; CheckWifiAdd waits for it to contain NWADOK.
     */
    private String resultWifiAdd;
    private void doSendAddNetworkCommand() {
        resultWifiAdd = null;
        if (BleManager.isUseful()) {
            byte[] sendByteData = getSendMessage(mSsid, mPsk, mType);
            // Payload and chunk count are computed the same way as in the handler, so the count
            // announced to the device matches the number of chunks sent.
            int total = sendByteData.length / 19 + (sendByteData.length % 19 > 0 ? 1 : 0);
            //添加网络的命令
            byte[] NWADData = new byte[5];
            // The header is 5 bytes: the ASCII letters NWAD followed by the chunk count in one
            // byte. A 30-byte payload sends the count 2.
            byte[] NWADStr = "NWAD".getBytes();
            System.arraycopy(NWADStr, 0, NWADData, 0, NWADStr.length);
            NWADData[4] = (byte) total;

            progressDialog.setTitle(getString(R.string.toast_wifi_text_8));
            progressDialog.setMessage(getString(R.string.toast_wifi_text_9));
            progressDialog.show();  //显示进度正在添加

            //先取消获取信息
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    NWADData,
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收到了的用户Wifi的信息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            resultWifiAdd = new String(value);
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // The first chunk is sent only after CheckWifiAdd sees NWADOK; otherwise the add fails
            // after 5 s.
            new CheckWifiAdd().start();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }
    }

    /**
     * Reply that acknowledges the chunk now being sent; CheckWifiAddMessage waits for it to become
     * non-null.
     */
    private byte[] lastReceive = null;

    /**
     * 发送添加Wifi的消息
     *
     * @param message 消息内容
     */
    private void sendAddNetworkMessage(final byte[] message, final int round, int total) {
        // The dialog shown by doSendAddNetworkCommand stays open, and only its message changes for
        // the chunk phase.
        progressDialog.setMessage(getString(R.string.toast_wifi_text_10));
        // Cleared before each chunk so that an earlier chunk's acknowledgement cannot count for
        // this one.
        lastReceive = null;
        if (BleManager.isUseful()) {
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    message,
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            //接收到了的Wifi消息
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // Byte 0 of a reply is the chunk index the device echoes back.
                            byte index = value[0];  //第一个是index

                            // Only the first reply whose index equals this round is kept, and
                            // replies for other chunks are ignored.
                            if (lastReceive == null && index == round) {   //如果没有回复，并且回复正确，设置回复已经成功的状态
                                lastReceive = value;
                            }
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // CheckWifiAddMessage gives each chunk 5 s. On success it posts the next-chunk
            // message, and addIndex has already been advanced.
            new CheckWifiAddMessage().start();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(R.string.countDownTest_device_connect_failure);
            release();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATE);

        }
    }

    /**
     * 获取SSID
     */
    private void getSsid() {
        // If the client is busy, the name is not read and the status is polled again in 5 s.
        if(acquire()) {
            doGetSsid();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000*5);
        }
    }

    private void doGetSsid() {
        // Cleared before the request so that CheckSsid waits for a fresh name.
        currentWifiSsid = null;     //当前的SSID
        if (BleManager.isUseful()) {
            //先取消获取信息
            bleClientImpl.getBluetoothClient().unnotify(
                    BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            String text = "NWSD";
            //发送Wifi信息到设备
            bleClientImpl.getBluetoothClient().write(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    text.getBytes(),
                    new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });


            //接收当前Wifi的名称，可能分多包返回
            bleClientImpl.getBluetoothClient().notify(
                    BleManager.getSearchResult().getAddress(),
                    BleManager.getBleGattService().getUUID(),
                    BleManager.getBleGattCharacter().getUuid(),
                    new BleNotifyResponse() {
                        // The reassembly state belongs to this listener, which is created anew for
                        // each doGetSsid call, so a later request starts empty.
                        private byte[] SSID = null;
                        private int ssidLength = 0;
                        private int currentLength = 0;

                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // The first packet contains NWSD, byte 4 gives the name length, and
                            // the name starts at byte 5. A 7-byte name arrives complete in one
                            // 12-byte packet.
                            if (SSID == null && new String(value).contains("NWSD") && value.length > 5) {
                                ssidLength = value[4];
                                SSID = new byte[ssidLength];
                                System.arraycopy(value, 5, SSID, currentLength, value.length - 5);
                                currentLength = value.length - 5;
                                if (ssidLength == currentLength) {
                                    currentWifiSsid = new String(SSID); //设置当前Wifi的名字
                                }
                            } else if (SSID != null && !(new String(value).contains("NWSD"))) {
                                // Follow-up packets without NWSD are appended only while they fit
                                // into the remaining length. A packet larger than the gap is
                                // skipped, so the name stays incomplete.
                                if (currentLength < ssidLength && value.length <= (ssidLength - currentLength)) {
                                    System.arraycopy(value, 0, SSID, currentLength, value.length);
                                    currentLength += value.length;
                                    if (ssidLength == currentLength) {
                                        currentWifiSsid = new String(SSID); //设置当前Wifi的名字
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResponse(int code) {

                        }
                    });

            // CheckSsid waits up to 4 s and then moves back to status polling whether or not a
            // name arrived.
            new CheckSsid().start();
        } else {

            release();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 1000*5);

        }
    }


    /**
     * Builds the add payload as [ssid length][ssid][psk length][psk][type length][type], using
     * platform-default bytes. For ssid "abc", psk "12345678" and type "wpa" it gives 3 + 8 + 3 + 3
     * = 17 bytes. Each length is kept in a single byte, and both ssid and psk must be non-null.
     */
    private byte[] getSendMessage(String ssid, String psk, String type) {
        byte result[] = null;

        byte[] ssidUTF8 = ssid.getBytes();
        byte[] pskUTF8 = psk.getBytes();
        byte[] typeUTF8 = type.getBytes();

        byte ssidLen = (byte) ssidUTF8.length;
        byte pskLen = (byte) pskUTF8.length;
        byte typeLen = (byte) typeUTF8.length;

        result = new byte[ssidUTF8.length + pskUTF8.length + typeUTF8.length + 3];

        result[0] = ssidLen;
        System.arraycopy(ssidUTF8, 0, result, 1, ssidUTF8.length);
        result[1 + ssidUTF8.length] = pskLen;
        System.arraycopy(pskUTF8, 0, result, 1 + ssidUTF8.length + 1, pskUTF8.length);
        result[1 + ssidUTF8.length + 1 + pskUTF8.length] = typeLen;
        System.arraycopy(typeUTF8, 0, result, 1 + ssidUTF8.length + 1 + pskUTF8.length + 1, typeUTF8.length);

        return result;
    }


    /**
     * 获取WiFi状态的反馈线程
     */
    private class CheckWifiState extends Thread {
        /**
         * Checks every 50 ms for up to 2 s whether the NWST notification has filled
         * resultWifiState.
         */
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (1000 * 2)) {
                if (resultWifiState != null) {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS_SUCCESS);
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_STATUS_FAILURE);
        }
    }

    /**
     * 删除WiFi的反馈进程
     */
    private class CheckWifiRemove extends Thread {
        /**
         * Any reply other than one containing NWRMOK is ignored, so a refusal also ends as a
         * failure after 5 s.
         */
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (1000 * 5)) {
                if (resultWifiRemove != null && resultWifiRemove.contains("NWRMOK")) {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_REMOVE_SUCCESS);
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_REMOVE_FAILURE);
        }
    }

    /**
     * Accepts an 8-byte header whose bytes 4 to 7 hold a little-endian int, with byte 7 the
     * highest. Bytes 03 00 00 00 give 3, which moves on to the result read.
     */
    private class CheckScan extends Thread {
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (1000 * 2)) {
                if (wpaScanResult != null) {
                    if (wpaScanResult.length == 8) {
                        // Each byte is masked with 0xff so that sign extension cannot spill into
                        // the higher bytes of the int.
                        int length = (wpaScanResult[7] & 0xff) << 24 | (wpaScanResult[6] & 0xff) << 16 | (wpaScanResult[5] & 0xff) << 8 | (wpaScanResult[4] & 0xff);
                        if (length == 3) {  //开始读文件
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT);

                        } else {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_ERROR);
                        }
                    } else {  //不支持
                        // Any reply that is not 8 bytes is compared with NOCOMMAND ignoring case,
                        // and a match leads to manual entry.
                        if ("NOCOMMAND".equalsIgnoreCase(new String(wpaScanResult))) {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_NOT_SUPPORT);
                        } else {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_ERROR);
                        }
                    }

                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_ERROR);
        }

    }

    //扫描结果成功
    private class CheckScanResult extends Thread {
        /**
         * Same header format as CheckScan. Here the value is the total length of the scan-result
         * reply that the block loop has to read.
         */
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (1000 * 2)) {
                if (wpaScanResultResult != null) {
                    if (wpaScanResultResult.length == 8) {
                        int length = (wpaScanResultResult[7] & 0xff) << 24 | (wpaScanResultResult[6] & 0xff) << 16 | (wpaScanResultResult[5] & 0xff) << 8 | (wpaScanResultResult[4] & 0xff);

                        if (length > 0) {  //开始读文件
                            // Counters and the buffer are reset on this thread before the first
                            // block message is posted, so the loop starts at offset 0.
                            commandGotLength = 0;    //已经获取的命令
                            commandResultBytes = new byte[0];
                            commandResultLength = length;
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE);

                        } else {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT_ERROR);
                        }
                    } else {  //不支持
                        if ("NOCOMMAND".equalsIgnoreCase(new String(wpaScanResultResult))) {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_NOT_SUPPORT);
                        } else {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT_ERROR);
                        }
                    }

                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT_ERROR);
        }
    }

    /**
     * 获取扫描结果的内容
     */
    private class CheckScanResultContent extends Thread {
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            // Waits up to 5 s for one block to finish. A timeout ends the whole scan with the
            // error dialog.
            while ((new Date().getTime() - oldTime) < 5000) {
                if (isGetScanResultOk) {    //开始处理文件了
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE);
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_RESULT_MESSAGE_ERROR);
        }
    }

    /**
     * Reads the saved-network header like CheckScanResult. NOCOMMAND maps to the scan
     * not-supported message, which leads to manual entry.
     */
    private class CheckListNetwork extends Thread {
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (1000 * 2)) {
                if (wpaListNetworkResult != null) {
                    if (wpaListNetworkResult.length == 8) {
                        int length = (wpaListNetworkResult[7] & 0xff) << 24 | (wpaListNetworkResult[6] & 0xff) << 16 | (wpaListNetworkResult[5] & 0xff) << 8 | (wpaListNetworkResult[4] & 0xff);

                        if (length > 0) {  //开始读文件
                            commandGotLength = 0;    //已经获取的命令
                            commandResultBytes = new byte[0];
                            commandResultLength = length;
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK_MESSAGE);
                        } else {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK_ERROR);
                        }
                    } else {
                        //不支持
                        if ("NOCOMMAND".equalsIgnoreCase(new String(wpaListNetworkResult))) {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_SCAN_NOT_SUPPORT);
                        } else {
                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK_ERROR);
                        }
                    }
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK_ERROR);
        }
    }

    /**
     * Waits up to 5 s per block. A timeout falls back to the saved-network error case, which still
     * offers any scan results.
     */
    private class CheckListNetworkContent extends Thread {
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < 5000) {
                if (isGetListNetworkOk) {    //开始处理文件了
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK_MESSAGE);
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //判断为超时，要获取的值为空
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_LIST_NETWORK_ERROR);
        }
    }

    /**
     * 添加WiFi的检查
     */
    private class CheckWifiAdd extends Thread {
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (1000 * 5)) {
                // Only a reply containing NWADOK starts the chunk phase; anything else ends with
                // the add error after 5 s.
                if (resultWifiAdd != null && resultWifiAdd.contains("NWADOK")) {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK_MESSAGE);
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //网络错误、需要重新连接
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK_ERROR);
        }
    }


    /**
     * Posts the next-chunk message as soon as any acknowledgement for this round arrives, or the
     * add error after 5 s.
     */
    private class CheckWifiAddMessage extends Thread {
        @Override
        public void run() {
            super.run();
            long oldTime = new Date().getTime();
            while ((new Date().getTime() - oldTime) < (5 * 1000)) {
                if (lastReceive != null) {
                    mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK_MESSAGE);
                    return;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //网络错误、需要重新连接
            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_NETWORK_ERROR);
        }
    }

    private class CheckSsid extends Thread {
        @Override
        public void run() {
            super.run();

            long oldTime = new Date().getTime();
            Log.e(TAG,"run: "+oldTime);
            // Stops waiting once the notify listener has rebuilt a complete name, or after 4 s.
            while ((new Date().getTime() - oldTime) < (4 * 1000)) {
                if(currentWifiSsid != null) {
                    break;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The client is released from this background thread, and the next status read follows
            // in 5 s. If the name is still unknown and the status reports 200, that read triggers
            // another attempt.
            release();
            mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_STATUS, 5 * 1000);
        }
    }

}
