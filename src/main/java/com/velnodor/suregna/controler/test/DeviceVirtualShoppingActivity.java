/*
 * Shows one of three screens, chosen by the "request_type" extra: device purchase, device
 * activation or buying test days. The main button first checks the network. It then either opens
 * SuregnaShopActivity with the same request type or shows a progress dialog and starts
 * DeviceActiveThread. Worker threads never touch views: they post message codes to the main-thread
 * handler, which dismisses the dialog and shows a toast or a result dialog. The purchase screen
 * also opens the scanner with request code 0, and the returned device code is checked by an HTTP
 * status query.
 */
package com.velnodor.suregna.controler.test;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.resbean.DeviceActiveResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.culab.activity.DeviceConfigFirstActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.SystemManagerUtil;

import org.xutils.common.Callback;

/**
 * 设备类型购买相关Activity
 */
public class DeviceVirtualShoppingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "request_type" extra, also forwarded unchanged to the shop screen; any other
     * value (the default 0 when the extra is missing) leaves the layout's own texts, and the main
     * button then does nothing.
     */
    public static final int REQUEST_DEVICE_BUY = 96;
    public static final int REQUEST_DEVICE_ACTIVE = 97;
    public static final int REQUEST_DAYS_BUY = 98;


    private TitleFragment titleFragment;
    // 请求类型
    private int requestType = 0;
    // Controller
    private ApiRest apiRest;
    /**
     * Created on the first activation click and reused on later clicks; every activation result
     * case in the handler dismisses it.
     */
    private ProgressDialog activeProgress;
    // 控件
    private TextView title;
    private TextView text;
    private Button button;
    // 请求数据
    private String deviceCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_virtual_shopping);

        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        // The title shows the user number by default; only the purchase type replaces it a few
        // lines below.
        titleFragment.setTitleContent(BaseApplication.getUserNo());

        ImageButton left = (ImageButton) findViewById(R.id.cancelButton);
        left.setImageResource(R.drawable.returnbutton);
        ImageButton right = (ImageButton)findViewById(R.id.morebutton);
        right.setVisibility(View.GONE);
        left.setOnClickListener(this);
        title = (TextView)findViewById(R.id.textView_title);
        text = (TextView)findViewById(R.id.textView_text);
        button = (Button)findViewById(R.id.button);
        button.setOnClickListener(this);
        apiRest = new ApiRest(this);

        // Must be read before initView, which branches entirely on this value.
        requestType = getIntent().getIntExtra("request_type", 0);
        if(requestType == REQUEST_DEVICE_BUY){
            titleFragment.setTitleContent(getString(R.string.shop_text_1));
        }
        initView();
    }

    private void initView(){
        if(requestType == REQUEST_DEVICE_BUY){
            title.setText(getResources().getString(R.string.shopping_device_buy_title));
            text.setText(getResources().getString(R.string.shopping_device_buy_text));
            button.setText(getResources().getString(R.string.shopping_device_buy_button));

            // In purchase mode the standard title, text and button are hidden, and the screen is
            // driven by the underlined links shown below instead.
            title.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            button.setVisibility(View.GONE);

            TextView gotoDeviceActive = (TextView)findViewById(R.id.textView_gotosetting);
            gotoDeviceActive.setVisibility(View.VISIBLE);
            gotoDeviceActive.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            gotoDeviceActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the home activity's name and the device configuration activity's name
                    // to the base class helper.
                    gotoNextActivity(TestHomeActivity.class.getName(), DeviceConfigFirstActivity.class.getName());
                }
            });

            TextView buyDevice = (TextView)findViewById(R.id.textView_no_open);
            buyDevice.setVisibility(View.VISIBLE);
            buyDevice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            TextView unbind = (TextView)findViewById(R.id.textView_has_device);
            unbind.setVisibility(View.VISIBLE);
            unbind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            unbind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The has-device link starts the scan flow, whose result arrives in
                    // onActivityResult with request code 0.
                    openScan();
                }
            });

        }else if(requestType == REQUEST_DEVICE_ACTIVE){
            text.setText(getResources().getString(R.string.shopping_device_active_text));
            button.setText(getResources().getString(R.string.shopping_device_active_button));
            // Presets the result so that leaving without a successful activation reports failure;
            // the handler overwrites it with MSG_ACTIVE_SUCCESS (144) on success.
            setResult(MSG_ACTIVE_FAILURE);
            // The code is shown in the title and sent later by DeviceActiveThread in the
            // activation request.
            deviceCode = getIntent().getStringExtra("device_code");
            title.setText(getResources().getString(R.string.shopping_device_active_title)+"："+deviceCode);
        }else if(requestType == REQUEST_DAYS_BUY){
            title.setText(getResources().getString(R.string.shopping_days_buy_title));
            text.setText(getResources().getString(R.string.shopping_days_buy_text));
            button.setText(getResources().getString(R.string.shopping_days_buy_button));

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.button:{ // 按钮处理
                // With no network nothing is started; only a toast is shown.
                if(SystemManagerUtil.isNetworkAvailable(this)){
                    if(requestType == REQUEST_DEVICE_BUY || requestType == REQUEST_DAYS_BUY){
                        gotoShop(requestType);
                    }else if(requestType == REQUEST_DEVICE_ACTIVE){
                        gotoDeviceActive();
                    }
                }else{
                    Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.cancelButton:{
                // The back button finishes the screen only in activation mode; in the other modes
                // this click has no effect here.
                if(requestType == REQUEST_DEVICE_ACTIVE){
                    finish();
                }
                break;
            }
        }
    }

    private void gotoShop(int requestType){
        Intent intent = new Intent();
        intent.setClass(this, SuregnaShopActivity.class);
        intent.putExtra("request_type", requestType);
        startActivity(intent);
    }

    /**
     * 设备激活请求
     */
    private void gotoDeviceActive(){
        // Lazy creation means repeated clicks show the same dialog, not a new one each time.
        if(activeProgress == null){
            activeProgress = ToolUtil.showProgressDialog(this, getString(R.string.dialog_title_process), getString(R.string.device_active_dialog_message));
        }
        activeProgress.show();
        // The network call must not run on the main thread, so it goes to a worker that reports
        // back through the handler.
        new DeviceActiveThread().start();
    }


    private class DeviceActiveThread extends Thread{
        @Override
        public void run() {
            // A null result object takes the MSG_ACTIVE_NULL path; a response whose isSuccess() is
            // false is sent as MSG_ACTIVE_FAILURE together with the response.
            DeviceActiveResponse data = (DeviceActiveResponse) apiRest.deviceActive(BaseApplication.getUser_2().getToken(), deviceCode).getResultObj();
            if(data != null){
                if(data.isSuccess()){
                    // User info is synchronized on this worker thread before the success message
                    // is posted, so the slow sync is finished by the time the UI reacts.
                    synchronizeUserInfo();
                    handler.sendEmptyMessage(MSG_ACTIVE_SUCCESS);
                }else{
                    // 错误返回
                    Message msg = new Message();
                    msg.what = MSG_ACTIVE_FAILURE;
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }else{
                handler.sendEmptyMessage(MSG_ACTIVE_NULL);
            }
        }
    }

    /**
     * 购买天数成功后，需要立即同步个人资料
     */
    private class  SynUserInfoThread extends Thread{
        @Override
        public void run() {
            // The sync must complete before MSG_DAYS_BUY_SUCCESS_SYN, because the dialog it
            // triggers reads the day counts from the refreshed user info.
            synchronizeUserInfo();
            handler.sendEmptyMessage(MSG_DAYS_BUY_SUCCESS_SYN);
        }
    }

    private void showDeviceActiveSuccessDialog(){
        String msg = getString(R.string.device_active_text_2);
        Dialog dialog = ToolUtil.buildAlertDialogSimple(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        }, true);
        dialog.show();
    }

    /**
     * 同步个人资料
     */
    private boolean synchronizeUserInfo(){
        SynchronizeService service = new SynchronizeService(this);
        return service.executeSyncClientInfo((BaseApplication.getUser_2().getToken()), false);
    }

    private void showDaysBuySuccessDialog(){
        // The remaining days are total minus used, e.g. a maximum of 30 and 12 used gives 18,
        // which String.format puts into the shop_text_2 template.
        int totalDays = BaseApplication.getUserInfo().getTestMaxDay();
        int usedDay = BaseApplication.getUserInfo().getTestUsedDay();
        int lastDays = totalDays - usedDay;
        String msg = String.format(getString(R.string.shop_text_2), lastDays);
        Dialog dialog = ToolUtil.buildAlertDialogSimple(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        }, true);
        dialog.show();
    }



    /**
     * Handler message codes; the success, failure and days-bought codes (144, 145, 147) are also
     * passed to setResult as this activity's result codes.
     */
    private static final int MSG_ACTIVE_SUCCESS = 144;
    private static final int MSG_ACTIVE_FAILURE = 145;
    private static final int MSG_ACTIVE_NULL = 146;
    private static final int MSG_DAYS_BUY_SUCCESS = 147;
    private static final int MSG_DAYS_BUY_SUCCESS_SYN = 148;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread here since fields are set up when the activity is constructed; worker messages are
     * therefore handled on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_ACTIVE_SUCCESS:{
                    activeProgress.dismiss();
                    // Replaces the failure result preset in initView; the success dialog's button
                    // then finishes the activity.
                    setResult(MSG_ACTIVE_SUCCESS);
                    showDeviceActiveSuccessDialog();
                    break;
                }
                case MSG_ACTIVE_FAILURE:{
                    activeProgress.dismiss();
                    DeviceActiveResponse res = (DeviceActiveResponse) msg.obj;
                    // Failure and a null response both show the same toast and leave the preset
                    // failure result in place.
                    Toast.makeText(DeviceVirtualShoppingActivity.this, R.string.device_active_text_1, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_ACTIVE_NULL:{
                    activeProgress.dismiss();
                    Toast.makeText(DeviceVirtualShoppingActivity.this, R.string.device_active_text_1, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_DAYS_BUY_SUCCESS:{
                    // Records the purchase result first, then refreshes user info off the main
                    // thread; the follow-up MSG_DAYS_BUY_SUCCESS_SYN shows the remaining-days
                    // dialog.
                    setResult(MSG_DAYS_BUY_SUCCESS);
                    new SynUserInfoThread().start();
                    break;
                }
                case MSG_DAYS_BUY_SUCCESS_SYN:{
                    showDaysBuySuccessDialog();
                    break;
                }
            }
        }
    };


    // 设备购买flow
    public void openScan()
    {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        // Request code 0 is the only code handled in onActivityResult.
        intent.putExtra("scanType", true);
        startActivityForResult(intent, 0);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 0)
        {

            // A cancelled or empty scan returns no intent, which gets the same toast as a missing
            // code.
            if(data == null){
                Toast.makeText(DeviceVirtualShoppingActivity.this, R.string.toast_device_none_text_1, Toast.LENGTH_SHORT).show();
            }else{

                // The scanner returns the code as a serializable extra under "deviceCode"; a
                // missing extra gives null.
                String code = (String)(data.getSerializableExtra("deviceCode"));
                if(code == null){
                    Toast.makeText(DeviceVirtualShoppingActivity.this, R.string.toast_device_none_text_1, Toast.LENGTH_SHORT).show();
                }else{
                    // Only a found code leads on to the server status check.
                    deviceVerifyByHttp(code);
                    return;
                }
            }
        }
    }

    private void deviceVerifyByHttp(String deviceCode) {
        // The request header is built from the application context, the user token and the scanned
        // device code.
        HttpClient4Server.getDeviceStatus(
                PhoneUtils.getHeader(getApplicationContext(), null,
                        BaseApplication.getUser_2().getToken(), deviceCode),
                deviceCode, new  Callback.CommonCallback<String> (){
                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                    }

                    @Override
                    public void onError(Throwable e, boolean isOnCallback) { // 请求失败返回error
                        // toString() combines the exception class and its message, so the check
                        // below matches "401" anywhere in that text.
                        String errorMsg = e.toString();
                        // An error whose text contains "401" opens the login screen. Other
                        // errors show the network toast.
                        if(errorMsg.contains("401")){
                            goToLoginActivity();
                        }else{
                            Toast.makeText(DeviceVirtualShoppingActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(String result) { // 请求成功
                        LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp ：getDeviceStatus success： " + result);
                        // fastjson maps the response body onto DeviceFromServer; the device number
                        // must be present before its fields are read.
                        DeviceFromServer deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);
                        if(deviceFromServer != null && deviceFromServer.getDeviceNo() != null){
                            deviceFromServer.getApSsid();
                        }
                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    /**
     * Opens login on top of this screen without finishing it.
     */
    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }


}
