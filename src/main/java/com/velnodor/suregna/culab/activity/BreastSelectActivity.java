/*
 * Lets the user choose among three milk test layouts, each tied to its own test_type value. Before
 * moving on, it checks the device stored in BaseApplication and shows a toast instead of
 * navigating when that device is missing or not of the supported connection type. Otherwise it
 * adds test_type to the extras this activity was started with and passes them on to
 * BreastCaptureActivity.
 */
package com.velnodor.suregna.culab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.zxing.activity.BreastCaptureActivity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.db.entity.UserInfo;

public class BreastSelectActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_breast_select);

        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        String title = getString(R.string.milk);
        // titleFragment is found in the layout just set, so setContentView must come first.
        titleFragment.setTitleContent(title);
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);

        findViewById(R.id.layout1_start_test).setOnClickListener(this);
        findViewById(R.id.layout2_start_test).setOnClickListener(this);
        findViewById(R.id.layout3_start_test).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
    }

    @Override
    public void onClick(View v) {
        // Each start button maps to one test_type value, which is forwarded unchanged; clicks on
        // any other view are ignored.
        switch (v.getId()) {
            case R.id.layout1_start_test:
                gotoScanActivity(15);
                break;
            case R.id.layout2_start_test:
                gotoScanActivity(14);
                break;
            case R.id.layout3_start_test:
                gotoScanActivity(13);
                break;
        }
    }

    // only WiFi devices (conn type 30) with sub conn type 1 support milk analysis
    private void gotoScanActivity(int flags) {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if(deviceFromServer == null || deviceFromServer.getDeviceConnType() != UserInfo.DEVICE_CONN_TYPE_WIFI ||
                deviceFromServer.getDeviceSubConnType() != 1) {
            // The toast tells the user the analyzer does not yet support milk analysis, and no
            // navigation happens.
            showToast("分析仪暂不支持母乳分析功能");
            return;
        }

        // Reuses the incoming extras, so whatever the caller supplied travels on alongside
        // test_type.
        Bundle extras = getIntent().getExtras();
        extras.putInt("test_type", flags);
        gotoNextActivity(BreastSelectActivity.class.getName(),
                BreastCaptureActivity.class.getName(), extras);
    }
}
