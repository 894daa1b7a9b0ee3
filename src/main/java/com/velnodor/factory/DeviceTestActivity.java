/*
 * Factory check screen for the analyser: onCreate shows the last stored device number, and the
 * status button queries the server for that device and prints the raw reply or error text in
 * textStatus. The device number is read once when the screen is created, and the user is checked
 * on each click, so a device paired after opening is not seen until the screen is reopened. The
 * request header is built from the current user's token and the device number.
 */
package com.velnodor.factory;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;

import org.xutils.common.Callback;

/**
 * Factory screen: shows the stored analyser and asks the server for its status.
 */
public class DeviceTestActivity extends BaseActivity {

    private TextView textDevice;
    private TextView textStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_test);
        textDevice = (TextView) findViewById(R.id.textDevice);
        textStatus = (TextView) findViewById(R.id.textStatus);
        // Read once and held final so the click listener can capture it; null means no device has
        // been stored, and the label then shows empty text.
        final String deviceNo = DeviceRecordManager.getLastDeviceNo(this);
        textDevice.setText(deviceNo == null ? "" : deviceNo);
        findViewById(R.id.btnStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a device and a logged-in user are needed, since the header takes the user's
                // token and the request takes the device number; otherwise only a message is shown
                // and no request is made.
                if (deviceNo == null || BaseApplication.getUser_2() == null) {
                    textStatus.setText("无分析仪或未登录");
                    return;
                }
                HttpClient4Server.getDeviceStatus(PhoneUtils.getHeader(getApplicationContext(), null,
                        BaseApplication.getUser_2().getToken(), deviceNo), deviceNo, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        textStatus.setText(result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // String.valueOf turns a null message into the text "null" rather than
                        // throwing.
                        textStatus.setText(String.valueOf(ex.getMessage()));
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });
    }
}
