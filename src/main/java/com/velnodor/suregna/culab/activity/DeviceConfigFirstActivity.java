/*
 * Collects the network name and password for the first step of device network setup and forwards
 * them, with a hotspot flag, to DeviceConfigSecondLandspaceActivity. On each resume the name field
 * is filled from the current Wi-Fi SSID, or failing that from the phone's hotspot name, and
 * isHotap records which one was found. Pressing next rejects an empty name, a 5 GHz Wi-Fi
 * connection and passwords with Chinese characters, then sends "ssid", "password" and "isHotap" in
 * a Bundle. The help icon and the connection-type label both open DeviceConfigFirstHelpActivity.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class DeviceConfigFirstActivity extends BaseActivity implements View.OnClickListener {
    private EditText ssid;
    private EditText password;
    private TextView type;
    /**
     * Set in onResume from whichever source supplied the name, and sent on as "isHotap".
     */
    private boolean isHotap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_first);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, for example after returning from the help screen, and
        // overwrites any name the user typed. If neither a Wi-Fi nor a hotspot name is found, the
        // fields and isHotap keep their previous values.
        String wifiName =  PhoneUtils.getWifiName(getApplicationContext());
        if(wifiName!=null) {
            type.setText("WIFI连接");
            ssid.setText(wifiName);
            isHotap = false;
        } else {
            String apname = PhoneUtils.getHotName(getApplicationContext());
            if(apname!=null) {
                type.setText("本机热点连接");
                ssid.setText(apname);
                isHotap = true;
            }
        }

    }

    private void initView() {
        ((TitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.title)).setTitleContent(getString(R.string.device_config_title));
        ImageButton button = (ImageButton) findViewById(R.id.cancelButton);
        button.setImageResource(R.drawable.returnbutton);
        ImageButton morebutton = (ImageButton) findViewById(R.id.morebutton);
        morebutton.setVisibility(View.VISIBLE);
        morebutton.setImageResource(R.drawable.icon_help);

        ssid = (EditText) findViewById(R.id.edit_ssid);
        password = (EditText) findViewById(R.id.edit_pwd);
        findViewById(R.id.button_next).setOnClickListener(this);

        type = (TextView) findViewById(R.id.textView_wifi_type);

        morebutton.setOnClickListener(new View.OnClickListener() {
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
        switch (v.getId()) {
            case R.id.button_next: {
                // The password stays "" when the field is empty, and the next step treats that as
                // an open network.
                String pwd = "";
                if (null == ssid.getText()
                        || ssid.getText().toString().isEmpty()) {
                    Toast.makeText(this, "未输入本机热点或者WLAN名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (null != password.getText()
                        && !password.getText().toString().isEmpty()) {
                    pwd = password.getText().toString();
                }
                // The name is sent exactly as typed, without trimming.
                String name = ssid.getText().toString();

                // 判断是否连接的是5g网络
                if(PhoneUtils.isWifi5G(getApplicationContext())) {
                    // This check looks at the phone's current connection, not the typed name, so
                    // it blocks the next step even if the name field was edited.
                    ToolUtil.buildAlertDialog(this, "提醒", "监测到您连接的网络为5G无线网，请切换2.4G无线网进行连接（分析仪目前不支持5G）。")
                            .show();
                    return;
                } else {
                    // 禁止中文密码
                    if(isContainChinese(pwd)) {
                        Toast.makeText(this, "密码暂时不支持中文", Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        // These keys are the ones DeviceConfigSecondActivity.initParam reads back.
                        Bundle bundle = new Bundle();
                        bundle.putString("ssid", name);
                        bundle.putString("password", pwd);
                        bundle.putBoolean("isHotap", isHotap);
                        gotoNextActivity(getClass().getName(), DeviceConfigSecondLandspaceActivity.class.getName(), bundle);
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    public boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Shared by the help icon and the connection-type label.
     */
    public void gotoHelp() {
        Intent intent = new Intent();
        intent.setClass(this, DeviceConfigFirstHelpActivity.class);
        startActivity(intent);
    }
}
