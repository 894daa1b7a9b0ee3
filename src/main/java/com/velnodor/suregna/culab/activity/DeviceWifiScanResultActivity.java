/*
 * Lists the networks passed in as JSON and returns the one the user picks, together with a
 * password. onCreate parses the scan_result and list_network extras into lists, decodes
 * current_ssid when it contains \x escapes, and hands all three to WifiScanResultAdapter. Tapping
 * a row remembers it in wifiScanResult and shows the one shared PasswordInputDialog. The dialog's
 * confirm click calls setWifiResult, which returns result code 1 with ssid, password and isHotap
 * set to false.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.mode.WifiListNetwork;
import com.velnodor.suregna.culab.mode.WifiScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：选择WLAN
 */
public class DeviceWifiScanResultActivity extends BaseActivity {

    /**
     * Set on each row tap before the dialog opens, so setWifiResult reads the row that was tapped
     * last.
     */
    private WifiScanResult wifiScanResult;
    private PasswordInputDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devce_wifi_scan_result);
        dialog = new PasswordInputDialog(this);
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWifiResult();
            }
        });
        Intent dataIntent = getIntent();
        String jsonStrWifi = dataIntent.getStringExtra("scan_result");
        // The empty list is the fallback: if parsing throws, the exception is ignored and the
        // adapter receives this list.
        List<WifiScanResult> listWifiSR = new ArrayList<WifiScanResult>();
        try {
            listWifiSR = JSON.parseArray(jsonStrWifi, WifiScanResult.class);
        } catch (Exception e) {
        }
        String jsonStrList = dataIntent.getStringExtra("list_network");
        List<WifiListNetwork> listWifiLN = new ArrayList<WifiListNetwork>();
        if (jsonStrList != null) {
            try {
                listWifiLN = JSON.parseArray(jsonStrList, WifiListNetwork.class);
            } catch (Exception e) {
            }
        }
        String currentSsid = dataIntent.getStringExtra("current_ssid");
        if (currentSsid != null) {
            // The test looks for a literal backslash followed by x. Names without it are passed on
            // unchanged.
            if (currentSsid.contains("\\x")) {//含有\x转义的SSID需解析
                currentSsid = Culab.phraseString(currentSsid);
            }
        }
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("可用WLAN列表");
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        ImageButton btnhelp = (ImageButton) findViewById(R.id.morebutton);
        btnhelp.setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.listView);
        WifiScanResultAdapter adapter = new WifiScanResultAdapter(this);
        adapter.setListWifiScanResult(listWifiSR);
        adapter.setListWifiListNetwork(listWifiLN);
        adapter.setCurrentSsid(currentSsid);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WifiScanResultAdapter adapter1 = (WifiScanResultAdapter) parent.getAdapter();
                WifiScanResult result = (WifiScanResult) adapter1.getItem(position);
                // A null item opens nothing, so wifiScanResult only ever holds a row the user
                // chose.
                if (result != null) {
                    wifiScanResult = result;
                    dialog.show();
                }
            }
        });
    }

    private void setWifiResult() {
        // The dialog is dismissed before the result is built, and getPassword is still read from
        // it afterwards.
        dialog.dismiss();
        Intent result = new Intent();
        result.putExtra("ssid", wifiScanResult.getSsid());
        result.putExtra("password", dialog.getPassword());
        result.putExtra("isHotap", false);
        setResult(1, result);
        finish();
    }
}
