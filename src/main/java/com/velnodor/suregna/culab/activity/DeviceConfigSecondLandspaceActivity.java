/*
 * Shows, in landscape, a QR code holding JSON with this phone's host IP, the Wi-Fi SSID and
 * password, and a TCP port, then waits on that port for a device to reply. onCreate reads the
 * extras, draws the code, saves the system brightness, raises the app brightness to 255, opens the
 * ServerSocket and starts TcpThread. The thread accepts one connection. If its first line is JSON
 * with a non-empty device number, it closes the sockets and posts to handler, which shows a
 * success dialog and plays the notification sound. onDestroy closes the socket and restores the
 * brightness.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.google.zxing.WriterException;
import com.google.zxing.encoding.EncodingHandler;
import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.mode.Device;
import com.velnodor.suregna.culab.mode.WifiConfigure;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.util.ToolUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 二维码横版显示
 */
public class DeviceConfigSecondLandspaceActivity extends AppCompatActivity {

    private ImageView barImage;
    private String ssid;
    private String pwd;
    private String type = "wpa";
    private boolean isHotap;

    /**
     * Null when binding fails in onCreate, and then TcpThread returns at once. TcpThread closes it
     * after a valid reply, and onDestroy closes it otherwise.
     */
    private ServerSocket server;
    private int port = 7890;

    private TextView tip;

    /**
     * Stays -1 until onCreate reads it, and onDestroy restores only a positive value.
     */
    private int systemValue = -1;

    /**
     * Built on the UI thread with the no-argument constructor, so handleMessage and its dialog run
     * on that thread rather than on TcpThread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToolUtil.buildAlertDialog(DeviceConfigSecondLandspaceActivity.this,
                    "提醒", "亲，佳测健康监测分析仪连接无线网络成功啦！").show();
            startAlarm(DeviceConfigSecondLandspaceActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_second_landspace);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        initParam();
        initView();
        drawImage();

        systemValue = PhoneUtils.getSystemBrightness(this);
        PhoneUtils.changeAppBrightness(this, 255);

        // If the port cannot be bound, the exception is only printed and server stays null.
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
        }

        new TcpThread().start();
    }

    @Override
    protected void onDestroy() {

        // Closing the socket makes a TcpThread that is still blocked in accept() throw. Its outer
        // catch prints the exception and the thread ends.
        if (server != null && !server.isClosed()) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (systemValue != -1 && systemValue > 0) {
            PhoneUtils.changeAppBrightness(this, systemValue);
        }

        super.onDestroy();
    }

    /**
     * Needs intent extras, because a null bundle throws here. A null or empty password becomes an
     * empty string and switches type to "ess".
     */
    private void initParam() {
        Bundle bundle = this.getIntent().getExtras();
        ssid = bundle.getString("ssid");
        pwd = bundle.getString("password");
        isHotap = bundle.getBoolean("isHotap", false);
        if (pwd == null || pwd.isEmpty()) {
            type = "ess";
            pwd = "";
        }
    }

    private void initView() {
        barImage = findViewById(R.id.imageView);
        findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void drawImage() {
        WifiConfigure info = new WifiConfigure();
        info.setI(PhoneUtils.getHostIP());
        info.setP(pwd);
        info.setS(ssid);
        // isHotap picks 200 with "Y", and otherwise 100 with "N". The port the server listens on
        // is added next, and fastjson then serializes the object into the 240-pixel QR bitmap.
        if (isHotap) {
            info.setT(200);
            info.setH("Y");
        } else {
            info.setT(100);
            info.setH("N");
        }
        info.setO(port);
        String msg = JSON.toJSONString(info);

        try {
            Bitmap bitmap = EncodingHandler.createQRCode(msg, 240);
            barImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves one connection and then ends. A missing or empty first line, an empty device number
     * or an exception while parsing closes only the client. The server is closed only on success,
     * just before message 0 is posted.
     */
    class TcpThread extends Thread {
        @Override
        public void run() {

            if (server == null) {
                return;
            }

            try {
                Socket client = server.accept();

                OutputStream out = client.getOutputStream();
                InputStream in = client.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String msg = reader.readLine();

                if (msg == null || msg.isEmpty()) {
                    client.close();
                    return;
                }

                try {
                    Device device = JSON.parseObject(msg, Device.class);
                    String no = device.getDeviceNo();
                    if (no.isEmpty()) {
                        client.close();
                        return;
                    }

                    reader.close();
                    in.close();
                    out.close();
                    client.close();

                    server.close();

                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    client.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startAlarm(Context context) {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // With no default notification URI, nothing plays and no error is raised.
        if (alert == null) {
            return;
        }

        Ringtone ringtone = RingtoneManager.getRingtone(context, alert);
        ringtone.play();
    }
}
