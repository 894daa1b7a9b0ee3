/*
 * Collects the Wi-Fi name and password that the analyser should join and returns them to the
 * calling activity. On each resume the name is pre-filled from the phone's current Wi-Fi or,
 * failing that, from its own hotspot, and the label shows which one was found. The confirm button
 * checks the entry in a fixed order and, if every check passes, returns both values as extras
 * under result code 1806 and closes. The help button and the connection-type label both open the
 * help screen.
 */
package com.velnodor.suregna.Esp32.activity;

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
import com.velnodor.suregna.culab.activity.DeviceConfigFirstHelpActivity;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.util.ToolUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConfigEsp32Activity extends BaseActivity implements View.OnClickListener {

    private EditText ssid;    //wifi名称
    private EditText password;//密码
    private TextView type;
    /**
     * Set true only when the name came from the phone's hotspot; it keeps its last value if
     * neither a Wi-Fi nor a hotspot name is found.
     */
    private boolean isHotap=false;//是否为热点

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_first);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取wifi名称
        String wifiName = PhoneUtils.getWifiName(getApplicationContext());
        if (wifiName!=null){
            type.setText("WIFI连接");
            ssid.setText(wifiName);
            isHotap=false;
        }else {
            //获取热点名称
            String hotspotName = PhoneUtils.getHotName(getApplicationContext());
            // When both lookups return null, the label, the name field and isHotap keep what they
            // held before.
            if (hotspotName!=null){
                type.setText("本机热点连接");
                ssid.setText(hotspotName);
                isHotap=true;
            }
        }
    }

    private void initView() {
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.device_config_title));
        ((ImageButton)findViewById(R.id.cancelButton)).setImageResource(R.drawable.returnbutton);
        ImageButton helpBtn = (ImageButton)findViewById(R.id.morebutton);
        helpBtn.setVisibility(View.VISIBLE);
        helpBtn.setImageResource(R.drawable.icon_help);
        ssid = (EditText) findViewById(R.id.edit_ssid);
        password = (EditText) findViewById(R.id.edit_pwd);
        ((Button) findViewById(R.id.button_next)).setText("确定");
        findViewById(R.id.button_next).setOnClickListener(this);
        type= (TextView) findViewById(R.id.textView_wifi_type);
        helpBtn.setOnClickListener(new View.OnClickListener() {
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
            case R.id.button_next:
                // An empty name shows a toast and returns nothing; an empty password is accepted
                // and sent as an empty string.
                if (ssid.getText() != null && !ssid.getText().toString().isEmpty()) {
                    String pwd = "";
                    if (password.getText() != null && !password.getText().toString().isEmpty()) {
                        pwd = password.getText().toString();
                    }
                    String userName = ssid.getText().toString();
                    // The 5G check reads the phone's live connection, not the typed name, so it
                    // blocks any entry while the phone is on 5G.
                    if(PhoneUtils.isWifi5G(getApplicationContext())){
                        ToolUtil.buildAlertDialog(this,"提醒","监测到您连接的网络为5G无线网，请切换2.4G无线网进行连接（分析仪目前不支持5G）。").show();
                        return;
                    }
                    // Only the password is checked for Chinese characters; the network name may
                    // contain them.
                    if(isContainChinese(pwd)){
                        Toast.makeText(this,"密码暂时不支持中文",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The limits count bytes from getBytes in the default charset (UTF-8 on
                    // Android), not characters: an 11-character Chinese name is 33 bytes and is
                    // rejected, while 32 ASCII letters pass.
                    if (userName.getBytes().length > 32) {
                        Toast.makeText(this, "WIFI名称过长", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(pwd.getBytes().length > 32) {
                        Toast.makeText(this, "WIFI密码过长", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The caller reads back result code 1806 and the extra keys "ssid" and
                    // "password".
                    Intent intent=new Intent();
                    intent.putExtra("ssid",userName);
                    intent.putExtra("password",pwd);
                    setResult(1806,intent);
                    finish();
                }else {
                    Toast.makeText(this, "未输入本机热点或者WLAN名称", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 判断字符串中是否包含中文
     * @param str
     * 待校验字符串
     * @return 是否为中文
     * @warn 不能校验是否为中文标点符号
     */
    public boolean isContainChinese(String str) {
        // Matches any single character from U+4E00 to U+9FA5, so one such character anywhere
        // returns true; an empty string returns false.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    //进入帮助
    public void gotoHelp(){
        Intent intent=new Intent();
        intent.setClass(this,DeviceConfigFirstHelpActivity.class);
        startActivity(intent);
    }
}
