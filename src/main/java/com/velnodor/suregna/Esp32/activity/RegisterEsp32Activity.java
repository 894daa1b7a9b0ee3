/*
 * Handles sign-up by phone number. The user picks a country code, asks for an SMS code, types a
 * password and the code, and submits. For the default +86 code, the get-code button first calls
 * phoneVerify, and that callback starts a 60-second countdown on the button and sends the SMS
 * through getSmsCode. Submitting calls register. On success the user is saved locally, user and
 * app info are reported, and a chain of sync calls runs on a pool thread before TestHomeActivity
 * opens. The shared dialog field is rebuilt on each request and closed by the callback that
 * answers it.
 */
package com.velnodor.suregna.Esp32.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.AppInfoRequest;
import com.selledor.service.api.home.reqbean.RegisterReqBean;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;
import com.selledor.service.api.home.resbean.PhoneNumberResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.login.ServiceInfoActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.activity.CountryCodeListActivity;
import com.velnodor.suregna.culab.mode.CityModel;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.entity.vo.PersonRegisterVo;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.ReportService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.SystemManagerUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Map;

public class RegisterEsp32Activity extends BaseActivity implements View.OnClickListener {
    private TitleFragment titleFragment;

    private Button next;

    private ApiRest api;

    /**
     * Each of the three callbacks is built once in initView and reused for every request, so a
     * second tap sends through the same instance.
     */
    private GetSmsCallBack getSmsCallBack;

    private RegisterCallBack registerCallBack;

    private Button getSMSCode;

    private ImageButton cancelButton;

    private EditText et_pwd;

    private TextView chick_twotxt;
    private EditText phoneNumber;

    /**
     * Rebuilt on each submit or code request, and handed to the callback through
     * setProgressDialog. The callbacks close it through this field, so it always refers to the
     * dialog of the latest request.
     */
    private ProgressDialog dialog;

    private TextView persionText;

    //PersonRegisterVo
    private PersonRegisterVo personRegisterVo;
    private EditText sms_edit;

    private UserService userService;
    private UserInfoService userInfoService;
    private SynchronizeService synchronizeService;
    private PhoneVerifyCallBack phoneVerifyCallBack;
    private SystemManagerUtil systemManagerUtil;
    private CheckBox checkBox;
    private TextView textCountryCode;
    /**
     * Starts as the +86 entry in onCreate and is replaced only when the country list returns both
     * a name and a code. Its area code decides whether the +86 validation paths in onClick apply.
     */
    private CityModel cityModel;

    private static final String TAG = "RegisterActivity";
    /**
     * Stays null unless the phone-state permission request in checkPhonePermission is granted.
     * finishRegister then substitutes ApiRest.CELLID, so register never receives null.
     */
    private String cellId = null;

