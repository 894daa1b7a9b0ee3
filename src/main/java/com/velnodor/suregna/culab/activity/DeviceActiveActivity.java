/*
 * Activates the device whose code arrives in the "device_code" extra and reports the outcome to
 * the caller through the activity result. A press on the button checks for a network, shows a
 * reused progress dialog, and starts DeviceActiveThread, which calls apiRest.deviceActive off the
 * main thread. A successful response triggers a client-info sync and UnicornUtil.setUserInfo
 * before MSG_ACTIVE_SUCCESS is posted; a failed or null response posts MSG_ACTIVE_FAILURE or
 * MSG_ACTIVE_NULL. The main-thread handler dismisses the dialog and either sets the success result
 * and shows a dialog that finishes the activity, or shows a toast.
 */
package com.velnodor.suregna.culab.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.resbean.DeviceActiveResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.SystemManagerUtil;

public class DeviceActiveActivity extends BaseActivity implements
        View.OnClickListener {
    private String deviceCode;
    private ApiRest apiRest;
    private ProgressDialog activeProgress;
    /**
     * These codes are both handler message ids and activity result codes. 144 marks success and
     * 145 failure; 146 is only ever a message id.
     */
    private final int MSG_ACTIVE_SUCCESS = 144;
    private final int MSG_ACTIVE_FAILURE = 145;
    private final int MSG_ACTIVE_NULL = 146;

    /**
     * deviceCode starts as "", but initView replaces it with the intent extra, which is null if
     * the extra is absent.
     */
    public DeviceActiveActivity() {
        super();
        deviceCode = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_active);
        initView();
    }

    private void initView() {
        ((TitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.title)).setTitleContent(getString(R.string.shopping_device_active_title));
        ImageButton button = (ImageButton) findViewById(R.id.cancelButton);
        button.setImageResource(R.drawable.returnbutton);
        ImageButton morebutton = (ImageButton) findViewById(R.id.morebutton);
        morebutton.setVisibility(View.GONE);
        button.setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);

        deviceCode = getIntent().getStringExtra("device_code");
        apiRest = new ApiRest(this);
        setResult(MSG_ACTIVE_FAILURE); // until activated, the caller hears of a failure

        // A "secondHand" launch swaps the image and hides textView20. The lines below still set
        // that view's text even when it is hidden.
        if (getIntent().getBooleanExtra("secondHand", false)) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView4);
            imageView.setImageResource(R.drawable.icon_second_hand);
            findViewById(R.id.textView20).setVisibility(View.GONE);
        }
        TextView textView = (TextView) findViewById(R.id.textView20);
        textView.setText(Html.fromHtml(getString(R.string.device_active_text_5)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton: {
                finish();
                break;
            }
            case R.id.button: {
                if (SystemManagerUtil.isNetworkAvailable(this)) {
                    gotoDeviceActive();
                } else {
                    Toast.makeText(this, R.string.network_exception,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    private void gotoDeviceActive() {
        // The dialog is built once and reused on later presses.
        if (activeProgress == null) {
            activeProgress = ToolUtil.showProgressDialog(this,
                    getString(R.string.dialog_title_process),
                    getString(R.string.device_active_dialog_message));
        }
        activeProgress.show();
        new DeviceActiveThread().start();
    }

    /**
     * This returns the result of executeSyncClientInfo, but DeviceActiveThread does not check it,
     * so activation is reported as a success even if this sync fails.
     */
    private boolean synchronizeUserInfo() {
        SynchronizeService synchronizeService = new SynchronizeService(this);

        return synchronizeService.executeSyncClientInfo(BaseApplication
                .getUser_2().getToken(), false);
    }

    private class DeviceActiveThread extends Thread {

        @Override
        public void run() {
            // This runs on the worker thread, so the blocking network call stays off the UI
            // thread.
            BaseResBean<DeviceActiveResponse> resBean = apiRest.deviceActive(
                    BaseApplication.getUser_2().getToken(), deviceCode);
            DeviceActiveResponse res = resBean.getResultObj();

            // There are three outcomes. A null result object posts 146; isSuccess() false posts
            // 145 with the response attached; true syncs and then posts 144.
            if (res != null) {
                if (res.isSuccess()) {
                    synchronizeUserInfo(); // 同步个人信息

                    UnicornUtil.setUserInfo();
                    handler.sendEmptyMessage(MSG_ACTIVE_SUCCESS);
                } else {
                    Message msg = new Message();

                    msg.what = MSG_ACTIVE_FAILURE;
                    // The handler casts the attached response back, but it shows only the generic
                    // failure toast.
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            } else {
                handler.sendEmptyMessage(MSG_ACTIVE_NULL);
            }
        }

    }

    /**
     * Created during construction on the main thread, so messages from DeviceActiveThread are
     * handled on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceActiveResponse res;

            switch (msg.what) {
                case MSG_ACTIVE_SUCCESS: {
                    activeProgress.dismiss();
                    // This replaces the default failure result set in initView, so the caller sees
                    // 144 only after a confirmed activation.
                    setResult(MSG_ACTIVE_SUCCESS);
                    showDeviceActiveSuccessDialog();
                    break;
                }
                case MSG_ACTIVE_FAILURE: {
                    activeProgress.dismiss();
                    res = (DeviceActiveResponse) msg.obj;
                    Toast.makeText(DeviceActiveActivity.this,
                            R.string.device_active_text_1, Toast.LENGTH_SHORT).show();
                    break;
                }
                // A null response gives the same toast as an explicit failure.
                case MSG_ACTIVE_NULL: {
                    activeProgress.dismiss();
                    Toast.makeText(DeviceActiveActivity.this,
                            R.string.device_active_text_1, Toast.LENGTH_SHORT).show();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * The dialog's button dismisses it and finishes the activity, which returns the success result
     * set just before.
     */
    private void showDeviceActiveSuccessDialog() {
        ToolUtil.buildAlertDialogSimple(this,
                getString(R.string.device_active_text_2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, true).show();
    }
}
