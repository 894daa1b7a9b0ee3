/*
 * Collects the network name and password that the analyser should join and hands them back to the
 * calling screen. onResume fills the name from the phone's current WLAN or, failing that, from its
 * own hotspot, and records which one was used in isHotap. onClick checks the name, the band and
 * the password, then returns result code 1 with the extras ssid, password and isHotap.
 * DeviceWifiScanResultActivity returns the same result code and extra keys, so a caller can read
 * both screens alike. The help icon and the connection-type label both open the help screen.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.util.ToolUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能描述：设置wifi 名字 及密码
 */
public class DeviceNetworkActivity extends BaseActivity implements View.OnClickListener {
    private EditText ssid, password;
    /**
     * True when the name came from the phone's hotspot. If neither lookup in onResume finds a
     * name, it keeps its last value.
     */
    private boolean isHotap = false;
    private Button btnNext;
    private TextView type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_first);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so any name typed by hand is replaced whenever a
        // WLAN or hotspot name is found. The WLAN name wins when both exist.
        String wifi = PhoneUtils.getWifiName(getApplicationContext());
        if (wifi != null) {
            type.setText("WIFI连接");
            ssid.setText(wifi);
            isHotap = false;
        } else {
            wifi = PhoneUtils.getHotName(getApplicationContext());
            if (wifi != null) {
                type.setText("本机热点连接");
                ssid.setText(wifi);
                isHotap = true;
            }
        }
    }

    private void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.device_config_title));
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        ImageButton btnhelp = (ImageButton) findViewById(R.id.morebutton);
        btnhelp.setVisibility(View.VISIBLE);
        btnhelp.setImageResource(R.drawable.icon_help);
        ssid = (EditText) findViewById(R.id.edit_ssid);
        password = (EditText) findViewById(R.id.edit_pwd);
        btnNext = (Button) findViewById(R.id.button_next);
        btnNext.setText("确定");
        btnNext.setOnClickListener(this);
        type = (TextView) findViewById(R.id.textView_wifi_type);
        btnhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });
    }

    @Override
    public void onClick(View v) {
        String pwd;
        if (v.getId() == R.id.button_next) {
            // The name is required here. An empty password is only turned into an empty string, so
            // it falls through to the length check below and is rejected there.
            if (ssid.getText() == null || ssid.getText().toString().isEmpty()) {
                Toast.makeText(this, "未输入本机热点或者WLAN名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (password.getText() == null || password.getText().toString().isEmpty()) {
                pwd = "";
            } else {
                pwd = password.getText().toString();
            }
            String name = ssid.getText().toString();
            //5G无线 提醒 使用2.4G
            if (PhoneUtils.isWifi5G(getApplicationContext())) {
                // The band check is given only the context, not the typed name. It runs before the
                // password checks, so on a 5G connection this dialog appears whatever was entered.
                ToolUtil.buildAlertDialog(this, "提醒", "监测到您连接的网络为5G无线网，请切换2.4G无线网进行连接（分析仪目前不支持5G）。").show();
                return;
            }
            //密码不能出现中文
            if (isContainChinese(pwd)) {
                Toast.makeText(this, "密码暂时不支持中文", Toast.LENGTH_SHORT).show();
                return;
            }
            // 不足8位 不通过
            if (pwd.length() < 8) {
                // Example: "abc1234" has 7 characters and stops here, while "abc12345" has 8 and
                // passes.
                Toast.makeText(this, "密码长度不够", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("ssid", name);
            intent.putExtra("password", pwd);
            intent.putExtra("isHotap", isHotap);
            // Result code 1, not RESULT_OK, so the caller must match on 1 to read these extras.
            setResult(1, intent);
            finish();

        }

    }

    /**
     * Returns true as soon as find() meets one character in the range U+4E00 to U+9FA5 anywhere in
     * the string; for example "wifi密码" gives true and an empty string gives false. The pattern is
     * compiled again on each call.
     */
    public boolean isContainChinese(String str) {

        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    public void gotoHelp() {
        Intent intent = new Intent();
        intent.setClass(this, DeviceConfigFirstHelpActivity.class);
        startActivity(intent);
    }
}
