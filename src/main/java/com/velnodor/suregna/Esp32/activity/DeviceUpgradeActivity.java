/*
 * Runs a device firmware upgrade as a chain of asynchronous steps, each started through the
 * presenter and answered by one of the IDeviceUpgradeView callbacks here. Each resume disables the
 * upgrade button, clears the stored upgrade info and polls until the analyser is connected. It
 * then reads the device info, asks the server for an upgrade, and checks the device's network and
 * voltage before it enables the button. A null device or upgrade result restarts polling, a failed
 * network check opens Wi-Fi setup, and the upgrade outcome appears in a dialog.
 */
package com.velnodor.suregna.Esp32.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.R;
import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleUpgradeByUrlRequest;
import com.velnodor.suregna.blekit.bean.BleVoltageResult;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.http.DeviceUpgradeInfo;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.util.ToolUtil;

import java.util.Map;

public class DeviceUpgradeActivity extends BaseActivity implements IDeviceUpgradeView, View.OnClickListener {
    private DeviceUpgradePresenter mPresenter;
    private TextView textViewDeviceCode;
    private TextView textViewTip;
    private ProgressDialog progressDialog;
    private DeviceUpgradeInfo upgradeInfo;
    /**
     * Device number from the stored server record; it stays null if no record exists and is passed
     * into the headers as null.
     */
    private String currentDeviceCode;
    /**
     * Set in onDestroy so that callbacks arriving later do not start a new poll.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);
        mPresenter = new DeviceUpgradePresenter(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the listener and upgradeInfo makes every visit run the full check chain again
        // before an upgrade can start.
        findViewById(R.id.buttonUpgrade).setOnClickListener(null);
        upgradeInfo = null;
        mPresenter.startCheckBleStatus();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        mPresenter.stopCheckBleStatus();
        super.onDestroy();
    }

    private void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.mine_set));
        ((ImageButton) findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);

        // This title replaces the one set just above.
        titleFragment.setTitleContent(getString(R.string.setting_text_3));

        textViewDeviceCode = (TextView) findViewById(R.id.textViewDeviceCode);
        textViewTip = (TextView) findViewById(R.id.textViewTip);
        DeviceFromServer device = DeviceRecordManager.getDeviceFromServer(getApplicationContext());
        if (device != null) {
            textViewDeviceCode.setText(getString(R.string.setting_device_upgrade_text_1) + device.getDeviceNo());
            currentDeviceCode = device.getDeviceNo();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.setting_device_upgrade_text_2);
    }

    @Override
    public void onDeviceInfoResult(BleDeviceInfoResult result) {
        if (result != null) {
            // The headers combine the user's token with currentDeviceCode, and the device info
            // itself goes into the server request.
            String token = BaseApplication.getUser_2().getToken();
            Map<String, String> params = PhoneUtils.getHeader(this, null, token, currentDeviceCode);
            mPresenter.getUpgradeInfo(params, result);
        } else {
            // A failed device-info read falls back to Bluetooth polling, which runs the whole
            // chain again.
            if (!destroyed) {
                mPresenter.startCheckBleStatus();
            }
        }
    }

    @Override
    public void onDeviceNetworkInfoResult(BleNetworkInfoResult result) {
        Log.e("kou", "onDeviceNetworkInfoResult: " + JSON.toJSONString(result));
        // Unless the result has a non-null IP and code 200, the Wi-Fi setup screen opens instead
        // of the voltage read, and the chain restarts when this screen resumes.
        if (result == null || result.getIp() == null || result.getResult() != 200) {
            Intent intent = new Intent();
            intent.setClass(this, DeviceWifiSettingEsp32Activity.class);
            startActivity(intent);
        } else {
            mPresenter.getVol();
        }
    }

    @Override
    public void onDeviceVolInfoResult(BleVoltageResult result) {
        Log.e("kou", "onDeviceVolInfoResult: ");
        textViewTip.setText(R.string.device_upgrade_need);
        // The button is enabled for every voltage outcome, including null; the check below only
        // chooses the dialog text.
        findViewById(R.id.buttonUpgrade).setOnClickListener(this);
        //检查蓝牙电量，不足则提示充电后升级
        if (result != null && result.getVoltage() >= 1750 && result.getResult() != 201) {
            showVolWarningDialog(getString(R.string.setting_device_upgrade_text_4));
        } else {
            showVolWarningDialog(getString(R.string.setting_device_upgrade_text_3));
        }
    }

    @Override
    public void onDeviceUpgradeResult(BleResult result) {
        // The progress dialog opened in onClick closes on both success and failure; only code 200
        // counts as success.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result != null && result.getResult() == 200) {
            showVolWarningDialog(getString(R.string.setting_device_upgrade_text_6));
        } else {
            showVolWarningDialog(getString(R.string.setting_device_upgrade_text_5));
        }
    }

    @Override
    public void onUpgradeInfoResult(DeviceUpgradeInfo result) {
        if (result != null) {
            // Only a 200 code with upgrade details is stored and leads on to the network check;
            // any other answer ends the chain with the button left inactive.
            if (result.getCode() == 200 && result.getUpgradeInfo() != null) {
                upgradeInfo = result;
                mPresenter.getNetworkInfo();
            } else {
                textViewTip.setText(R.string.device_upgrade_no_need);
            }
        } else if (!destroyed) {
            mPresenter.startCheckBleStatus();
        }
    }

    @Override
    public void onBleStatus(boolean isConnected, String msg) {
        if (isConnected) {
            // Polling stops at the first connected tick so that the device info is requested once,
            // and posting through the handler runs that request after this callback returns.
            mPresenter.stopCheckBleStatus();
            textViewTip.setText(R.string.device_upgrade_checking);
            handler.sendEmptyMessage(MSG_GET_DEVICE_INFO);
        } else {
            textViewTip.setText(msg);
        }
    }

    private void showVolWarningDialog(String text) {
        ToolUtil.buildAlertDialog(DeviceUpgradeActivity.this, getString(R.string.dialog_title_hint),
                text,
                getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonUpgrade) {
            // upgradeInfo is set only after a successful server check and is cleared on resume, so
            // a click does nothing until the chain reaches that point.
            if (upgradeInfo != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                BleUpgradeByUrlRequest bleUpgradeRequest = new BleUpgradeByUrlRequest(upgradeInfo.getUpgradeInfo().getUrl(), upgradeInfo.getUpgradeInfo().getVersionInt());
                mPresenter.doUpgrade(bleUpgradeRequest);
            }
        }
    }

    private final int MSG_GET_DEVICE_INFO = 0x10;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, here the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DEVICE_INFO:
                    mPresenter.getDeviceInfo();
                    break;
            }
        }
    };
}
