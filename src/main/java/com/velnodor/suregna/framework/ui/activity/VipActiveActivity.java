/*
 * Activates, through the server, the device stored in BaseApplication once a Bluetooth scan has
 * found it. A Handler on the main thread drives a chain of checks by message: location permission,
 * then Bluetooth, then restarting the BLE scan for the device number. Pressing the button checks
 * the BLE state and runs the activation request on a pool thread. The result comes back as a
 * handler message that closes the progress dialog and shows a success dialog or a failure toast.
 * isActive keeps a second request from starting while one is running.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.resbean.DeviceActiveResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.util.ToolUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class VipActiveActivity extends BaseNewVcActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    //用于标识是否正在进行激活请求
    private boolean isActive = false;

    private BleClientImpl bleClientImpl;
    private ApiRest apiRest;
    /**
     * The device bound to the user, read once in initView; when it is null the check chain is not
     * started.
     */
    private DeviceFromServer device;
    /**
     * Created on the first activation and reused on later attempts.
     */
    private ProgressDialog activeProgress;

    @Override
    protected int layoutId() {
        return R.layout.activity_vip_active;
    }

    @Override
    protected void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("激活仪器");
        ((ImageButton) findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);
        findViewById(R.id.button).setOnClickListener(this);

        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        apiRest = new ApiRest(this);

        //获取用户绑定的
        device = BaseApplication.getDeviceFromServer();

        // Without a bound device only an error alert is shown; otherwise the permission check
        // begins the handler chain.
        if (device == null) {//可能未使用蓝牙设备扫描码-提示退出重新登录
            ToolUtil.buildAlertDialog(VipActiveActivity.this, "未知错误", "可能未扫描设备码，请退出重试，或者联系客服").show();
        } else {
            handler.sendEmptyMessage(MSG_CHECK_PERMISSION);
        }

        TextView textView20 = (TextView) findViewById(R.id.textView20);
        textView20.setText(Html.fromHtml(getString(R.string.device_active_text_5)));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages, including retries posted with a delay, are removed so no check or
        // result runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            //判断是否用户绑定了的设备有没有被ble搜索到
            int code = bleClientImpl.getBleState();
            // A BLE state above 1026 starts activation, but only when no request is in flight.
            // Exactly 1026 gets a hint to check the device and GPS. Any other value, including
            // above 1026 while a request runs, gets the plain not-found alert.
            if (code > 1026 && isActive == false) {
                isActive = true;
                gotoDeviceActive();
            } else if (code == 1026) {
                ToolUtil.buildAlertDialog(this, "未搜索到设备", "请检查设备是否已打开，手机GPS是否已打开").show();
            } else {
                ToolUtil.buildAlertDialog(this, "未搜索到设备", "请确认设备是否已打开").show();
            }

        }
    }


    private void checkPermission() {
        // A granted permission moves on to the Bluetooth check. A denial shows a toast and asks
        // again after 2000 ms, repeating for as long as it is denied.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            handler.sendEmptyMessage(MSG_CHECK_BLE);
                        } else {
                            showToast("未允许权限，可能会搜索不到佳测分析仪");
                            handler.sendEmptyMessageDelayed(MSG_CHECK_PERMISSION, 2000);
                        }
                    }
                });
    }

    //检查是否打开蓝牙
    private void checkBluetooth() {
        // When Bluetooth is off, it asks the client to open it and schedules this check again in
        // 2000 ms. In either case the device scan message is posted straight away.
        boolean bluetoothOpened = bleClientImpl.getBluetoothClient().isBluetoothOpened();
        if (!bluetoothOpened) {
            LogUtil.i(TAG, "checkBluetooth：手机蓝牙未打开！");
            showToast("请打开手机蓝牙");
            bleClientImpl.getBluetoothClient().openBluetooth();
            handler.sendEmptyMessageDelayed(MSG_CHECK_BLE, 2000);
        }
        handler.sendEmptyMessage(MSG_CHECK_DEVICE);
    }

    //检查GPS是否已打开
    private boolean isGpsOpen() {
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    private void gotoDeviceActive() {
        if (activeProgress == null) {
            activeProgress = ToolUtil.showProgressDialog(VipActiveActivity.this,
                    getString(R.string.dialog_title_process), getString(R.string.device_active_dialog_message));
        }
        activeProgress.show();
        // The network call runs off the main thread, and results are sent to the handler so the
        // dialog and toasts are touched only on the main thread. On success the user info sync
        // finishes before the success message is posted.
        GlobalThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                BaseResBean<DeviceActiveResponse> resBean =
                        apiRest.deviceActive(BaseApplication.getUser_2().getToken(), device.getDeviceNo());
                DeviceActiveResponse response = resBean.getResultObj();
                if (response != null) {
                    //激活成功后同步用户信息
                    if (response.isSuccess()) {
                        synchronizeUserInfo();
                        handler.sendEmptyMessage(MSG_ACTIVE_SUCCESS);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = MSG_ACTIVE_FAILURE;
                        // The response is attached to the message so the handler can show its
                        // message text.
                        msg.obj = response;
                        handler.sendMessage(msg);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_ACTIVE_NULL);
                }
            }
        });
    }

    /**
     * 同步用户信息
     */
    private boolean synchronizeUserInfo() {
        // Runs on the caller's thread, here the pool thread, with the current user's token.
        SynchronizeService service = new SynchronizeService(this);
        String token = BaseApplication.getUser_2().getToken();
        return service.executeSyncClientInfo(token, false);
    }

    private class DeviceActiveThread extends Thread {
        @Override
        public void run() {
            BaseResBean<DeviceActiveResponse> resBean =
                    apiRest.deviceActive(BaseApplication.getUser_2().getToken(), device.getDeviceNo());
            DeviceActiveResponse response = resBean.getResultObj();
            if (response != null) {
                //激活成功后同步用户信息
                if (response.isSuccess()) {
                    synchronizeUserInfo();
                    handler.sendEmptyMessage(MSG_ACTIVE_SUCCESS);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_ACTIVE_FAILURE;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
            } else {
                handler.sendEmptyMessage(MSG_ACTIVE_NULL);
            }
        }
    }

    /**
     * 显示设备激活成功的dialog
     */
    private void showDeviceActiveSuccessDialog() {
        // Confirming goes on to WeChatOAuthActivity and finishes this screen, so Back does not
        // return here.
        ToolUtil.buildAlertDialogSimple(this,
                "激活设备（" + device.getDeviceNo() + "）成功", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoNextActivity(VipActiveActivity.class.getName(), WeChatOAuthActivity.class.getName());
                finish();
            }
        }, true).show();
    }


    /**
     * Message codes 1 to 6: the first three form the check chain, and the last three carry the
     * activation result.
     */
    private final int MSG_CHECK_PERMISSION = 1;
    private final int MSG_CHECK_BLE = MSG_CHECK_PERMISSION + 1;
    private final int MSG_CHECK_DEVICE = MSG_CHECK_BLE + 1;
    private final int MSG_ACTIVE_SUCCESS = MSG_CHECK_DEVICE + 1;
    private final int MSG_ACTIVE_FAILURE = MSG_ACTIVE_SUCCESS + 1;
    private final int MSG_ACTIVE_NULL = MSG_ACTIVE_FAILURE + 1;
    /**
     * Created without a Looper, so it binds to the thread that builds the activity, the main
     * thread. This lets worker threads post results for UI work.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_PERMISSION:
                    checkPermission();
                    break;
                case MSG_CHECK_BLE:
                    checkBluetooth();
                    break;
                case MSG_CHECK_DEVICE:
                    // Stopping first means each pass through this message restarts the scan for
                    // the device number.
                    bleClientImpl.stop();
                    bleClientImpl.start(device.getDeviceNo());
                    break;
                case MSG_ACTIVE_SUCCESS:
                    //提示设备激活成功
                    activeProgress.dismiss();
                    showDeviceActiveSuccessDialog();
                    break;
                case MSG_ACTIVE_FAILURE:
                    // Both failure cases clear isActive so the button can start a new request;
                    // success leaves it set.
                    isActive = false;
                    activeProgress.dismiss();
                    DeviceActiveResponse response = (DeviceActiveResponse) msg.obj;
                    showToast("设备激活失败:" + response.getMsg());
                    break;
                case MSG_ACTIVE_NULL:
                    isActive = false;
                    activeProgress.dismiss();
                    showToast("设备激活失败");
                    break;
            }
        }
    };

}
