/*
 * Settings screen that sends each tapped row to another screen, stores the fast-test toggle and
 * handles logout. onCreate finds the views and sets up the title bar. onResume registers this
 * activity as the click and check listener, so row taps arrive in onClick and are dispatched by
 * view id. Several rows check BaseApplication.getUser_2() and open LoginActivity when it is null.
 * doUnbindDevice sends an unbind request; its success callback messages the handler, which runs
 * user-info synchronization on a new MyThread.
 */
package com.velnodor.suregna.controler.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.login.PoliceInfoActivity;
import com.velnodor.suregna.controler.login.ServiceInfoActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.activity.DayTestTimeSettingActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.TaskIssueBaseResponse;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.activity.AboutActivity;
import com.velnodor.suregna.framework.ui.activity.UnregisterActivity1;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.MoreService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;

import java.util.Properties;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private RelativeLayout quitLayout;
    private RelativeLayout errorLayout;
    private RelativeLayout serviceLayout;
    private RelativeLayout deviceUpgradeLayout;
    private RelativeLayout modifyPasswordLayout;
    private ImageButton cancelButton;
    private TextView advice;
    private MoreService moreService;
    private ImageButton morebutton;
    private TitleFragment titleFragment;
    private CheckBox assisantFlexible;
    private CheckBox fastTestable;

    private ProgressDialog progressDialog;

    /**
     * The "what" code that doUnbindDevice's success callback sends; the handler reacts only to
     * this value.
     */
    private final int MSG_UNBIND_SUCCESS = 0x708;

    /**
     * Runs synchronizeUserInfo on a background thread so the synchronization call stays off the
     * main thread; only the handler starts it.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            super.run();
            synchronizeUserInfo();
        }
    }

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that creates it,
     * which is the main thread during activity construction, so handleMessage runs on the UI
     * thread. Messages with any other what value are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UNBIND_SUCCESS) {
                new MyThread().start();
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        modifyPasswordLayout = (RelativeLayout) findViewById(R.id.setting_modify_password_layout);
        quitLayout = (RelativeLayout) findViewById(R.id.setting_quit_layout);
        fastTestable = (CheckBox) findViewById(R.id.assisant_fastable);
        errorLayout = (RelativeLayout) findViewById(R.id.mine_error_layout);
        serviceLayout = (RelativeLayout) findViewById(R.id.isFastTest);
        deviceUpgradeLayout = (RelativeLayout) findViewById(R.id.deviceUpgrade);

        // The MoreService keeps this activity as its context; its quitClear is called when the
        // user confirms logout.
        moreService = new MoreService(this);

        // 初始化头部标题
        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        // findFragmentById returns null when the layout has no fragment with R.id.title, so this
        // line depends on activity_setting declaring that fragment.
        titleFragment.setTitleContent(getString(R.string.mine_set));
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        morebutton = (ImageButton) findViewById(R.id.morebutton);
        // The shared title bar's more button is hidden on this screen.
        morebutton.setVisibility(View.GONE);

        // The box is only checked here, before onResume registers the change listener, so
        // restoring the saved state does not trigger a preference write.
        if (AppConfig.ISFASTTEST) {
            fastTestable.setChecked(true);
        }

        // The account-deletion row gets its own anonymous listener once here, instead of going
        // through onClick.
        findViewById(R.id.countDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCountUnregister();
            }
        });
    }

    /**
     * 注销账号
     */
    private void gotoCountUnregister() {
        gotoNextActivity(SettingActivity.class.getName(),
                UnregisterActivity1.class.getName());
    }

    /**
     * Listeners are attached on every resume; setting a listener replaces the previous one, so
     * repeated resumes do not stack handlers.
     */
    public void onResume() {
        super.onResume();
        modifyPasswordLayout.setOnClickListener(this);
        quitLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        fastTestable.setOnCheckedChangeListener(this);
        findViewById(R.id.isFLEX).setOnClickListener(this);
        findViewById(R.id.userPolice).setOnClickListener(this); // 用户服务规则
        serviceLayout.setOnClickListener(this);
        deviceUpgradeLayout.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isCheckd) {
        // Both the static flag and the preference are updated so the choice lasts across restarts.
        // For example, unchecking sets AppConfig.ISFASTTEST to false and commits false under key
        // "configTestFlag" in the preference file of the same name; commit writes synchronously.
        if (compoundButton.getId() == R.id.assisant_fastable) {
            SharedPreferences configPrefs = getSharedPreferences("configTestFlag", MODE_PRIVATE);
            if (isCheckd) {
                AppConfig.ISFASTTEST = true;
                configPrefs.edit().putBoolean("configTestFlag", true).commit();
            } else {
                AppConfig.ISFASTTEST = false;
                configPrefs.edit().putBoolean("configTestFlag", false).commit();
            }
        }
    }

    @Override
    public void onClick(View arg0) {
        // Only ids registered in onResume reach this switch; any other id falls to default and
        // does nothing.
        switch (arg0.getId()) {
            case R.id.isFastTest:// 服务条款
                gotoNextActivity(SettingActivity.class.getName(), ServiceInfoActivity.class.getName());
                break;
            case R.id.deviceUpgrade: // 设备升级
                gotoNextActivity(SettingActivity.class.getName(), AboutActivity.class.getName());
                break;
            // Rows that need an account follow the same rule: a logged-in user (getUser_2() not
            // null) goes to the target screen, otherwise to LoginActivity.
            case R.id.setting_modify_password_layout: {// 修改密码
                if (BaseApplication.getUser_2() != null) {
                    gotoNextActivity(SettingActivity.class.getName(), ChangePasswordActivity.class.getName());
                } else {
                    gotoNextActivity(SettingActivity.class.getName(), LoginActivity.class.getName());
                }
            }
            break;
            case R.id.setting_quit_layout: { // 退出
                // 退出系统
                if (BaseApplication.getUser_2() != null) {
                    Properties prop = new Properties();
                    if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
                        prop.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");
                    }
                    // Logout runs only from the dialog's confirm listener: quitClear clears local
                    // state, UnicornUtil.logout ends that session, and then the splash screen is
                    // opened.
                    ToolUtil.buildAlertDialogSimple(this, getString(R.string.mine_quit_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moreService.quitClear();
                            UnicornUtil.logout();
                            gotoNextActivity(TestHomeActivity.class.getName(), SplashScreenActivity.class.getName());
                        }
                    }, false).show();
                } else {
                    gotoNextActivity(SettingActivity.class.getName(), LoginActivity.class.getName());
                }
            }
            break;
            case R.id.mine_error_layout: { // 错误报告
                // 上传日志
                if (BaseApplication.getUser_2() != null) {
                    gotoNextActivity(TestHomeActivity.class.getName(), UploadLogActivity.class.getName());
                } else {
                    gotoNextActivity(SettingActivity.class.getName(), LoginActivity.class.getName());
                }
            }
            break;
            case R.id.userPolice: { // 用户服务规则
                gotoNextActivity(SettingActivity.class.getName(), PoliceInfoActivity.class.getName());
            }
            break;
            case R.id.isFLEX: {// 自定义日检测时段
                gotoDayTestTimeSettingActivity();
            }
            default:
                break;

        }

    }

    /**
     * 自定义日检时段设置
     */
    private void gotoDayTestTimeSettingActivity() {
        // Opens the screen with a plain explicit intent rather than through gotoNextActivity.
        Intent intent = new Intent();
        intent.setClass(SettingActivity.this, DayTestTimeSettingActivity.class);
        startActivity(intent);
    }

    /**
     * 处理解除绑定，目前无需调用
     */
    private void doUnbindDevice() {
        // Returns early with a toast when there is no user info or no bound device number, because
        // that number is needed both in the request header and as the unbind argument.
        UserInfo userInfo = BaseApplication.getUserInfo();
        String code = userInfo != null ? userInfo.getBindedDeviceNo() : null;
        if (code == null) {
            showToast("未激活设备，不能解除绑定");
            return;
        }
        // The dialog is created once and reused on later calls; setCancelable(false) keeps it up
        // until one of the callbacks dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("提示");
        }
        progressDialog.setMessage("解除设备绑定中");
        progressDialog.show();
        // getUser_2() is not null-checked here, so this method requires a logged-in user.
        java.util.Map<String, String> header = PhoneUtils.getHeader(this, null, BaseApplication.getUser_2().getToken(), code);
        HttpClient4Server.unbindDevice(header, code, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // Response codes map to messages: 200 success, 401 not the owner, 404 device code
                // not found, 500 other error. Any other code, or a body that fails to parse,
                // leaves msg null, so the generic failure text is shown; for example a body with
                // code 403 shows the generic failure.
                progressDialog.dismiss();
                String msg = null;
                TaskIssueBaseResponse rep = null;
                try {
                    rep = JSON.parseObject(s, TaskIssueBaseResponse.class);
                    int code = rep.getCode();
                    if (code == 200) {
                        msg = "分析仪解除绑定成功";
                    } else if (code == 401) {
                        msg = "该用户不是分析仪所有者，不能解除绑定";
                    } else if (code == 404) {
                        msg = "分析仪识别码不存在";
                    } else if (code == 500) {
                        msg = "其他错误";
                    }
                } catch (Exception e) {
                }
                if (msg == null) {
                    msg = "分析仪解除绑定失败";
                }
                showToast(msg);
                // The sync message is sent after every reply that reaches onSuccess, whatever its
                // code, so user info is refreshed after each server response.
                handler.sendEmptyMessage(MSG_UNBIND_SUCCESS);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Error and cancellation only dismiss the dialog; no synchronization follows.
                progressDialog.dismiss();
                showToast("手机与服务器通信失败");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                progressDialog.dismiss();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 同步用户信息
     */
    private boolean synchronizeUserInfo() {
        // Called from MyThread, which discards the boolean result. It also needs a non-null
        // getUser_2() for the token.
        return new SynchronizeService(this).executeSyncClientInfo(BaseApplication.getUser_2().getToken(), false);
    }
}
