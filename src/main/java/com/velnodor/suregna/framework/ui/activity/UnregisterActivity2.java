/*
 * Second unregister step: the user enters a phone number and an SMS code, then submits the
 * unregister request. The country code defaults to +86 and can be replaced by a result coming back
 * from a country list. Requesting a code starts a 60-second countdown on the button, shared with
 * onDestroy through countDownTimer. For +86 the code is also requested through ApiRest, and
 * GetSmsCallBack closes the progress dialog. Submitting sends the request via HttpClient4Server,
 * and success() turns the reply text into a toast; on success it also clears the stored token and
 * returns to the splash screen.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.activity.CountryCodeListActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.CityModel;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 注销第二部
 */
public class UnregisterActivity2 extends BaseNewVcActivity {
    private TextView textCountryCode;
    private EditText username;
    private EditText sms_edit;
    private Button getSMSCode;
    private CityModel cityModel;
    private ApiRest api;
    /**
     * Shared progress dialog: each request replaces it, and the callbacks dismiss whichever
     * instance is current when they run.
     */
    private ProgressDialog dialog;

    @Override
    protected int layoutId() {
        return R.layout.activity_unregister2;
    }

    @Override
    protected void initView() {
        // The callback is built before any click can reach doSendSms, and that one instance is
        // reused for every SMS request.
        getSmsCallBack = new GetSmsCallBack(this);
        api = new ApiRest(this);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.title_count_delete));
        ((ImageButton) findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ((ImageButton) findViewById(R.id.morebutton)).setVisibility(View.GONE);

        // Starts with China and +86; onActivityResult can replace it.
        cityModel = new CityModel("中国", "+86");

        username = (EditText) findViewById(R.id.username);
        sms_edit = (EditText) findViewById(R.id.sms_edit);
        textCountryCode = (TextView) findViewById(R.id.county_code);
        textCountryCode.setText(cityModel.getCityName() + "                    " + cityModel.getAreaCode());

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUnregister();
            }
        });

        getSMSCode = (Button)findViewById(R.id.getSMSCode);
        getSMSCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSendSms();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x1234 is the request code passed in gotoCityListActivity. A result lacking either the
        // name or the code extra leaves the current selection unchanged.
        if (requestCode == 0x1234 && data != null) {
            String cityName = data.getStringExtra("name");
            String areaCode = data.getStringExtra("code");
            if (cityName == null || areaCode == null) return;
            cityModel = new CityModel(cityName, areaCode);
            textCountryCode.setText(cityModel.getCityName() + "                    " + cityModel.getAreaCode());
        }
    }

    private void gotoCityListActivity(){
        Intent intent = new Intent();
        intent.setClass(UnregisterActivity2.this, CountryCodeListActivity.class);
        startActivityForResult(intent, 0x1234);
    }

    private void doUnregister(){
        String account = username.getText().toString();
        String sms = sms_edit.getText().toString();

        // An empty phone field or an empty code field each stops with its own hint before any
        // request is made. No length check is applied here, unlike doSendSms.
        if (account == null || account.length() == 0 || account.equals("")) {
            ToolUtil.buildAlertDialog(this,getString(R.string.dialog_title_hint),
                    getString(R.string.register_phone_null)).show();
            return;
        }

        if (sms == null || sms.length() == 0 || sms.equals("")) {
            ToolUtil.buildAlertDialog(this,getString(R.string.dialog_title_hint),
                    getString(R.string.register_pwd_null)).show();
            return;
        }

        // The progress dialog stays up until onFinished, which the callback reaches after success,
        // error or cancellation alike.
        dialog = ToolUtil.buildProgressDialog(this);
        dialog.show();
        HttpClient4Server.unregister(PhoneUtils.getHeader(UnregisterActivity2.this, null, BaseApplication.getUser_2().getToken(), null),
                cityModel.getAreaCode(), sms, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        success(result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Errors and cancellations pass null, so success() reports the generic
                        // failure.
                        success(null);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        success(null);
                    }

                    @Override
                    public void onFinished() {
                        dialog.dismiss();
                    }
                });
    }

    private void doSendSms(){
        String number = username.getText().toString();
        // A number shorter than 11 characters is rejected before anything else; a 10-character
        // entry, for example, shows the invalid-number hint. Only after that is the area code
        // consulted.
        if (number == null || number.length() < 11) {
            ToolUtil.buildAlertDialog(this,getString(R.string.dialog_title_hint),
                    getString(R.string.register_phone_not)).show();
            return;
        }
        // Only the +86 path calls the SMS API through getSmsCode. Other area codes get an extra
        // trimmed-empty check and then getSmsCodeByMob.
        if (cityModel.getAreaCode().equalsIgnoreCase("+86")) {
            dialog = ToolUtil.buildProgressDialog(this);
            dialog.show();
            getSmsCode();
        } else {
            if (TextUtils.isEmpty(username.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,getString(R.string.dialog_title_hint),
                        getString(R.string.register_phone_null)).show();
                return;
            }
            dialog = ToolUtil.buildProgressDialog(this);
            dialog.show();
            getSmsCodeByMob();
        }
    }

    /**
     * Decides by substring search on the raw reply text, checking "200", then "401", then "204". A
     * reply containing both "200" and "401" therefore counts as success. A null result, from an
     * error or cancellation, shows the plain failure toast.
     */
    private void success(String result) {
       if (result == null) {
           showToast("注销账号失败");
           return;
       }
       if (result.contains("200")) {
           showToast("注销账号成功");
           UnicornUtil.logout();
           //注销成功，清除本地缓存的token
           UserService userService = new UserService(UnregisterActivity2.this);
           // The stored user is loaded and its token set to null. It is then put back both in
           // BaseApplication and in the database, so neither copy keeps the old token.
           User user  = userService.getAllUser();
           user.setToken(null);
           BaseApplication.setUser(user);
           userService.modifyUser(user);
           //开屏界面
           gotoNextActivity(UnregisterActivity2.class.getName(),
                   SplashScreenActivity.class.getName());
       } else if (result.contains("401")) {
           showToast("未登录，注销账号失败");
       } else if (result.contains("204")) {
           showToast("验证码错误，注销账号失败");
       } else {
           showToast("注销账号失败");
       }
    }

    private GetSmsCallBack getSmsCallBack;

    private CountDownTimer countDownTimer;

    @Override
    protected void onDestroy() {
        // The timer's callbacks update the button, so it is cancelled here to stop ticks arriving
        // after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starts a 60000 ms countdown ticking every 1000 ms, then sends the SMS request for the
     * trimmed phone number. Each tick shows whole seconds by integer division, e.g. 59400 ms left
     * gives "59秒". The button stays disabled until onFinish re-enables it with the resend text.
     */
    private void getSmsCode(){
        /* 等待60s时间 */
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                getSMSCode.setText(millisUntilFinished/1000 + "秒");
                getSMSCode.setTextColor(Color.parseColor("#999999"));
                getSMSCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                getSMSCode.setEnabled(true);
                getSMSCode.setText(R.string.login_text_resend);
                getSMSCode.setTextColor(Color.parseColor("#ff6671"));
            }
        };
        countDownTimer.start();
        SendSMSReqBean sendSMSReqBean = new SendSMSReqBean();
        sendSMSReqBean.setUsername(username.getText().toString().trim());
        getSmsCallBack.setProgressDialog(dialog);
        api.sendSMS(sendSMSReqBean, getSmsCallBack);
    }

    /**
     * Handles the SMS request reply: success closes the progress dialog and moves focus to the
     * code field, while failure closes it and shows an alert. The dialog is reached through the
     * weak reference to the activity; the other members are read through the enclosing instance.
     */
    private class GetSmsCallBack extends ApiRestCallBack<Map<String, ?>> {
        private WeakReference<UnregisterActivity2> activity;
        protected GetSmsCallBack(UnregisterActivity2 context) {
            super(context);
            this.activity = new WeakReference<UnregisterActivity2>(context);
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, ?>> baseResBean) {
            UnregisterActivity2.this.cancleDialog(activity.get().dialog);
            sms_edit.setFocusable(true);
            sms_edit.requestFocus();
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            UnregisterActivity2.this.cancleDialog(activity.get().dialog);
            ToolUtil.buildAlertDialog(UnregisterActivity2.this, getString(R.string.register_dialog_title),
                    getString(R.string.register_sms_failure)).show();
        }
    }

    /**
     * Runs the same 60-second button countdown as getSmsCode.
     */
    private void getSmsCodeByMob() {
        /* 等待60s时间 */
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                getSMSCode.setText(millisUntilFinished / 1000 + "秒");
                getSMSCode.setTextColor(Color.parseColor("#999999"));
                getSMSCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                getSMSCode.setEnabled(true);
                getSMSCode.setText(R.string.login_text_resend);
                getSMSCode.setTextColor(Color.parseColor("#ff6671"));
            }
        };
        countDownTimer.start();
    }
}
