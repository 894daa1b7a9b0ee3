/*
 * Lets the user check and change the Wi-Fi setup of a measuring device over Bluetooth LE, and
 * switch to another device by scanning its code. When the stored device record is Wi-Fi with
 * sub-type 1, resuming the screen starts a chain: a location-permission check, a BLE scan for a
 * peripheral whose name contains the device number, a connection that picks the fff0 service and
 * fff4 characteristic, and then a status query repeated every ten seconds. Each step is a message
 * on mHandler, and BLE callbacks only post messages to it, so retries, timing and cancellation all
 * come down to posting to and clearing that one queue. Writes use the device, service and
 * characteristic held in BleClientManager, and each write is followed by re-subscribing to
 * notifications whose content decides the next step. Adding a network sends an NWAD header and
 * then numbered packets of at most 20 bytes, one at a time, each waiting for the device to echo
 * its index.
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
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.culab.BleClientManager;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.ToolUtil;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import org.xutils.common.Callback;

import java.util.Map;
import java.util.UUID;

/**
 * Registers itself as the click listener for the help, change, add, remove and tip views, so all
 * button handling goes through onClick.
 */
public class DeviceWifiStatusActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * The 1100-range codes drive search and connection, and the 2100-range codes drive device
     * commands. All of them are handled only by mHandler, so code values must stay distinct across
     * both groups.
     */
    private final int MSG_BLE_ACTION_NONE = 1100;
    private final int MSG_BLE_ACTION_SEARCH = MSG_BLE_ACTION_NONE + 1;
    private final int MSG_BLE_ACTION_CONNECT = MSG_BLE_ACTION_NONE + 2;
    private final int MSG_BLE_ACTION_CONNECT_SUCCESS = MSG_BLE_ACTION_NONE + 3;
    private final int MSG_BLE_ACTION_CONNECT_FAILURE = MSG_BLE_ACTION_NONE + 4;
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = MSG_BLE_ACTION_NONE + 5;
    private final int MSG_BLE_COMMAND_NONE = 2100;
    private final int MSG_BLE_COMMAND_NWAD = MSG_BLE_COMMAND_NONE + 1;
    private final int MSG_BLE_COMMAND_ADD_SUCCESS = MSG_BLE_COMMAND_NONE + 2;
    private final int MSG_BLE_COMMAND_NWST = MSG_BLE_COMMAND_NONE + 3;
    /**
     * Field names do not match the view ids: btnWifiStatus holds the help view
     * (textView_wifi_help), and btnWifiTip holds the status tip view (textView_wifi_status), which
     * opens DeviceConfigFirstActivity when clicked.
     */
    private TextView btnWifiStatus;
    private TextView btnWifiAdd;
    private TextView btnWifiRemove;
    private TextView btnWifiTip;
    private TextView textWifiStatus;
    private TextView btnDeviceChange;
    /**
     * The device number that advertised BLE names are matched against. onResume or saveDevice sets
     * it before any search is posted.
     */
    private String lastDeviceCode;
    private ProgressDialog progressDialog;
    /**
     * Static, so the flag is shared by every instance of this activity. The connection status
     * listener and stopConnectBle keep it up to date.
     */
    private static boolean mConnected = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread. That lets BLE callbacks post here and have view updates and the next BLE step run on
     * the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // There is no break, so after checking or requesting permission this case also
                // runs the MSG_BLE_ACTION_NONE branch right away. On pre-M devices the posted NONE
                // message makes that branch run a second time.
                case MSG_BLE_ACTION_CHECK_PERMISSION:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkBlePermission();
                    } else {
                        mHandler.sendEmptyMessage(MSG_BLE_ACTION_NONE);
                    }
                // Shows the Wi-Fi panel, enables the add and remove buttons, and resumes the BLE
                // chain from where it stopped. It searches if no device has been found yet,
                // connects if a device was found but no characteristic was chosen, and does
                // nothing if both are already held.
                case MSG_BLE_ACTION_NONE:
                    findViewById(R.id.layout_wifi).setVisibility(View.VISIBLE);
                    btnWifiAdd.setOnClickListener(DeviceWifiStatusActivity.this);
                    btnWifiRemove
                            .setOnClickListener(DeviceWifiStatusActivity.this);
                    if (BleClientManager.getSearchResult() == null) {
                        // Clearing the queue first means a pending search, connect or poll cannot
                        // run alongside the step posted 200 ms later.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 200);
                    } else if (BleClientManager.getBleGattCharacter() == null) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CONNECT, 200);
                    }
                    break;
                case MSG_BLE_ACTION_SEARCH:
                    startSearchBle();
                    break;
                case MSG_BLE_ACTION_CONNECT:
                    startConnectBle();
                    break;
                case MSG_BLE_ACTION_CONNECT_SUCCESS:
                    startGetWifiStatus();
                    break;
                // Drops the current device and its listener, then searches again after 5 seconds.
                // Clearing the queue first cancels any status poll still pending for the lost
                // connection.
                case MSG_BLE_ACTION_CONNECT_FAILURE:
                    showToast("连接佳测分析仪失败，正在重新搜索");
                    stopConnectBle();
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 5000);
                    break;
                case MSG_BLE_COMMAND_NWAD:
                    doSendAddNetworkCommand();
                    break;
                // Each arrival of this message sends the packet at addIndex, or finishes once
                // addIndex has moved past the last packet. The message is re-derived from mSsid,
                // mPsk and mType every time, so those fields must not change during a send.
                // Example: a 28-byte message gives count = 28/19 + 1 = 2. Packet 0 is index byte 0
                // plus bytes 0..18, 20 bytes in all.
                case MSG_BLE_COMMAND_ADD_SUCCESS: {
                    byte[] msgBytes = getSendMessage(mSsid, mPsk, mType);
                    int temp = msgBytes.length % cmd_data_length;
                    int count = msgBytes.length / cmd_data_length
                            + (temp > 0 ? 1 : 0);
                    // The last packet carries only the remainder. In the 28-byte example, addIndex
                    // 1 gives length 28 - 19 = 9, so a 10-byte packet holds index 1 and bytes
                    // 19..27.
                    if (addIndex == count - 1) {
                        int length = msgBytes.length - addIndex
                                * cmd_data_length;
                        byte[] sendBytes = new byte[length + 1];
                        sendBytes[0] = (byte) addIndex;
                        System.arraycopy(msgBytes, addIndex * cmd_data_length,
                                sendBytes, 1, length);
                        sendAddNetworkMessage(sendBytes, addIndex, count);
                        addIndex++;
                    } else if (addIndex < count) {
                        byte[] sendBytes = new byte[cmd_data_length + 1];
                        sendBytes[0] = (byte) addIndex;
                        System.arraycopy(msgBytes, addIndex * cmd_data_length,
                                sendBytes, 1, cmd_data_length);
                        sendAddNetworkMessage(sendBytes, addIndex, count);
                        addIndex++;
                    } else {
                        addIndex = 0;
                        progressDialog.setMessage("完成发送网络信息");
                        progressDialog.dismiss();
                        showToast("完成发送网络信息," + "请耐心等待设备连网");
                        mHandler.sendEmptyMessage(MSG_BLE_COMMAND_NWST);
                    }
                    break;
                }
                // Runs the status query, which posts this same message again after 10 seconds and
                // so keeps polling going.
                case MSG_BLE_COMMAND_NWST:
                    doGetWifiStatus();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_status);
        // Builds the BLE client before anything that posts handler messages, because every step
        // calls BleClientManager.getClient().
        initBleClientManager();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null)
            return;
        // Sub-type 1 is the BLE-configurable Wi-Fi device and starts the permission, search and
        // connect chain. Sub-type 0 only makes the tip clickable and leaves the BLE chain idle.
        if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI
                && deviceFromServer.getDeviceSubConnType() == 1) {
            lastDeviceCode = deviceFromServer.getDeviceNo();
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
        } else if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && deviceFromServer.getDeviceSubConnType() == 0) {
            btnWifiTip.setOnClickListener(this);
            String tip = "正在使用佳测分析仪(识别码:" + deviceFromServer.getDeviceNo() + "),如果WIFI设置指示灯快闪,"
                    + "请点击设置设备WIFI连接";
            btnWifiTip.setText(tip);

        }
    }

    @Override
    protected void onDestroy() {
        // Clears the queue first so no delayed search, connect or poll fires after teardown. Then
        // it stops any scan and disconnects, which also unregisters the status listener.
        mHandler.removeCallbacksAndMessages(null);
        BleClientManager.getClient().stopSearch();
        stopConnectBle();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 0:
                if (intent == null) {
                    Toast.makeText(DeviceWifiStatusActivity.this, "未扫描到设备码", Toast.LENGTH_SHORT).show();
                } else {
                    String deviceCode = (String) intent.getSerializableExtra("deviceCode");
                    if (deviceCode == null) {
                        Toast.makeText(DeviceWifiStatusActivity.this, "未扫描到设备码", Toast.LENGTH_SHORT).show();
                    } else {
                        // The scanned code is confirmed with the server before anything local
                        // changes.
                        deviceVerifyByHttp(deviceCode);
                    }
                }
                break;
            case 1:
                if (intent == null) {
                    Toast.makeText(DeviceWifiStatusActivity.this, "未获取到WLAN信息", Toast.LENGTH_SHORT).show();
                } else {
                    String ssid = (String) intent.getSerializableExtra("ssid");
                    String password = (String) intent.getSerializableExtra("password");
                    if (ssid == null) {
                        Toast.makeText(DeviceWifiStatusActivity.this, "未获取到WLAN信息", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only a non-null SSID starts an add; the password is stored as returned.
                        // Resetting addIndex makes the packet sequence start from 0.
                        mSsid = ssid;
                        mPsk = password;
                        addIndex = 0;
                        mHandler.sendEmptyMessage(MSG_BLE_COMMAND_NWAD);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The status-tip case has no break and falls into default, which does nothing.
        switch (v.getId()) {
            case R.id.textView_wifi_help:
                gotoWifiHelpActivity();
                break;
            case R.id.textView_wifi_add:
                showNetworkAddDialog();
                break;
            case R.id.textView_change:
                openScan();
                break;
            case R.id.textView_wifi_remove:
                showNetworkRemoveDialog();
                break;
            case R.id.textView_wifi_status:
                gotoNextActivity(getClass().getName(), DeviceConfigFirstActivity.class.getName());
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0x11 matches the request made in showDialogTipUserRequestPermission. A denial posts the
        // permission check again, which shows the dialog again and still runs the NONE branch.
        if (requestCode == 0x11) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_NONE);
            } else {
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
            }
        }
    }

    /**
     * The title shows the stored device number, or the placeholder when no record exists yet. Only
     * the help and change views get listeners here; onResume, the NONE branch and saveDevice
     * attach the rest depending on device type.
     */
    private void initView() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        String deviceNo = "未知";
        if (deviceFromServer != null) {
            deviceNo = deviceFromServer.getDeviceNo();
        }
        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent("识别码" + deviceNo);
        ((ImageButton)findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton)findViewById(R.id.morebutton)).setVisibility(View.GONE);

        btnWifiStatus = (TextView) findViewById(R.id.textView_wifi_help);
        btnDeviceChange = (TextView) findViewById(R.id.textView_change);
        btnWifiAdd = (TextView) findViewById(R.id.textView_wifi_add);
        btnWifiRemove = (TextView) findViewById(R.id.textView_wifi_remove);
        btnWifiTip = (TextView) findViewById(R.id.textView_wifi_status);
        textWifiStatus = (TextView) findViewById(R.id.textView_wifi_status_tip);
        btnWifiStatus.setOnClickListener(this);
        btnDeviceChange.setOnClickListener(this);
        // One dialog instance is reused through the whole add sequence. Its message is updated at
        // each step and it is dismissed on failure or when the last packet is done.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

    }

    //0开机搜索WIFI网络
    private final String ble_network_status_100 = "0开机搜索WIFI网络";
    //1搜索WIFI网络
    private final String ble_network_status_101 = "1搜索WIFI网络";
    //1搜索到WIFI未连接
    private final String ble_network_status_201 = "1搜索到WIFI未连接";
    //2连接WIFI成功无IP地址
    private final String ble_network_status_202 = "2连接WIFI成功无IP地址";
    //1连接WIFI成功有IP地址
    private final String ble_network_status_203 = "1连接WIFI成功有IP地址";
    //4WIFI网络可用
    private final String ble_network_status_200 = "4WIFI网络可用";
    //3WIFI网络不可用
    private final String ble_network_status_204 = "3WIFI网络不可用";
    //1添加新WIFI网络
    private final String ble_network_status_300 = "1添加新WIFI网络";
    //1正在搜索WIFI网络
    private final String ble_network_status_301 = "1正在搜索WIFI网络";
    //2添加 搜索到WIFI未连接
    private final String ble_network_status_302 = "2添加 搜索到WIFI未连接";
    //2WIFI密码错误，请重新设置
    private final String ble_network_status_303 = "2WIFI密码错误,请重新设置";
    //2连接WIFI成功无IP地址
    private final String ble_network_status_304 = "2连接WIFI成功无IP地址";
    //1连接WIFI成功有IP地址
    private final String ble_network_status_305 = "1连接WIFI成功有IP地址";
    //3WIFI网络不可用，请重新设置
    private final String ble_network_status_306 = "3WIFI网络不可用,请重新设置";
    //5设备出现故障,请关机重启
    private final String ble_network_status_400 = "5设备出现故障,请关机重启";
    //佳测分析仪可能未启动完成
    private final String ble_network_status_ooo = "佳测分析仪可能未启动完成";

    private void showWifiStatus(String result) {
        // A null result, passed by doGetWifiStatus before any reply has arrived, shows the "may
        // not have finished starting" text. Otherwise the 3-digit code at characters 4 to 6 is taken,
        // which follows the prefix when the reply starts with "NWST". A reply shorter than 7
        // characters throws here.
        String status = result == null ? null : result.substring(4, 7);
        String showStatus = ble_network_status_203;
        // The status is 3 characters long, so each contains test amounts to equality, and the
        // order of the tests does not change the result. Example: a reply of "NWST203" gives "203"
        // and the connected-with-IP text. An unrecognised code clears the text, and the next
        // doGetWifiStatus then shows the may-not-have-started message before it queries again.
        if (status == null) {
            showStatus = ble_network_status_ooo;
        } else if (status.contains("100")) {
            showStatus = ble_network_status_100;
        } else if (status.contains("101")) {
            showStatus = ble_network_status_101;
        } else if (status.contains("201")) {
            showStatus = ble_network_status_201;
        } else if (status.contains("202")) {
            showStatus = ble_network_status_202;
        } else if (status.contains("203")) {
            showStatus = ble_network_status_203;
        } else if (status.contains("204")) {
            showStatus = ble_network_status_204;
        } else if (status.contains("300")) {
            showStatus = ble_network_status_300;
        } else if (status.contains("301")) {
            showStatus = ble_network_status_301;
        } else if (status.contains("302")) {
            showStatus = ble_network_status_302;
        } else if (status.contains("303")) {
            showStatus = ble_network_status_303;
        } else if (status.contains("304")) {
            showStatus = ble_network_status_304;
        } else if (status.contains("305")) {
            showStatus = ble_network_status_305;
        } else if (status.contains("306")) {
            showStatus = ble_network_status_306;
        } else if (status.contains("400")) {
            showStatus = ble_network_status_400;
        } else if (status.contains("200")) {
            showStatus = ble_network_status_200;
        } else {
            showStatus = "";
        }
        textWifiStatus.setText(showStatus);
    }

    private void showDialogTipUserRequestPermission() {
        // Each confirmation requests ACCESS_FINE_LOCATION with code 0x11. The dialog offers no
        // cancel button.
        ToolUtil.buildAlertDialog(this,
                "注意", "塑孕需要定位权限才能够正常工作，请允许", "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(DeviceWifiStatusActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                0x11);
                    }
                }).show();
    }

    private void gotoWifiHelpActivity() {

        // Opens help only when the locally stored user is set to the Wi-Fi connection type;
        // otherwise the click does nothing.
        UserInfo user = BaseApplication.getUserInfo();
        if (user != null && user.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            Intent intent = new Intent();
            intent.setClass(DeviceWifiStatusActivity.this, DeviceWifiHelpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 设备识别码扫描
     */
    public void openScan() {
        // Cancels all pending BLE steps and drops the current connection before scanning, so no
        // search or poll keeps running while the scanner is open. The result comes back to
        // onActivityResult with request code 0.
        mHandler.removeCallbacksAndMessages(null);
        BleClientManager.getClient().stopSearch();
        stopConnectBle();
        Intent intent = new Intent();
        intent.setClass(DeviceWifiStatusActivity.this, CaptureActivity.class);
        intent.putExtra("scanType", true);
        startActivityForResult(intent, 0);
    }

    private void deviceVerifyByHttp(final String deviceCode) {
        // The header uses the logged-in user's token and the scanned code. The same code is also
        // passed as the query argument.
        Map<String, String> header = PhoneUtils.getHeader(getApplicationContext(), null, BaseApplication.getUser_2().getToken(), deviceCode);
        HttpClient4Server.getDeviceStatus(header, deviceCode, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp ：getDeviceStatus success： " + result);
                // The body is parsed straight into DeviceFromServer. Only the Wi-Fi and Bluetooth
                // connection types are accepted; any other type is reported as not found.
                DeviceFromServer deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);
                if(deviceFromServer != null){
                    int connType = deviceFromServer.getDeviceConnType();
                    if(connType == UserInfo.DEVICE_CONN_TYPE_WIFI || connType == UserInfo.DEVICE_CONN_TYPE_BT){
                        DeviceRecordManager.setDeviceFromServer(DeviceWifiStatusActivity.this, deviceFromServer);
                        saveDevice(connType, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());
                        Toast.makeText(DeviceWifiStatusActivity.this, "扫描到设备" + deviceFromServer.getDeviceNo() + ",保存成功", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(DeviceWifiStatusActivity.this, "服务端未查询到此设备", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(DeviceWifiStatusActivity.this, "服务端未查询到此设备", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failure whose text contains "401" sends the user to log in again. Any other
                // error is reported as device info not found.
                if (ex.toString().contains("401")) {
                    goToLoginActivity();
                } else {
                    Toast.makeText(DeviceWifiStatusActivity.this, "未查到该设备信息", Toast.LENGTH_LONG).show();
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

    private void goToLoginActivity(){
        // Only starts the login screen; this activity stays in the back stack.
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the new connection type and sub-type in the local user record, updates the title, and
     * reconfigures the screen the same way onResume does for each type. The device number itself
     * is saved only through DeviceRecordManager and only for Wi-Fi devices.
     */
    private void saveDevice(int deviceConnType, String deviceNo, int deviceSubConnType) {
        UserInfoService userInfoService = new UserInfoService(DeviceWifiStatusActivity.this);
        UserInfo userInfo = userInfoService.queryUserInfo();
        if (userInfo != null) {
            userInfo.setDeviceConnType(deviceConnType);
            userInfo.setDeviceSubConnType(deviceSubConnType);
            userInfoService.modifyUserInfo(userInfo);
            BaseApplication.setUserInfo(userInfo);
        }
        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        fragment.setTitleContent("识别码" + deviceNo);
        if (deviceConnType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            DeviceRecordManager.setLastDeviceNo(getApplicationContext(), deviceNo);
            if (deviceSubConnType == 1) {
                // Only shows the permission dialog when needed; it does not wait for an answer,
                // because the search is posted straight away. Posting SEARCH directly skips the
                // NONE branch, so the add and remove listeners are only set if that branch ran
                // earlier.
                checkBlePermission();
                findViewById(R.id.layout_wifi).setVisibility(View.VISIBLE);
                btnWifiTip.setOnClickListener(null);
                lastDeviceCode = deviceNo;
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_SEARCH);
            } else {
                findViewById(R.id.layout_wifi).setVisibility(View.GONE);
                // For sub-type 0 the tip becomes the path to the configuration screen, and the BLE
                // panel is hidden.
                btnWifiTip.setOnClickListener(this);
                String tip = "正在使用佳测分析仪(识别码:" + deviceNo + "),如果WIFI设置指示灯快闪,"
                        + "请点击设置设备WIFI连接";
                btnWifiTip.setText(tip);
            }
        } else {
            btnWifiTip.setText("塑孕一代蓝牙设备不支持此功能");
            btnWifiTip.setOnClickListener(null);
        }
    }

    private void initBleClientManager() {
        // Uses the application context so the shared client does not hold a reference to this
        // activity.
        BleClientManager.build(getApplicationContext());
    }

    private void checkBluetooth() {
        // Asks the adapter to turn on when it is off. The search that follows is started without
        // waiting for this to finish.
        if (!BleClientManager.getClient().isBluetoothOpened()) {
            BleClientManager.getClient().openBluetooth();
        }
    }

    private void checkBlePermission() {
        // Only shows the explanation dialog; the permission request itself is made from that
        // dialog's button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showDialogTipUserRequestPermission();
        }
    }

    /**
     * Shared by every search so that found, stopped and cancelled events all feed the same retry
     * logic.
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {

        @Override
        public void onSearchStarted() {
            // Each new scan starts with no stored device, service or characteristic.
            BleClientManager.clear();
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            SearchResult sr = BleClientManager.getSearchResult();
            // Takes the first device whose advertised name contains lastDeviceCode, stops scanning
            // and posts a connect. Unnamed devices are skipped.
            if (sr == null && device.getName() != null && device.getName().contains(lastDeviceCode)) {
                BleClientManager.setSearchResult(device);
                BleClientManager.getClient().stopSearch();
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT);
            } else if (sr != null && !sr.getName().contains(lastDeviceCode) && device.getName() != null && device.getName().contains(lastDeviceCode)) {
                BleClientManager.setSearchResult(device);
                BleClientManager.getClient().stopSearch();
                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT);
            }
        }

        @Override
        public void onSearchStopped() {
            // When a scan ends with no match, another scan is scheduled after 10 seconds. Stopping
            // the scan after a match does not re-arm it, because a result is stored by then.
            if (BleClientManager.getSearchResult() == null) {
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 10000);
            }
        }

        @Override
        public void onSearchCanceled() {
            if (BleClientManager.getSearchResult() == null) {
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 10000);
            }
        }
    };

    private void startSearchBle() {
        // Shows the device number being searched for in the tip before scanning.
        String tip = "正在搜索佳测分析仪（识别码:" + lastDeviceCode + "），请确认已开机且没有连接其他手机";
        btnWifiTip.setText(tip);
        checkBluetooth();
        // Clearing the queue and the stored device ensures only one scan is in progress and it
        // starts from empty state.
        mHandler.removeCallbacksAndMessages(null);
        BleClientManager.clear();
        // Asks the library for a BLE scan of 5000 ms done twice.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(5000, 2).build();

        BleClientManager.getClient().search(request, mSearchResponse);
    }

    private void startConnectBle() {
        SearchResult sr = BleClientManager.getSearchResult();
        // If no device is stored, it falls back to searching after 5 seconds instead of
        // connecting.
        if (sr == null) {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 5000);
        } else {
            //连接设备前先注册连接状态
            BleClientManager.getClient().registerConnectStatusListener(sr.getAddress(), mConnectStatusListener);
            connectDeviceIfNeeded();
        }
    }

    /**
     * 取消连接，解除连接状态监听
     */
    private void stopConnectBle() {
        // With no stored device there is nothing to disconnect, and mConnected is left as it is.
        SearchResult sr = BleClientManager.getSearchResult();
        if (sr != null) {
            BleClientManager.getClient().unregisterConnectStatusListener(sr.getAddress(), mConnectStatusListener);
            BleClientManager.getClient().disconnect(sr.getAddress());
            // Clearing the stored result makes later NONE branches and status polls treat the
            // device as not found.
            BleClientManager.clear();
            mConnected = false;
        }
    }

    private void connectDeviceIfNeeded() {
        // Connects only while mConnected is false, so status callbacks that report a live link do
        // not start a second connect.
        if (!mConnected) {
            BleClientManager.clearConnectInfo();
            connectDevice();
        }
    }

    private void connectDevice() {
        String tip = "佳测分析仪（识别码:" + lastDeviceCode + "）已搜索到，正在连接";
        btnWifiTip.setText(tip);
        // The library retries the connection and service discovery 3 times each, with timeouts of
        // 20 and 10 seconds.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(20000)   // 连接超时20s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                .build();

        SearchResult searchResult = BleClientManager.getSearchResult();
        BleClientManager.getClient().connect(searchResult.getAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // Only the first service whose UUID contains fff0 is examined; the loop stops
                // there whether or not an fff4 characteristic is found. The labelled break leaves
                // both loops once the characteristic is stored.
                outter:
                for (BleGattService service : data.getServices()) {
                    if (service.getUUID().toString().contains("fff0")) {
                        BleClientManager.setBleGattService(service);
                        for (BleGattCharacter character : service.getCharacters()) {
                            if (character.getUuid().toString().contains("fff4")) {
                                BleClientManager.setBleGattCharacter(character);
                                break outter;
                            }
                        }
                        // 只查找第一个fff0服务
                        break;
                    }
                }
                // Success means a characteristic was stored, whatever code the library returned.
                // Otherwise the failure path disconnects and searches again.
                if (BleClientManager.getBleGattCharacter() != null) {
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_FAILURE);
                }
            }
        });

    }

    private void startGetWifiStatus() {
        // Clears pending search and connect retries, then starts polling status right away.
        String tip = "佳测分析仪（识别码:" + lastDeviceCode + "）已搜索到并且连接成功";
        btnWifiTip.setText(tip);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(MSG_BLE_COMMAND_NWST);
    }

    /**
     * 连接成功后打开添加wifi页面
     */
    private void showNetworkAddDialog() {
        // Add and remove both need the stored service and characteristic for their writes, so a
        // missing characteristic means the link is not ready.
        if (BleClientManager.getBleGattCharacter() == null) {
            Toast.makeText(DeviceWifiStatusActivity.this, "请等待手机与佳测分析连接成功", Toast.LENGTH_LONG).show();
        } else {
            gotoNetworkAddActivity();
        }
    }

    /**
     * 显示清除网络记录对话框
     */
    private void showNetworkRemoveDialog() {
        if (BleClientManager.getBleGattCharacter() == null) {
            Toast.makeText(DeviceWifiStatusActivity.this, "请等待手机与佳测分析连接成功", Toast.LENGTH_LONG).show();
        } else {
            // The clear command is sent only after the user confirms; cancel just closes the
            // dialog.
            ToolUtil.buildAlertDialog(this,
                    "重要提示", "该功能会清空佳测分析仪网络连接记录,需要重新设置网络，请慎重操作！",
                    "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doNetworkRemove();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    public void gotoNetworkAddActivity() {
        Intent intent = new Intent();
        intent.setClass(DeviceWifiStatusActivity.this, DeviceNetworkActivity.class);
        // Request code 1 makes onActivityResult read the ssid and password extras and start the
        // add sequence.
        startActivityForResult(intent, 1);
    }

    private void doNetworkRemove() {
        // Clears a pending status poll so that its NWST write and notify subscription cannot
        // replace the one that waits for the NWRM reply.
        mHandler.removeCallbacksAndMessages(null);
        BleClientManager.getClient().write(BleClientManager.getSearchResult().getAddress(),
                BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), "NWRM".getBytes(), new BleWriteResponse() {
                    @Override
                    public void onResponse(int i) {
                        if (i == 0) {
                            // Unsubscribing and subscribing again replaces whatever notification
                            // callback an earlier command left, so the next reply is handled by
                            // this command's callback.
                            BleClientManager.getClient().unnotify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                            BleClientManager.getClient().notify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                                        @Override
                                        public void onNotify(UUID service, UUID character, byte[] value) {
                                            // Only an exact NWRMOK reply, in any letter case,
                                            // counts as success. Either way a status query
                                            // follows, and that restarts polling.
                                            if (new String(value).equalsIgnoreCase("NWRMOK")) {
                                                showToast("佳测分析仪清空网络成功");
                                            } else {
                                                showToast("佳测分析仪清空网络可能未成功，再来一次");
                                            }
                                            mHandler.sendEmptyMessage(MSG_BLE_COMMAND_NWST);
                                        }

                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                        } else {
                            showToast("发送清空网络命令出错");
                        }
                    }
                });
    }

    /**
     * Builds the add-network payload as length-prefixed fields: SSID length byte, SSID bytes,
     * password length byte, password bytes, auth length byte, auth bytes. Strings are encoded with
     * the platform default charset, UTF-8 on Android. Example: SSID "home", password "12345678"
     * and auth "wpa" give 3 + 4 + 8 + 3 = 18 bytes, which fits in one packet.
     */
    private byte[] getSendMessage(String ssid, String psk, String authMode) {
        byte[] ssidBytes = ssid.getBytes();
        byte[] pskBytes = psk.getBytes();
        byte[] authBytes = authMode.getBytes();
        // Each length takes one byte, so the cast keeps only the low 8 bits of the byte count.
        byte ssidLen = (byte) ssidBytes.length;
        byte pskLen = (byte) pskBytes.length;
        byte authLen = (byte) authBytes.length;
        byte[] msgBuf = new byte[3 + ssidBytes.length + pskBytes.length + authBytes.length];
        int offset = 0;
        msgBuf[offset] = ssidLen;
        offset += 1;
        System.arraycopy(ssidBytes, 0, msgBuf, offset, ssidBytes.length);
        offset += ssidBytes.length;
        msgBuf[offset] = pskLen;
        offset += 1;
        System.arraycopy(pskBytes, 0, msgBuf, offset, pskBytes.length);
        offset += pskBytes.length;
        msgBuf[offset] = authLen;
        offset += 1;
        System.arraycopy(authBytes, 0, msgBuf, offset, authBytes.length);
        return msgBuf;
    }

    private void doSendAddNetworkCommand() {
        // Clears any pending status poll so it cannot write NWST and swap the notification
        // callback while the packet exchange is running.
        mHandler.removeCallbacksAndMessages(null);
        byte[] msgBytes = getSendMessage(mSsid, mPsk, mType);
        int temp = msgBytes.length % cmd_data_length;
        int count = msgBytes.length / cmd_data_length + (temp > 0 ? 1 : 0);
        // The 5-byte header is the ASCII command NWAD followed by the packet count, so the device
        // knows how many numbered packets will follow.
        byte[] sendBytes = new byte[5];
        byte[] temps = "NWAD".getBytes();
        int offset = 0;
        System.arraycopy(temps, 0, sendBytes, offset, temps.length);
        offset += temps.length;
        sendBytes[offset] = (byte) count;
        progressDialog.setTitle("添加网络");
        progressDialog.setMessage("正在发送添加网络命令");
        progressDialog.show();
        BleClientManager.getClient().write(BleClientManager.getSearchResult().getAddress(),
                BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), sendBytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int i) {
                        if (i == 0) {
                            progressDialog.setMessage("发送添加网络命令成功");
                            BleClientManager.getClient().unnotify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                            BleClientManager.getClient().notify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                                        @Override
                                        public void onNotify(UUID service, UUID character, byte[] value) {
                                            // An NWADOK reply starts the packet loop at addIndex 0
                                            // through the handler. Any other reply, or a failed
                                            // subscription, ends the add with a toast.
                                            if ("NWADOK".equalsIgnoreCase(new String(value))) {
                                                progressDialog.setMessage("网络添加命令处理成功，准备发送网络参数");
                                                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_SUCCESS);
                                            } else {
                                                progressDialog.dismiss();
                                                showToast("网络添加命令处理失败");
                                            }
                                        }

                                        @Override
                                        public void onResponse(int i) {
                                            if (i != 0) {
                                                progressDialog.dismiss();
                                                showToast("网络添加命令处理失败");
                                            }
                                        }
                                    });
                        } else {
                            progressDialog.setMessage("发送添加网络命令失败");
                            progressDialog.dismiss();
                            showToast("发送添加网络命令失败");
                        }
                    }
                });
    }

    // 当前需要注入的包编号
    private int addIndex = 0;
    // 设备对当前包的应答
    private byte[] lastReceive = null;

    /**
     * Sends one numbered packet, then waits for a notification whose first byte echoes the packet
     * index before posting the next MSG_BLE_COMMAND_ADD_SUCCESS. The index and count passed in are
     * only for matching and for progress text.
     */
    private void sendAddNetworkMessage(byte[] sendBytes, final int index,
                                       final int count) {
        final int show = index + 1;
        progressDialog.setMessage("正在发送网络信息（" + show + "/" + count + ")");
        // Reset for each packet so that exactly one matching notification moves the sequence on.
        lastReceive = null;
        BleClientManager.getClient().write(BleClientManager.getSearchResult().getAddress(),
                BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), sendBytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int i) {
                        if (i == 0) {
                            progressDialog.setMessage("发送网络信息（" + show + "/"
                                    + count + ")成功");
                            BleClientManager.getClient().unnotify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                            BleClientManager.getClient().notify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                                        @Override
                                        public void onNotify(UUID service, UUID character, byte[] value) {
                                            int recvIndex = value[0];
                                            // Notifications with a different index, or a repeat
                                            // after a match, are ignored. Without this check a
                                            // repeated echo would post ADD_SUCCESS twice and skip
                                            // a packet.
                                            if (lastReceive == null && recvIndex == index) {
                                                lastReceive = value;
                                                progressDialog.setMessage("分析仪处理网络信息（" + show + "/" + count + ")成功");
                                                mHandler.sendEmptyMessage(MSG_BLE_COMMAND_ADD_SUCCESS);
                                            }
                                        }

                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                        } else {
                            progressDialog.setMessage("发送网络信息（" + show + "/" + count + ")失败");
                            progressDialog.dismiss();
                            showToast("发送网络信息（" + show + "/" + count + ")失败");
                        }
                    }
                });
    }

    /**
     * Writes NWST and shows the status code from any notification containing NWST. The query
     * repeats every 10 seconds through the handler.
     */
    private void doGetWifiStatus() {
        // While no status has been shown, it displays the may-not-have-started text first.
        if (textWifiStatus.getText() == null || textWifiStatus.getText().toString().isEmpty()) {
            showWifiStatus(null);
        }
        // When any BLE object is missing it returns before re-posting, so polling stops until a
        // connect success or another command posts NWST again.
        if (BleClientManager.getSearchResult() == null || BleClientManager.getBleGattService() == null
                || BleClientManager.getBleGattCharacter() == null) {
            return;
        }
        BleClientManager.getClient().write(BleClientManager.getSearchResult().getAddress(),
                BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), "NWST".getBytes(), new BleWriteResponse() {
                    @Override
                    public void onResponse(int i) {
                        if (i == 0) {
                            BleClientManager.getClient().unnotify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                            BleClientManager.getClient().notify(BleClientManager.getSearchResult().getAddress(),
                                    BleClientManager.getBleGattService().getUUID(), BleClientManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                                        @Override
                                        public void onNotify(UUID service, UUID character, byte[] value) {
                                            String recv = new String(value);
                                            if (recv.contains("NWST")) {
                                                showWifiStatus(recv);
                                            }
                                        }

                                        @Override
                                        public void onResponse(int i) {
                                        }
                                    });
                        } else {
                            showToast("发送查询网络命令出错，设备可能已经关闭");
                        }
                    }
                });
        // Re-posted whether or not the write succeeds, so polling continues across single failures
        // while the stored BLE objects exist.
        mHandler.sendEmptyMessageDelayed(MSG_BLE_COMMAND_NWST, 10000);
    }

    /**
     * Filled from the network-add result and read again at each packet step by getSendMessage.
     */
    private String mSsid;
    private String mPsk;
    /**
     * Sent as the auth-mode field of every add-network payload.
     */
    private String mType = "wpa";
    /**
     * Payload bytes per packet. With the one index byte, every full packet is 20 bytes long.
     */
    private final int cmd_data_length = 19;

    /**
     * Attached per device address in startConnectBle and removed in stopConnectBle.
     */
    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // Any status other than connected clears the flag and triggers a reconnect to the
            // stored device. A connected status only sets the flag.
            mConnected = status == Constants.STATUS_CONNECTED;
            connectDeviceIfNeeded();
        }
    };
}
