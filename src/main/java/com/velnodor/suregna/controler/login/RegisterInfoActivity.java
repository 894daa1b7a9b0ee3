/*
 * Collects the user's cycle details for registration, checks them and hands them on in a
 * PersonRegisterVo to RegisterActivity. initView binds the views in onCreate, and onResume then
 * attaches the click listeners for the last-date field and the save button. Saving copies the
 * field texts into the value object and runs velifyInformation. It then either passes the object
 * straight on or, when AppConfig.IS_USE_WEIXIN is set, first waits for a login broadcast through
 * WxFactory that supplies the open and union IDs. The last-date field is filled only by a date
 * picker that opens on the current day.
 */
package com.velnodor.suregna.controler.login;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.entity.vo.PersonRegisterVo;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.velnodor.suregna.wxapi.WxFactory;

import java.util.Calendar;

/**
 * 注册个人详细信息，用来输入注册部分信息
 */
public class RegisterInfoActivity extends BaseActivity implements View.OnClickListener {

    private EditText longest;
    private EditText shortest;
    private EditText ofen;
    private EditText days;
    private ImageButton cancelButton;
    private Button save;
    private TextView last;
    private TitleFragment titleFragment;
    private ProgressDialog progressDialog;
    /**
     * Captured once in initView and never updated, so the picker always opens on the day the
     * screen was created, not on the last picked date.
     */
    private Calendar calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registe_info);
        initView();
    }

    // 初始化组件
    private void initView() {
        longest = (EditText) findViewById(R.id.registe_info_long_textView);
        shortest = (EditText) findViewById(R.id.registe_info_short_textView);
        ofen = (EditText) findViewById(R.id.registe_info_times_textView);
        last = (TextView) findViewById(R.id.registe_info_last_textView);
        days = (EditText) findViewById(R.id.registe_info_lasttime_textView);
        save = (Button) findViewById(R.id.save);
        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);

        titleFragment.setTitleContent(getString(R.string.register_title));
        calendar = Calendar.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached again on every resume; setting the same listener again just
        // replaces the earlier one.
        last.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.registe_info_last_textView:
            setDatePickerDialog(last);
            break;
        case R.id.save:
            saveInformation();
            break;
        }
    }

    /**
     * The cycle lengths, the cycle frequency and the last period date are copied into the value
     * object before validation, but nothing moves on unless velifyInformation passes. The value
     * object has no field for the period length.
     */
    private void saveInformation() {
        // Final because the anonymous receiver captures this object and fills in the login IDs
        // later, after the broadcast arrives.
        final PersonRegisterVo personRegisterVo = new PersonRegisterVo();
        String _long = longest.getText().toString();
        String _short = shortest.getText().toString();
        personRegisterVo.setMaxCycle(_long);
        personRegisterVo.setMinCycle(_short);
        personRegisterVo.setOfenCycle(ofen.getText().toString());
        personRegisterVo.setLastCycle(last.getText().toString());
        // If validation fails, the alert already shown by velifyInformation is the only outcome
        // and the filled value object is dropped.
        if (velifyInformation()) {
            if (AppConfig.IS_USE_WEIXIN) {
                // 先请求微信获取openID
                final BroadcastReceiver weixinRegisterReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only an intent whose action is "wechat" counts as a successful login;
                        // any other intent delivered here shows the binding-failed alert and
                        // registration does not move on.
                        if (intent != null && intent.getAction().equals("wechat")) {
                            String openID = intent.getStringExtra("bundle_key_openid_info");
                            String token = intent.getStringExtra("bundle_key_accesstoken_info");
                            String unionID = intent.getStringExtra("bundle_key_unionid_info");
                            Log.i("WEIXIN", "open_id:" + openID);
                            // Only whether a token arrived is logged, not its value.
                            Log.i("WEIXIN", "access_token received:" + !TextUtils.isEmpty(token));
                            Log.i("WEIXIN", "union_id:" + unionID);
                            // 携带openID
                            Bundle bundle = new Bundle();
                            // The IDs go into the same value object filled before validation, so
                            // the next screen receives both the cycle data and the login IDs.
                            personRegisterVo.setWechat(openID);
                            personRegisterVo.setWechatUnionID(unionID);
                            bundle.putSerializable("personRegisterVo", personRegisterVo);
                            gotoNextActivity(RegisterInfoActivity.class.getName(), RegisterActivity.class.getName(),
                                    bundle);
                        } else {
                            ToolUtil.buildAlertDialog(RegisterInfoActivity.this,
                                    getString(R.string.dialog_title_error), "微信绑定失败").show();
                        }
                    }
                };
                WxFactory factory = new WxFactory(this);
                // The receiver is handed over only when the app check passes; otherwise the hint
                // dialog ends the save and the user stays on this screen.
                if (factory.isWXAppInstalled()) {
                    factory.login(weixinRegisterReceiver);
                } else {
                    ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "此APP需要绑定微信，请您先安装微信")
                            .show();
                }
            } else {
                // Without the login step the value object is forwarded at once, with its wechat
                // fields left unset.
                Bundle bundle = new Bundle();
                bundle.putSerializable("personRegisterVo", personRegisterVo);
                gotoNextActivity(RegisterInfoActivity.class.getName(), RegisterActivity.class.getName(), bundle);
            }
        }
    }

    public void setDatePickerDialog(final TextView option) {
        MyDatePickerDialog picker = new MyDatePickerDialog(this, R.style.Translucent_TimeNoTitle,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1; parts are not zero-padded, so
                        // month index 2 and day 5 end in "-3-5".
                        option.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * 日期控件的自定义
     */
    public class MyDatePickerDialog extends DatePickerDialog {

        public MyDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear,
                                  int dayOfMonth) {
            super(context, theme, callBack, year, monthOfYear, dayOfMonth);
            // Requests the calendar view on the underlying DatePicker.
            this.getDatePicker().setCalendarViewShown(true);
        }

        @Override
        protected void onStop() {
            // 不调用父类实现
        }

    }

    // 检测信息
    public boolean velifyInformation() {
        // Only the two cycle-length fields are checked; the frequency and last-date fields may
        // stay empty.
        if (TextUtils.isEmpty(longest.getText().toString())) {
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_longest_null))
                    .show();
            return false;
        }
        if (TextUtils.isEmpty(shortest.getText().toString())) {
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.register_shortest_null))
                    .show();
            return false;
        }
        // Both texts are parsed as whole numbers and equal values pass; for example longest 30 and
        // shortest 26 give 4 and pass, while 25 and 28 give -3 and show the alert.
        int _long = Integer.parseInt(longest.getText().toString());
        int _shortTime = Integer.parseInt(shortest.getText().toString());
        if (_long - _shortTime < 0) {
            ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "最长例假周期不能小于最短例假周期").show();
            return false;
        }

        return true;
    }

    /**
     * Returns the package name, or null if any package manager lookup throws.
     */
    private String getAppInfo() {
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
            return pkName;
        } catch (Exception e) {
        }
        return null;
    }

}
