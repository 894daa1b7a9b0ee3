/*
 * Waits for the test device to come online, then passes this intent's extras to the test screen
 * that matches the device's connection type. onResume starts the TCP client and begins a handler
 * loop that calls checkDeviceStatus about every 5 seconds, updating the status image, message and
 * step title. For BLE devices, a second loop switches every 5 seconds between turning Bluetooth on
 * and checking the location permission. onPause removes queued messages and isPaused makes
 * handleMessage drop later ones, so neither loop runs while the screen is not in front. The device
 * number taken from BaseApplication goes into every status text and client start.
 */
package com.velnodor.suregna.culab.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.activity.TestManagerEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.util.ToolUtil;
import com.velnodor.suregna.db.entity.UserInfo;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;

/**
 * 检测设备不可用的场景
 * 1.正在搜索
 * 2.搜索完毕，但是设备连接不上
 * 3.搜索完毕，可以提供帮助
 * 4.搜索超时
 */
public class DeviceFoundNoneActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private TestingParamVo testingParamVo;
    private ReagentResponse reagentResponse;
    /**
     * The stored device's number, or a string resource when BaseApplication has no device. It is
     * formatted into each status message and passed to the clients' start calls.
     */
    private String currentDeviceCode;
    private BaseTestType testType;

    private ImageButton titleScanButton;
    private RelativeLayout warningLayout;
    private ImageView warningImage;
    private TextView warningMessage;
    private TextView warningHuanXin;
    private ProgressDialog progressDialog;

    /**
     * handleMessage drops any message while this is true. That covers messages sent after onPause
     * cleared the queue, such as one from a permission callback that arrives later.
     */
    private boolean isPaused = false;

    final private int MSG_BLE_ACTION_CHECK_PERMISSION = 1;//检查应用是否开启了定位权限
    final private int MSG_BLE_ACTION_CHECK_IS_OPENED = 2;//检查手机是否开启了蓝牙
    final private int MSG_ACTION_STATE = 3;//设备连接状态改变

    /**
     * 设备连接状态改变
     */
    Handler handler = new Handler() {
        // Every repeating check on this screen goes through these three codes, so removing this
        // handler's messages stops all polling.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isPaused) {
                return;
            }
            switch (msg.what) {
                case MSG_BLE_ACTION_CHECK_PERMISSION:
                    checkBlePermission();
                    break;
                case MSG_BLE_ACTION_CHECK_IS_OPENED:
                    checkBluetooth();
                    break;
                case MSG_ACTION_STATE:
                    checkDeviceStatus();
                    break;
            }
        }
    };
    private BleClientImpl bleClientImpl;
    private TcpClientImpl tcpClientImpl;
    private TextView stepTitle;
    private ImageView imageViewTop;
    private Button btnPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_found_none);

        initParam();
        initView();

        // For a non-BLE device only the image and button change, and polling comes only from
        // onResume. For BLE without fine location, a dialog comes first and locationPermission
        // starts the Bluetooth check on a grant. If the permission is already held, the check
        // starts at once.
        if (!isBle()) {//非蓝牙设备
            imageViewTop.setImageResource(R.drawable.icon_problem2);
            btnPermission.setVisibility(View.GONE);
        } else {
            if (!new RxPermissions(this).isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ToolUtil.buildPermissionAlertDialog(this,
                        getString(R.string.dialog_title_warning),
                        getString(R.string.wifi_setting_no_permission),
                        getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                locationPermission(true);
                            }
                        }
                ).show();
            } else {
                btnPermission.setVisibility(View.GONE);
                handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            }
        }
    }

    /**
     * Asks for fine location through RxPermissions. Only a grant acts, by hiding the button and
     * sending the Bluetooth check. A denial or error changes nothing, so btnPermission stays
     * visible for another try.
     */
    public void locationPermission(boolean isIgnore) {
        new RxPermissions(this)
                //申请权限
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .safeSubscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean granted) {
                        if (granted) {
                            btnPermission.setVisibility(View.GONE);
                            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before checkDeviceType, so that the MSG_ACTION_STATE it sends is not dropped.
        isPaused = false;
        checkDeviceType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Removes pending checks, including the 5-second reposts, so nothing polls in the
        // background. onResume starts polling again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Expects intent extras: a null bundle throws here, and initView later calls into
     * reagentResponse. testType stays null when no testingParam is passed.
     */
    private void initParam() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            currentDeviceCode = getString(R.string.device_found_none_text2);
        } else {
            currentDeviceCode = deviceFromServer.getDeviceNo();
        }
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());

        Bundle bundle = getIntent().getExtras();
        testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
        reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");
        if (testingParamVo != null) {
            testType = testingParamVo.getTestType();
        }
    }

    private void initView() {
        //标题
        final TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title);
        titleFragment.setTitleContent(reagentResponse.getPaperInfo().getShortTitle());
        titleFragment.setBackground(testType);
        titleFragment.setCancleButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pending checks are removed before finishing, so none can fire while the screen
                // closes.
                handler.removeCallbacksAndMessages(null);
                finish();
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

        stepTitle = (TextView) findViewById(R.id.textView_operation_title);
        // The screen starts in the scanning state until the first status check replaces it.
        setScanningText();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        imageViewTop = (ImageView) findViewById(R.id.imageView_top);
        if (BaseApplication.isEsp32()){
            imageViewTop.setImageResource(R.drawable.icon_esp32);
        }
        btnPermission = (Button) findViewById(R.id.btnPermission);
        btnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationPermission(false);
            }
        });
    }

    /**
     * Every status setter except setScanNoneTextNoBle clears the warning layout's click listener.
     * The layout can therefore be tapped only in the non-BLE timeout state.
     */
    private void setScanningText() {
        String msg = String.format(getResources().getString(R.string.test_home_tip_scanning2), currentDeviceCode);
        warningMessage.setText(msg);
        warningImage.setImageResource(R.drawable.icon_search_ing);
        warningHuanXin.setVisibility(View.GONE);
        warningLayout.setOnClickListener(null);
    }

    private void setConnectedText() {
        String msg = String.format(getResources().getString(R.string.test_home_tip_scanned2), currentDeviceCode);
        warningHuanXin.setVisibility(View.GONE);
        warningMessage.setText(msg);
        warningImage.setImageResource(R.drawable.icon_search_success);
        warningHuanXin.setVisibility(View.GONE);
        warningLayout.setOnClickListener(null);
    }

    private void setScanNoneText() {
        String msg = String.format(getResources().getString(R.string.test_home_tip_device_not_founded2), currentDeviceCode);
        warningMessage.setText(msg);
        warningImage.setImageResource(R.drawable.icon_search_failure);
        warningHuanXin.setVisibility(View.GONE);
        warningLayout.setOnClickListener(null);
    }

    private void setScanNoneTextNoBle() {
        String msg = String.format(getResources().getString(R.string.test_home_tip_device_not_founded2), currentDeviceCode);
        warningMessage.setText(msg);
        warningImage.setImageResource(R.drawable.icon_search_failure);
        warningHuanXin.setVisibility(View.VISIBLE);
        warningHuanXin.setText(R.string.device_found_none_text3);
        // Tapping the warning area opens DeviceWifiSettingActivity2 through
        // gotoDeviceSettingActivity.
        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDeviceSettingActivity();
            }
        });
    }

    private void gotoDeviceSettingActivity() {
        // Calls the three-argument gotoNextActivity with the two class names and null. It does not
        // call the no-argument method of the same name below.
        gotoNextActivity(this.getClass().getName(), DeviceWifiSettingActivity2.class.getName(),
                null);
    }


    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 17 is handled, the code used by showDialogTipUserRequestPermission. A
        // grant goes straight to the Bluetooth check, and any other answer retries the permission
        // check after 5 seconds.
        if (requestCode == 17) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            } else {
                //如果蓝牙权限未获取到 5秒之后再次执行获取动作
                handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private void checkDeviceType() {
        // Starts the TCP client for the device on every resume, then runs the first status check
        // at once instead of waiting 5 seconds.
        TcpClientImpl.getInstance(getApplicationContext())
                .start(currentDeviceCode);
        handler.sendEmptyMessage(MSG_ACTION_STATE);
    }

    /**
     * Time in milliseconds of the first non-BLE poll that found no connection, or -1 when unset.
     * It resets only when the device comes online, so it carries over across pause and resume.
     */
    private long startQueryOnline = -1;

    private void checkDeviceStatus() {
        Log.e("test", "checkDeviceStatus: 0");
        // The TCP online state is read for both kinds of device, and for BLE it alone is enough to
        // move on.
        boolean isOnline = tcpClientImpl.isOnline();
        if (isBle()) {
            int state = bleClientImpl.getBleState();
            Log.e(TAG, "checkDeviceStatus: " + isOnline + "|" + state);
            Log.e("test", "checkDeviceStatus: " + isOnline + "|" + state);
            // For state 1024 the BLE client is stopped and restarted with the device number. The
            // value already read is still used by the checks below in this same poll.
            if (state == 1024) {
                bleClientImpl.stop();
                bleClientImpl.start(currentDeviceCode);
            }
            // The branches are tested in order. 1031 or TCP online goes to the next screen, and
            // 1026 shows the not-found texts. 1025 and 1030 show scanning with different step
            // titles, and any other state shows scanning with the general error title.
            if (state == 1031 || isOnline) {
                setConnectedText();
                gotoNextActivity();
            } else if (state == 1026 && !isOnline) {
                setScanNoneText();
                setSearchNoneErrorText();
            } else if (state == 1025 && !isOnline) {
                setScanningText();
                setSearchingErrorText();
            } else if (state == 1030 && !isOnline) {
                setScanningText();
                setInvalidErrorText();
            } else {
                setScanningText();
                setOtherErrorText();
            }

            // Posted even after gotoNextActivity. Its finish leads to onPause, which removes this
            // message.
            handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 5 * 1000);
        } else {
            // Example: the first offline poll at time t stores t. Polls about 5 s apart keep
            // showing scanning while the elapsed time is at most 60000 ms, including exactly
            // 60000. The first poll past that, around 65 s, switches to the timeout state.
            if (startQueryOnline == -1) {
                startQueryOnline = new Date().getTime();
            }
            if (isOnline) {
                startQueryOnline = -1;
                setConnectedText();
                gotoNextActivity();
            } else {
                if (new Date().getTime() - startQueryOnline > 60 * 1000) {
                    // startQueryOnline is not reset here. Every later offline poll therefore stays
                    // in this branch, shows the tappable timeout text and restarts the TCP client.
                    setScanNoneTextNoBle();
                    setErrorText();
                    TcpClientImpl.getInstance(getApplicationContext())
                            .start(currentDeviceCode);
                    handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 5 * 1000);
                } else {
                    setScanningText();
                    handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 5 * 1000);
                }
            }

        }
    }

    private void gotoNextActivity() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        // Goes to the ESP32 test screen only when a stored device exists and its connection type
        // equals DEVICE_CONN_TYPE_ESP32. A null device or any other type goes to
        // TestManagerActivity. Both copy this intent's extras and finish this screen.
        if(deviceFromServer != null && deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32){
            Intent intent = new Intent();
            intent.setClass(this, TestManagerEsp32Activity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent();
            intent.setClass(this, TestManagerActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
        }

    }

    /**
     * 动态申请ACCESS_COARSE_LOCATION权限
     */
    private void showDialogTipUserRequestPermission() {
        ToolUtil.buildPermissionAlertDialog(this,
                getString(R.string.dialog_title_hint),
                getString(R.string.wifi_setting_no_permission),
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 17 is the code onRequestPermissionsResult handles. The Bluetooth
                        // check is also scheduled 5 seconds later, whatever the user answers.
                        ActivityCompat.requestPermissions(DeviceFoundNoneActivity.this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 17);
                        handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5 * 1000);
                        dialog.dismiss();
                    }
                }
        ).show();
    }

    /**
     * 检查蓝牙ACCESS_COARSE_LOCATION权限
     */
    private void checkBlePermission() {
        // Checks coarse location, while onCreate and locationPermission check fine location. When
        // coarse location is granted, the Bluetooth check follows in 5 seconds and the cycle
        // closes.
        int state = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (state != PackageManager.PERMISSION_GRANTED) {
            LogUtil.i(TAG, "checkBlePermission：塑孕APP没有定位权限");
            if (state != PackageManager.PERMISSION_GRANTED) {
                showDialogTipUserRequestPermission();
            }
        } else {
            handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED, 5 * 1000);
        }
    }

    /**
     * 检查手机是否开启了蓝牙
     */
    private void checkBluetooth() {
        // openBluetooth is called on each cycle for as long as Bluetooth stays off. The permission
        // check follows 5 seconds later either way.
        if (!bleClientImpl.getBluetoothClient().isBluetoothOpened()) {
            Log.e("test", "checkBluetooth: 手机蓝牙未打开");
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
        }
        //5秒之后再次检查定位权限
        handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION, 5 * 1000);
    }

    /**
     * Each error-title setter sets its general text first. For ESP32 it then replaces that with an
     * ESP32 text, and with the GPS text when the GPS provider is off, so the last call wins.
     */
    private void setSearchingErrorText() {
        stepTitle.setText(R.string.device_error_searching);
        if (BaseApplication.isEsp32()){
            stepTitle.setText(R.string.device_error_searching_esp32);
            if(!isGpsOpen()){
                stepTitle.setText(R.string.device_error_search_gps_esp32);
            }
        }
    }

    private void setSearchNoneErrorText() {
        stepTitle.setText(R.string.device_error_search_none);
        if (BaseApplication.isEsp32()){
            stepTitle.setText(R.string.device_error_search_none_esp32);
            if(!isGpsOpen()){
                stepTitle.setText(R.string.device_error_search_gps_esp32);
            }
        }
    }

    private void setInvalidErrorText() {
        stepTitle.setText(R.string.device_error_invalid);
        if (BaseApplication.isEsp32()){
            // This and the two setters below share the same ESP32 text and differ only in their
            // general text.
            stepTitle.setText(R.string.device_error_search_none_esp32);
            if(!isGpsOpen()){
                stepTitle.setText(R.string.device_error_search_gps_esp32);
            }
        }
    }

    private void setOtherErrorText() {
        stepTitle.setText(R.string.device_error_other);
        if (BaseApplication.isEsp32()){
            stepTitle.setText(R.string.device_error_search_none_esp32);
            if(!isGpsOpen()){
                stepTitle.setText(R.string.device_error_search_gps_esp32);
            }
        }
    }

    private void setErrorText() {
        stepTitle.setText(R.string.device_error_search_none2);
        if (BaseApplication.isEsp32()){
            stepTitle.setText(R.string.device_error_search_none_esp32);
            if(!isGpsOpen()){
                stepTitle.setText(R.string.device_error_search_gps_esp32);
            }
        }
    }

    private boolean isGpsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context
                .LOCATION_SERVICE);
        // Returns false when no LocationManager is available. Only the GPS provider is tested, not
        // network location.
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