    /**
     * Sets cityModel before initView because initView shows its name and code, and runs initView
     * before initParam because initParam writes into the phone field. Only when READ_PHONE_STATE
     * is not yet granted does it show a rationale dialog, and agreeing triggers the actual
     * request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        cityModel = new CityModel("中国","+86");
        initView();
        initParam();
        RxPermissions rxPermissions = new RxPermissions(this);
        boolean phoneGranted = rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE);
        if (!phoneGranted){
            ToolUtil.buildPermissionAlertDialog(this,getString(R.string.dialog_title_warning),"电话权限（设备信息），用于读取设备信息(IMEI、DeviceId)，判断账号与设备的关联关系，通过技术与风控规则提高登录与账号安全性。如您拒绝，不会影响您继续使用塑孕。", "同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkPhonePermission();
                }
            }).show();
        }
    }

    /**
     * Asks for READ_PHONE_STATE and, if it is granted, stores the device id in cellId for later
     * use by finishRegister. Errors and completion are ignored, so a denial just leaves cellId
     * null.
     */
    private void checkPhonePermission() {

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE).safeSubscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean){
                    cellId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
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
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Only request code 0x1234 is handled, matching the code used by gotoCityListActivity. Other
     * results fall through without effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0x1234:
                if (data != null){
                    String city = data.getStringExtra("name");
                    String code = data.getStringExtra("code");
                    // Both extras must be present. A result with either one missing keeps the
                    // previous country, so the label and the +86 checks stay consistent.
                    if (city != null && code != null){
                        cityModel = new CityModel(city,code);
                        textCountryCode.setText(cityModel.getCityName() + "                    " + cityModel.getAreaCode());
                    }
                }
                break;
        }
    }

    /**
     * Creates the callbacks, services and ApiRest bound to this activity, then looks up the views.
     * personRegisterVo gets an empty instance here, which initParam may replace with one from the
     * intent.
     */
    private void initView() {

        phoneVerifyCallBack = new PhoneVerifyCallBack(this);
        getSmsCallBack = new GetSmsCallBack(this);
        registerCallBack = new RegisterCallBack(this);
        userService = new UserService(this);
        userInfoService = new UserInfoService(this);
        synchronizeService = new SynchronizeService(this);
        api = new ApiRest(this);
        systemManagerUtil = new SystemManagerUtil(this);

        phoneNumber = (EditText) findViewById(R.id.registerPhone);
        next = (Button) findViewById(R.id.next);
        getSMSCode = (Button) findViewById(R.id.getSMSCode);
        chick_twotxt = (TextView) findViewById(R.id.chick_twotxt);
        persionText = (TextView) findViewById(R.id.persionText);
        personRegisterVo = new PersonRegisterVo();
        sms_edit = (EditText) findViewById(R.id.sms_edit);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        checkBox = (CheckBox) findViewById(R.id.checkbox);

        titleFragment = (TitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title);

        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        titleFragment.setTitleContent(getString(R.string.register_title));
        textCountryCode = (TextView) findViewById(R.id.county_code);
        textCountryCode.setText(cityModel.getCityName() + "                    " + cityModel.getAreaCode());

    }

    /*进入城市定位列表*/
    private void gotoCityListActivity() {
        // Opens the country code list for a result, and onActivityResult reads it back under the
        // same request code.
        Intent localIntent = new Intent();
        localIntent.setClass(this, CountryCodeListActivity.class);
        startActivityForResult(localIntent, 0x1234);
    }

    /**
     * A PersonRegisterVo passed in the intent extras replaces the empty one, for example carrying
     * WeChat fields that finishRegister forwards to the server. If it has a phone, that phone
     * prefills the number field.
     */
    private void initParam() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getSerializable("personRegisterVo") != null)
                personRegisterVo = (PersonRegisterVo) bundle.getSerializable("personRegisterVo");
        }

        if (personRegisterVo.getPhone() != null)
            phoneNumber.setText(personRegisterVo.getPhone());
    }

    /**
     * Click listeners are attached on each resume rather than once in onCreate. Setting the same
     * listener again simply replaces it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        next.setOnClickListener(this);
        chick_twotxt.setOnClickListener(this);
        getSMSCode.setOnClickListener(this);

    }

    /**
     * 发送短信验证码
     */
    public void getSmsCode() {

        // Sends the SMS request for the trimmed phone number. It reuses the dialog already created
        // for the phoneVerify request, so GetSmsCallBack closes that same dialog.
        SendSMSReqBean sendSMSReqBean = new SendSMSReqBean();
        sendSMSReqBean.setUsername(phoneNumber.getText().toString().trim());
        getSmsCallBack.setProgressDialog(dialog);
        api.sendSMS(sendSMSReqBean, getSmsCallBack);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.next:

                // The agreement checkbox is checked before any field, so with it unticked no other
                // validation message appears.
                if (!checkBox.isChecked()) {
                    ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "请同意隐私政策和用户协议").show();
                    return;
                }

                // For +86, verifyOpt checks the phone and the SMS code and also stores the phone
                // in personRegisterVo. Other country codes run the same two emptiness checks
                // inline without storing the phone.
                if (cityModel.getAreaCode().equalsIgnoreCase("+86")) {
                    if (verifyOpt(R.id.next)) {
                        dialog = ToolUtil.buildProgressDialog(this);
                        dialog.show();
                        finishRegister();
                    }
                } else {
                    if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_phone_null)).show();
                    } else if (TextUtils.isEmpty(sms_edit.getText().toString().trim())) {
                        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_sms_null)).show();
                    } else {
                        dialog = ToolUtil.buildProgressDialog(this);
                        dialog.show();
                        finishRegister();
                    }
                }

                break;
            case R.id.chick_twotxt:
                gotoNextActivity(RegisterEsp32Activity.class.getName(),  ServiceInfoActivity.class.getName());
                break;
            case R.id.getSMSCode:

                // For +86 a verified number goes to phoneVerify first, and only its callback sends
                // the SMS. An empty phone field shows the register_phone_null alert instead.
                if (cityModel.getAreaCode().equalsIgnoreCase("+86")) {
                    if (verifyOpt(R.id.getSMSCode)) {
                        dialog = ToolUtil.buildProgressDialog(this);
                        dialog.show();
                        phoneVerifyCallBack.setProgressDialog(dialog);
                        api.phoneVerify(phoneNumber.getText().toString().trim(), phoneVerifyCallBack);
                    }
                } else {
                    if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_phone_null)).show();
                    } else {
                        dialog = ToolUtil.buildProgressDialog(this);
                        dialog.show();
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * 完成注册
     */
    private void finishRegister() {

        // Username, password and SMS code are sent trimmed, and the country code comes from
        // cityModel. The WeChat fields come from the PersonRegisterVo received in initParam and
        // may be null.
        RegisterReqBean registerReqBean = new RegisterReqBean();
        registerReqBean.setUsername(phoneNumber.getText().toString().trim());
        registerReqBean.setPassword(et_pwd.getText().toString().trim());
        registerReqBean.setCountryCode(cityModel.getAreaCode());
        registerReqBean.setWechat(personRegisterVo.getWechat());
        registerReqBean.setWechatUnionID(personRegisterVo.getWechatUnionID());
        registerCallBack.setProgressDialog(dialog);
        if (cellId == null){
            cellId = ApiRest.CELLID.toString();
        }
        // The SMS code travels as a separate argument rather than inside the request bean.
        api.register(registerReqBean, sms_edit.getText().toString().trim(), cellId, registerCallBack);

    }


    /**
     * 判断等到验证码  时的逻辑
     */
    private boolean verifyOpt(int viewId) {

        // For the get-code button only a non-empty phone is required; any other view id also needs
        // the SMS code. A true result always comes with the trimmed phone written to
        // personRegisterVo.
        if (viewId == R.id.getSMSCode) {
            if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_phone_null)).show();
                return false;
            } else {
                personRegisterVo.setPhone(phoneNumber.getText().toString().trim());
                return true;
            }
        } else {

            if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_phone_null)).show();
                return false;
            } else if (TextUtils.isEmpty(sms_edit.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_sms_null)).show();
                return false;
            } else {
                personRegisterVo.setPhone(phoneNumber.getText().toString().trim());
                return true;
            }
        }

    }


    /**
     * Handles the phoneVerify response, and holds the activity only through a WeakReference.
     */
    private class PhoneVerifyCallBack extends ApiRestCallBack<PhoneNumberResponse> {

        private WeakReference<RegisterEsp32Activity> activity;

        protected PhoneVerifyCallBack(RegisterEsp32Activity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);
        }


        @Override
        public void onSucceed(BaseResBean<PhoneNumberResponse> baseResBean) {
            cancleDialog(activity.get().dialog);
            // A result status of 110 starts the countdown and sends the SMS code. Any other status
            // shows the register_user_existed alert and sends nothing.
            if (baseResBean.getResultObj().getStatus() == 110) {
                // Counts down 60 seconds in 1-second ticks and keeps the button disabled while it
                // runs, which blocks repeat requests. The timer is started before getSmsCode is
                // called.
                new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long l) {
                        // Shows whole seconds left, for example 42,500 ms remaining gives 42. When
                        // the countdown ends, onFinish turns the button back on with a resend
                        // label and the accent colour.
                        activity.get().getSMSCode.setText(l / 1000 + "秒");
                        activity.get().getSMSCode.setTextColor(Color.parseColor("#999999"));
                        activity.get().getSMSCode.setEnabled(false);
                    }

                    @Override
                    public void onFinish() {
                        activity.get().getSMSCode.setEnabled(true);
                        activity.get().getSMSCode.setText("重新发送");
                        activity.get().getSMSCode.setTextColor(Color.parseColor("#ff6671"));
                    }
                }.start();
                activity.get().getSmsCode();
            } else {
                ToolUtil.buildAlertDialog(activity.get(), getString(R.string.dialog_title_hint), getString(R.string.register_user_existed)).show();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            super.onFailure(baseResBean);
        }
    }

    /**
     * The SMS send result only matters for closing the dialog and, on failure, showing the
     * register_sms_failure alert. Success needs no further action because the countdown has
     * already started.
     */
    private class GetSmsCallBack extends ApiRestCallBack<Map<String, ?>> {
        private WeakReference<RegisterEsp32Activity> activity;

        protected GetSmsCallBack(RegisterEsp32Activity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);

        }

        @Override
        public void onSucceed(BaseResBean<Map<String, ?>> baseResBean) {
            cancleDialog(activity.get().dialog);
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {

            cancleDialog(activity.get().dialog);
            ToolUtil.buildAlertDialog(RegisterEsp32Activity.this, getString(R.string.register_dialog_title), getString(R.string.register_sms_failure)).show();
        }

    }

    /**
     * 注册回调方法
     */
    private class RegisterCallBack extends ApiRestCallBack<Map<String, ?>> {

        /**
         * Handles the register response. Success runs local storage, reporting and syncing in
         * order, and failure maps two server codes to alerts.
         */
        private WeakReference<RegisterEsp32Activity> activity;

        protected RegisterCallBack(RegisterEsp32Activity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, ?>> baseResBean) {

            // The token from the result map is used for the stored user, the app-info report and
            // every sync step, and is declared final so the pool Runnable can capture it.
            final String token = (String) baseResBean.getResultObj().get("token");

            User user = new User();
            // The username and password are taken from the fields as typed, not trimmed, unlike
            // the values sent in finishRegister.
            user.setUsername(activity.get().phoneNumber.getText().toString());
            user.setPassword(activity.get().et_pwd.getText().toString());
            user.setToken(token);
            // Stores the same cellId that was sent with register, which is either the device id or
            // the ApiRest.CELLID fallback.
            SpUtil.putString("cell_id",cellId);
            activity.get().userService.createUser(user);

            // Reporting user and app info sits in a try with an empty catch, so any exception
            // there is dropped and the sync below still runs.
            try {
                //上报用户信息
                ReportService reportService = new ReportService(activity.get());
                reportService.reportUserInfo();

                // The app-info request is filled from getPhoneInfo by key, and a missing key
                // leaves that field null. The response is only logged.
                Map<String, String> phoneInfo = systemManagerUtil.getPhoneInfo();
                AppInfoRequest appInfoRequest = new AppInfoRequest();
                appInfoRequest.setAppVersion(ToolUtil.getVersionName(activity.get()));
                appInfoRequest.setCellInfo(phoneInfo.get("brand"));
                appInfoRequest.setOsVersion(phoneInfo.get("versionSdk"));
                appInfoRequest.setPlatform(phoneInfo.get("Android"));
                appInfoRequest.setDeviceVersion(phoneInfo.get("model"));

                //上报App的版本信息
                api.buildReportAppInfo(token, appInfoRequest, new ApiRestCallBack<Map<String, ?>>(activity.get()) {
                    @Override
                    public void onSucceed(BaseResBean<Map<String, ?>> baseResBean) {
                        LogUtil.i(TAG,"report phoneInfo succeed");
                    }
                });
            } catch (Exception e) {

            }

            // 同步数据
            GlobalThreadPoolUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // Each sync step runs only if the previous one returned true, so the first
                    // failure skips the rest. The dialog is closed whatever the outcome, and only
                    // a fully successful chain opens TestHomeActivity.
                    boolean isSuccess = activity.get().synchronizeService.executeSyncClientInfo(token,false);
                    if (isSuccess) {
                        isSuccess = activity.get().synchronizeService.executeSyncAppConfigInfo(token);
                    }
                    if (isSuccess) {
                        isSuccess = activity.get().synchronizeService.executeSyncTestPlan(token);
                    }
                    if (isSuccess) {
                        isSuccess = activity.get().synchronizeService.executeSyncPapersInfo();
                    }
                    cancleDialog(activity.get().dialog);//同步完所有数据，再关闭
                    if (isSuccess) {
                        activity.get().gotoNextActivity(RegisterEsp32Activity.class.getName(), TestHomeActivity.class.getName());
                    }else{
                        // This runs on a pool thread, so the alert is built and shown on the main
                        // thread; the pool thread gets no looper and returns to the pool.
                        activity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_error),"数据请求失败,请检查网络重新进入！", activity.get().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        });
                    }
                }
            });
        }


        /**
         * Closes the dialog first, then picks the alert by response code. 409 shows
         * register_user_existed and 402 shows register_sms_error.
         */
        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            cancleDialog(activity.get().dialog);
            // Any other failure code shows no alert of its own here, beyond what happens after the
            // dialog is closed.
            int code = baseResBean.getCode();
            if (code == 409) {
                ToolUtil.buildAlertDialog(RegisterEsp32Activity.this, getString(R.string.dialog_title_hint), getString(R.string.register_user_existed)).show();
            } else if (code == 402) {
                ToolUtil.buildAlertDialog(RegisterEsp32Activity.this, getString(R.string.dialog_title_hint), getString(R.string.register_sms_error)).show();
            }
        }
    }

}
