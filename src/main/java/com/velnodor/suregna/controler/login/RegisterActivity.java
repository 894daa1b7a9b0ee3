/*
 * Runs phone-number registration: a captcha image, an SMS code request, then account creation on
 * the server. The captcha id in cellidImage links loadImage to the server's check of the typed
 * answer; a passed check leads to doGetSms. Register goes from showPhoneAsk to doRegister to
 * finishRegister, and RegisterCallBack then saves the user locally and runs a sync chain on a
 * worker thread. The area code in cityModel picks between the +86 path and the other path, and the
 * callbacks share the dialog, countDownTimer and cellId fields.
 */
package com.velnodor.suregna.controler.login;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.AppInfoRequest;
import com.selledor.service.api.home.reqbean.RegisterReqBean;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;
import com.selledor.service.api.home.resbean.PhoneNumberResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.activity.CountryCodeListActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.CityModel;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.entity.vo.PersonRegisterVo;
import com.velnodor.suregna.framework.ui.activity.TestStageTypeSelectActivity;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.ReportService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.SystemManagerUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.xutils.common.Callback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

/**
 * 手机注册
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = RegisterActivity.class.getSimpleName();
    private ImageButton cancelButton;
    private TitleFragment titleFragment;
    private Button next, getSMSCode;
    private CheckBox checkBox;
    private TextView chick_twotxt, persionText;
    private EditText phoneNumber, et_pwd, sms_edit, et_pwd_again;
    /**
     * Registration data passed in. initParam may replace it with the intent extra, verifyOpt
     * records the phone in it, and finishRegister reads its wechat fields.
     */
    private PersonRegisterVo personRegisterVo;
    private ApiRest api;
    private UserService userService;
    private UserInfoService userInfoService;
    /**
     * The progress dialog currently shown. Each request's callback is handed this field just
     * before the call and closes it when the response arrives.
     */
    private ProgressDialog dialog;
    private SynchronizeService synchronizeService;
    private SystemManagerUtil systemManagerUtil;
    private PhoneVerifyCallBack phoneVerifyCallBack;
    private GetSmsCallBack getSmsCallBack;
    private RegisterCallBack registerCallBack;
    /**
     * The resend countdown last started. onDestroy cancels it; each new countdown replaces the
     * reference.
     */
    private CountDownTimer countDownTimer;

    //城市编码和名称
    private CityModel cityModel;

    /**
     * Shows the selected country name and area code with a fixed run of spaces between them.
     */
    private TextView textCountryCode;
    /**
     * Holds the captcha image; editCap holds the user's answer to it.
     */
    private ImageView imageCap;
    private EditText editCap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The default selection is set before initView because initView reads cityModel to fill
        // textCountryCode.
        cityModel = new CityModel("中国", "+86");
        initView();
        // Runs after initView because it writes the prefilled phone into the phoneNumber view.
        initParam();
    }

    /**
     * Random id sent with the captcha image URL and again with verifyCaptcha. It changes on every
     * loadImage, so an answer is only checked against the latest image.
     */
    String cellidImage = "";

    /**
     * Asks for READ_PHONE_STATE and, if granted, keeps the device id in cellId. onComplete calls
     * doRegister whether or not the permission was granted.
     */
    private void checkPhonePermission() {
        RxPermissions rxpermissions = new RxPermissions(this);
        rxpermissions.request(Manifest.permission.READ_PHONE_STATE)
                .safeSubscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            // Only reached on a grant; otherwise cellId stays null and
                            // finishRegister substitutes ApiRest.CELLID.
                            cellId = telMgr.getDeviceId();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        // Registration continues here after the permission stream completes, so
                        // the device id, when available, is set before finishRegister reads it.
                        doRegister();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            // Stops further ticks from updating getSMSCode after the activity is gone.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Device id used as the cell id for registration. It is null until checkPhonePermission fills
     * it or finishRegister falls back. After a successful register it is saved under "cell_id".
     */
    private String cellId = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4660 is the request code passed in gotoCityListActivity, so only that picker's result is
        // handled.
        if (requestCode == 4660) {
            if (data != null) {
                String cityName = data.getStringExtra("name");
                String areaCode = data.getStringExtra("code");
                // Both extras are required; if either is missing the previous selection and label
                // stay as they were.
                if (cityName != null && areaCode != null) {
                    cityModel = new CityModel(cityName, areaCode);
                    textCountryCode.setText(cityModel.getCityName() + "                    " + cityModel.getAreaCode());
                }

            }

        }

    }

    /**
     * Builds the three callbacks once, with this activity; they are reused for every request. It
     * also creates the services, finds the views and loads the first captcha.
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
        phoneNumber = findViewById(R.id.registerPhone);
        next = findViewById(R.id.next);
        getSMSCode = findViewById(R.id.getSMSCode);
        chick_twotxt = findViewById(R.id.chick_twotxt);
        persionText = findViewById(R.id.persionText);
        personRegisterVo = new PersonRegisterVo();
        sms_edit = findViewById(R.id.sms_edit);
        et_pwd = findViewById(R.id.et_pwd);
        et_pwd_again = findViewById(R.id.et_pwd_again);
        checkBox = findViewById(R.id.checkbox);
        // Only this view's listener is set here; next, chick_twotxt and getSMSCode get theirs in
        // onResume.
        findViewById(R.id.chick_twotxt1).setOnClickListener(this);
        titleFragment = (TitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        titleFragment.setTitleContent(getString(R.string.register_title));
        textCountryCode = findViewById(R.id.county_code);
        textCountryCode.setText(cityModel.getCityName() + "                    " + cityModel.getAreaCode());
        imageCap = (ImageView) findViewById(R.id.capImage);
        editCap = ((EditText) findViewById(R.id.cap_edit));
        // Loading the first image also sets cellidImage, so verifyCaptcha has an id even before
        // the user taps the image.
        loadImage(imageCap);
        // Tapping the image fetches a new captcha under a new id, which invalidates any answer
        // typed for the old one.
        imageCap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage(imageCap);
            }
        });
    }

    /**
     * Opens the country code picker with request code 4660; the chosen name and code come back
     * through onActivityResult.
     */
    private void gotoCityListActivity() {
        Intent intent = new Intent();
        intent.setClass(this, CountryCodeListActivity.class);
        startActivityForResult(intent, 4660);
    }

    private void initParam() {
        Bundle bundle = getIntent().getExtras();
        // A serialized PersonRegisterVo extra replaces the empty one made in initView; without it
        // the empty object stays.
        if (bundle != null && bundle.getSerializable("personRegisterVo") != null) {
            personRegisterVo = (PersonRegisterVo) bundle
                    .getSerializable("personRegisterVo");
        }
        // Prefills the phone field only when the passed object carries a phone.
        if (personRegisterVo.getPhone() != null) {
            phoneNumber.setText(personRegisterVo.getPhone());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are set on each resume; setting the same listener again replaces it with
        // itself.
        next.setOnClickListener(this);
        chick_twotxt.setOnClickListener(this);
        getSMSCode.setOnClickListener(this);
    }

    /**
     * Sends the phone number and captcha answer to request an SMS code. It is called from doGetSms
     * for non-+86 codes and from PhoneVerifyCallBack after status 110.
     */
    public void getSmsCode() {
        SendSMSReqBean sendSMSReqBean = new SendSMSReqBean();
        sendSMSReqBean.setUsername(phoneNumber.getText().toString().trim());
        sendSMSReqBean.setCaptcha(editCap.getText().toString().trim());
        // The callback must have the current dialog before the call, because both its success and
        // failure paths close it.
        getSmsCallBack.setProgressDialog(dialog);
        api.sendSMS(sendSMSReqBean, getSmsCallBack);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.next:
                showPhoneAsk();
                break;
            case R.id.chick_twotxt:
                gotoNextActivity(RegisterActivity.class.getName(), ServiceInfoActivity.class.getName());
                break;
            case R.id.chick_twotxt1:
                gotoNextActivity(RegisterActivity.class.getName(), PoliceInfoActivity.class.getName());
                break;
            case R.id.getSMSCode:
                // An empty phone shows an alert and stops before any network call.
                if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                    ToolUtil.buildAlertDialog(this,
                            getString(R.string.dialog_title_hint),
                            getString(R.string.register_phone_null)).show();
                } else {
                    String cap_ = editCap.getText().toString().trim();
                    // The answer must be exactly 5 characters after trimming; for example "ab12"
                    // shows write_cap and is never sent.
                    if (cap_.length() != 5) {
                        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
                                getString(R.string.write_cap)).show();
                    } else {

                        // The server checks the answer against the id of the image that was shown,
                        // held in cellidImage.
                        HttpClient4Server.verifyCaptcha(cellidImage, cap_, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                Log.e("kzq", s);
                                // Success is judged by the raw response containing the text
                                // "true"; any other body goes to capError.
                                if (s.contains("true")) {
                                    doGetSms();
                                } else {
                                    capError();

                                }
                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {
                                // A network error gives the same alert as a wrong answer.
                                capError();
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                }


                break;

            default:
                break;
        }
    }

    /**
     * Decides whether to ask for the phone permission before registering. If the privacy flag is
     * false, or the permission is already granted, it registers at once. Otherwise an explanation
     * dialog offers agree, which goes to checkPhonePermission, or decline; every branch ends in
     * doRegister.
     */
    void showPhoneAsk() {
        if (!SpUtil.isAgreePrivacyPhone()) {
            doRegister();
            return;
        }
        RxPermissions rxpermissions = new RxPermissions(this);
        boolean isGranted=rxpermissions.isGranted(Manifest.permission.READ_PHONE_STATE);
        if(!isGranted) {
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_warning),
                    "电话权限，用于读取设备信息(仅读取DeviceId)，用于判断账号与设备的关联关系，通过技术与风控规则提高登录与账号安全性。如您拒绝，不会影响您继续使用塑孕。",
                    "同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkPhonePermission();
                        }
                    },
                    "不同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Storing false makes later taps on next skip the prompt at the first
                            // check.
                            SpUtil.setAgreePrivacyPhone(false);
                            doRegister();
                        }
                    }).show();
        }else{
            doRegister();
        }
    }
    /**
     * The agreement checkbox must be ticked before anything else. For +86, verifyOpt checks phone,
     * SMS code and both password fields. Other area codes check only phone and SMS code. The
     * dialog is built before finishRegister because finishRegister hands it to RegisterCallBack.
     */
    void doRegister(){
                if (!checkBox.isChecked()) {
                    ToolUtil.buildAlertDialog(this,
                            getString(R.string.dialog_title_hint),
                            "请同意隐私政策和用户协议").show();
                    return;
                }
                if (cityModel.getAreaCode().equalsIgnoreCase("+86")) {
                    if (verifyOpt(R.id.next)) {
                        dialog = ToolUtil.buildProgressDialog(this);
                        dialog.show();
                        finishRegister();
                    }
                } else {
                    if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                        ToolUtil.buildAlertDialog(this,
                                getString(R.string.dialog_title_hint),
                                getString(R.string.register_phone_null)).show();
                    } else {
                        if (TextUtils.isEmpty(sms_edit.getText().toString().trim())) {
                            ToolUtil.buildAlertDialog(this,
                                    getString(R.string.dialog_title_hint),
                                    getString(R.string.register_sms_null)).show();
                        } else {
                            dialog = ToolUtil.buildProgressDialog(this);
                            dialog.show();
                            finishRegister();
                        }
                    }
                }

    }
    /**
     * Makes a new UUID for each load so the image fetched by Glide and the later verifyCaptcha
     * call use the same id.
     */
    private void loadImage(ImageView imageView) {
        cellidImage = UUID.randomUUID().toString();
        Log.e("kzq", "load cap image");
        Glide.with(this).load("https://api.registration.example/api/v4/get_captcha?cellid=" + cellidImage).into(imageView);
    }

    private void capError() {
        ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
                getString(R.string.error_cap)).show();
    }

    /**
     * The +86 path first asks the server about the phone number and only requests the SMS from
     * PhoneVerifyCallBack. Other area codes skip that check, start the local resend countdown and
     * request the SMS at once; GetSmsCallBack closes the progress dialog.
     */
    private void doGetSms() {
        if (cityModel.getAreaCode().equalsIgnoreCase("+86")) {
            // With the getSMSCode id, verifyOpt checks only that the phone is non-empty and
            // records it in personRegisterVo.
            if (verifyOpt(R.id.getSMSCode)) {
                dialog = ToolUtil.buildProgressDialog(this);
                dialog.show();
                // PhoneVerifyCallBack closes this dialog when the phone check answers.
                phoneVerifyCallBack.setProgressDialog(dialog);
                api.phoneVerify(phoneNumber.getText().toString().trim(),
                        phoneVerifyCallBack);
            }
        } else {
            if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,
                        getString(R.string.dialog_title_hint),
                        getString(R.string.register_phone_null)).show();
            } else {
                dialog = ToolUtil.buildProgressDialog(this);
                dialog.show();
                // The countdown starts before the SMS request is sent, so the button stays
                // disabled for 60 s even if the request fails.
                getSmsCodeByMob();
                getSmsCode();
            }
        }
    }

    /**
     * Counts down 60000 ms in 1000 ms ticks while getSMSCode is disabled and grey. Each tick shows
     * the whole seconds left, e.g. 45999 ms left shows "45s". onFinish re-enables the button with
     * the resend text in the highlight color.
     */
    private void getSmsCodeByMob() {

        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                getSMSCode.setText((millisUntilFinished / 1000) + "s");
                getSMSCode.setTextColor(Color.parseColor("#999999"));
                getSMSCode.setEnabled(false);
            }

            public void onFinish() {
                getSMSCode.setEnabled(true);
                getSMSCode.setText(R.string.login_text_resend);
                getSMSCode.setTextColor(Color.parseColor("#ff6671"));
            }
        };
        countDownTimer.start();
    }

    /**
     * Builds the register request from the trimmed phone and password, the selected area code and
     * the wechat fields of personRegisterVo. The SMS code and cell id are sent alongside it.
     */
    private void finishRegister() {
        RegisterReqBean regisReqBean = new RegisterReqBean();
        regisReqBean.setUsername(phoneNumber.getText().toString().trim());
        regisReqBean.setPassword(et_pwd.getText().toString().trim());
        regisReqBean.setCountryCode(cityModel.getAreaCode());
        regisReqBean.setWechat(personRegisterVo.getWechat());
        regisReqBean.setWechatUnionID(personRegisterVo.getWechatUnionID());

        // RegisterCallBack closes this dialog on failure and, on success, after the sync chain
        // ends.
        registerCallBack.setProgressDialog(dialog);
        if (cellId == null) {
            // Used when no device id was read, either because the permission was refused or
            // because showPhoneAsk skipped the request; this fallback is also what gets saved as
            // cell_id.
            cellId = ApiRest.CELLID.toString();
        }
        api.register(regisReqBean, sms_edit.getText().toString().trim(), cellId, registerCallBack);
    }

    /**
     * The getSMSCode id checks only the phone; any other id runs the full register check. Checks
     * run in order and the first failure shows its alert and returns false. On success the trimmed
     * phone is copied into personRegisterVo.
     */
    private boolean verifyOpt(int opt) {
        if (opt == R.id.getSMSCode) {
            if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,
                        getString(R.string.dialog_title_hint),
                        getString(R.string.register_phone_null)).show();
                return false;
            } else {
                personRegisterVo.setPhone(phoneNumber.getText().toString().trim());
                return true;
            }
        }else {
            if (TextUtils.isEmpty(phoneNumber.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,
                        getString(R.string.dialog_title_hint),
                        getString(R.string.register_phone_null)).show();
                return false;
            } else if (TextUtils.isEmpty(sms_edit.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,
                        getString(R.string.dialog_title_hint),
                        getString(R.string.register_sms_null)).show();
                return false;
            } else if (TextUtils.isEmpty(et_pwd.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,
                        getString(R.string.dialog_title_hint),
                        getString(R.string.register_pwd_error)).show();
                return false;
            } else if (!et_pwd.getText().toString().trim().equalsIgnoreCase(et_pwd_again.getText().toString().trim())) {
                ToolUtil.buildAlertDialog(this,
                        getString(R.string.dialog_title_hint),
                        getString(R.string.change_password_pwd_error)).show();
                return false;
            } else {
                personRegisterVo.setPhone(phoneNumber.getText().toString().trim());
                return true;
            }
        }
    }

    /**
     * Handles the server's phone check on the +86 path. It holds the activity through a
     * WeakReference and reaches its views and dialog through that reference.
     */
    private class PhoneVerifyCallBack extends ApiRestCallBack<PhoneNumberResponse> {
        private WeakReference<RegisterActivity> activity;

        protected PhoneVerifyCallBack(RegisterActivity activity) {
            super(activity);
            this.activity = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<PhoneNumberResponse> bean) {
            // The progress dialog is closed as soon as the phone check answers, before any SMS
            // request is made.
            RegisterActivity.this.cancleDialog(activity.get().dialog);

            // Status 110 is the only value that starts the countdown and requests the SMS; any
            // other status shows the register_user_existed alert.
            if (bean.getResultObj().getStatus() == 110) {
                // Same 60-second countdown as getSmsCodeByMob. It is stored in the outer field so
                // onDestroy can cancel it.
                RegisterActivity.this.countDownTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        activity.get().getSMSCode.setText((millisUntilFinished / 1000) + "s");
                        activity.get().getSMSCode.setTextColor(Color.parseColor("#999999"));
                        activity.get().getSMSCode.setEnabled(false);
                    }

                    @Override
                    public void onFinish() {
                        activity.get().getSMSCode.setEnabled(true);
                        activity.get().getSMSCode.setText(R.string.login_text_resend);
                        activity.get().getSMSCode.setTextColor(Color.parseColor("#ff6671"));
                    }
                };
                RegisterActivity.this.countDownTimer.start();

                // The SMS request goes out after the countdown has started.
                activity.get().getSmsCode();
            } else {
                ToolUtil.buildAlertDialog(activity.get(),
                        RegisterActivity.this.getString(R.string.dialog_title_hint),
                        RegisterActivity.this.getString(R.string.register_user_existed)).show();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            // Failure handling is left entirely to ApiRestCallBack.
            super.onFailure(baseResBean);
        }
    }

    private class GetSmsCallBack extends ApiRestCallBack<Map<String, ?>> {
        private WeakReference<RegisterActivity> activity;

        protected GetSmsCallBack(RegisterActivity activity) {
            super(activity);
            this.activity = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, ?>> bean) {
            // On success this only closes the progress dialog. The countdown was already started
            // by PhoneVerifyCallBack or getSmsCodeByMob.
            RegisterActivity.this.cancleDialog(activity.get().dialog);
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            // On failure the dialog is closed and a generic SMS failure alert is shown.
            RegisterActivity.this.cancleDialog(activity.get().dialog);
            ToolUtil.buildAlertDialog(RegisterActivity.this,
                    RegisterActivity.this.getString(R.string.register_dialog_title),
                    RegisterActivity.this.getString(R.string.register_sms_failure)).show();
        }
    }

    /**
     * Completes registration. On success it saves the user locally, reports device and app info,
     * runs the sync chain and moves to TestStageTypeSelectActivity. On failure it chooses an alert
     * from the response code.
     */
    private class RegisterCallBack extends ApiRestCallBack<Map<String, ?>> {
        private WeakReference<RegisterActivity> activity;

        protected RegisterCallBack(RegisterActivity activity) {
            super(activity);
            this.activity = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<Map<String, ?>> bean) {
            // The session token is read from the "token" key of the result map; the steps below
            // pass it to the app-info report and the sync calls.
            final String token = (String) bean.getResultObj().get("token");
            final User user = new User();
            // Username and password are taken from the field text without trimming, unlike the
            // request sent by finishRegister.
            user.setUsername(activity.get().phoneNumber.getText().toString());
            user.setPassword(activity.get().et_pwd.getText().toString());
            // Stores the cell id used for this registration, which is either the device id or
            // ApiRest.CELLID.
            SpUtil.putString("cell_id", cellId);
            user.setToken(token);
            activity.get().userService.createUser(user);

            // Any exception from the two reports is caught and ignored, so the sync thread below
            // still starts.
            try {
                new ReportService(activity.get()).reportUserInfo();
                // The values are read from the phone info map under the keys "brand",
                // "versionSdk", "Android" and "model".
                Map<String, String> phoneInfo = systemManagerUtil.getPhoneInfo();
                AppInfoRequest request = new AppInfoRequest();
                request.setAppVersion(ToolUtil.getVersionName(activity.get()));
                request.setCellInfo(phoneInfo.get("brand"));
                request.setOsVersion(phoneInfo.get("versionSdk"));
                request.setPlatform(phoneInfo.get("Android"));
                request.setDeviceVersion(phoneInfo.get("model"));
                // The response to the app-info report is not used.
                api.buildReportAppInfo(token, request, new ApiRestCallBack<Map<String, ?>>(activity.get()) {
                    @Override
                    public void onSucceed(BaseResBean<Map<String, ?>> bean) {

                    }
                });
            } catch (Exception e) {
            }
            // Runs the four syncs on a worker thread in a fixed order: client info, app config,
            // test plan, papers. Each runs only if the one before returned true. If app config
            // fails, for example, test plan and papers are skipped and the error dialog is shown.
            new Thread() {
                @Override
                public void run() {
                    boolean isSuccess = synchronizeService.executeSyncClientInfo(token, false);
                    if (isSuccess) {
                        isSuccess = synchronizeService.executeSyncAppConfigInfo(token);
                    }
                    if (isSuccess) {
                        isSuccess = synchronizeService.executeSyncTestPlan(token);
                    }
                    if (isSuccess) {
                        isSuccess = synchronizeService.executeSyncPapersInfo();
                    }
                    // The dialog is closed once the chain ends, whatever the result, before the
                    // thread chooses between the next screen and the error.
                    RegisterActivity.this.cancleDialog(activity.get().dialog);
                    if (isSuccess) {
                        UnicornUtil.setUserInfo();
                        // Reached only when all four syncs returned true.
                        activity.get().gotoNextActivity(RegisterActivity.class.getName(),
                                TestStageTypeSelectActivity.class.getName());
                    } else {
                        // Looper.prepare gives this worker thread a message queue so the alert
                        // dialog can be built here. Looper.loop then keeps the thread serving that
                        // queue until OK quits it.
                        Looper.prepare();
                        ToolUtil.buildAlertDialog(activity.get(),
                                activity.get().getString(R.string.dialog_title_error),
                                activity.get().getString(R.string.server_failure),
                                activity.get().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Looper.myLooper().quit();
                                    }
                                }).show();
                        Looper.loop();

                    }

                }
            }.start();

        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            // The dialog is closed first, so every failure ends the progress dialog.
            RegisterActivity.this.cancleDialog(activity.get().dialog);

            final int code = baseResBean.getCode();
            // Code 409 shows register_user_existed and code 402 shows register_sms_error; any
            // other code only closes the dialog and shows no alert.
            if (code == 409) {
                ToolUtil.buildAlertDialog(RegisterActivity.this,
                        RegisterActivity.this.getString(R.string.dialog_title_hint),
                        RegisterActivity.this.getString(R.string.register_user_existed)).show();
            } else if (code == 402) {
                ToolUtil.buildAlertDialog(RegisterActivity.this,
                        RegisterActivity.this.getString(R.string.dialog_title_hint),
                        RegisterActivity.this.getString(R.string.register_sms_error)).show();
            }
        }

    }

}
