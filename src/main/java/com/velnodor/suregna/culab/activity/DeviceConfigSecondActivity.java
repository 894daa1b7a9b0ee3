/*
 * Shows a QR code that carries the Wi-Fi name, password, this phone's IP address and a listening
 * port as JSON, so a device can scan it and report back over TCP. onCreate reads the extras, draws
 * the code, saves the system brightness and forces it to maximum, opens a ServerSocket on port
 * 7890, and starts TcpThread. The thread accepts connections one at a time and reads one line,
 * parsed as a Device. When the device number is non-empty it closes the server and posts to the
 * handler, which shows a toast and plays the notification sound. onDestroy closes the server,
 * which ends the accept loop, and restores the saved brightness.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.zxing.WriterException;
import com.google.zxing.encoding.EncodingHandler;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.mode.Device;
import com.velnodor.suregna.culab.mode.WifiConfigure;
import com.velnodor.suregna.culab.util.PhoneUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceConfigSecondActivity extends BaseActivity {
    private TextView tip;
    private ImageView barImage;
    private String ssid;
    private String pwd;
    /**
     * Set to "ess" in initParam when there is no password; it is not included in the QR payload.
     */
    private String type = "wpa";
    /**
     * The same port is listened on and written into the QR payload, so the device knows where to
     * connect.
     */
    private int port = 7890;
    private boolean isHotap;
    private ServerSocket server;
    /**
     * -1 means no brightness has been read yet; onDestroy restores only positive values.
     */
    private int systemValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_second);
        // initParam must run first because initView and drawImage both use ssid and pwd.
        initParam();
        initView();
        drawImage();


        // The current brightness is saved before being forced to 255, so onDestroy can restore it.
        systemValue = PhoneUtils.getSystemBrightness(this);
        PhoneUtils.changeAppBrightness(this, 255);
        // If the socket cannot be opened, server stays null and TcpThread's loop exits at once.
        // The QR code is still shown, but no confirmation can arrive.
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
        }
        new TcpThread().start();
    }


    @Override
    protected void onDestroy() {
        // Closing the server makes a blocked accept() throw. The catch in TcpThread takes it, and
        // the loop condition then ends the thread.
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

    private void initParam() {
        Bundle extras = getIntent().getExtras();
        // These are the keys DeviceConfigFirstActivity puts into the Bundle.
        ssid = extras.getString("ssid");
        pwd = extras.getString("password");
        isHotap = extras.getBoolean("isHotap", false);

        // A null or empty password is normalised to "", so the tip and the JSON show an empty
        // value rather than "null".
        if (pwd == null || pwd.isEmpty()) {
            type = "ess";
            pwd = "";

        }
    }

    private void initView() {
        ((TitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.title)).setTitleContent(getString(R.string.device_config_title));
        ImageButton button = (ImageButton) findViewById(R.id.cancelButton);
        button.setImageResource(R.drawable.returnbutton);
        ImageButton morebutton = (ImageButton) findViewById(R.id.morebutton);
        morebutton.setVisibility(View.GONE);

        tip = (TextView) findViewById(R.id.textView_tip);
        barImage = (ImageView) findViewById(R.id.imageView);

        tip.setText("名称:"+ ssid + "|密码:" + pwd);
    }

    private void drawImage() {
        WifiConfigure configure = new WifiConfigure();
        // The payload gets the host IP, password, name and port, plus 100 and "Y" for a hotspot or
        // 50 and "N" otherwise.
        configure.setI(PhoneUtils.getHostIP());
        configure.setP(pwd);
        configure.setS(ssid);
        if(isHotap) {
            configure.setT(100);
            configure.setH("Y");
        } else {
            configure.setT(50);
            configure.setH("N");
        }
        configure.setO(port);

        // fastjson turns the object's properties into one JSON string, which is drawn as a QR
        // bitmap with 240 as its size argument.
        String content = JSON.toJSONString(configure);
        try {
            Bitmap bitmap = EncodingHandler.createQRCode(content, 240);
            barImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }


    /**
     * Any message shows the success toast and plays a sound; only TcpThread sends one, with what
     * set to 0.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(DeviceConfigSecondActivity.this, "设备配置成功", Toast.LENGTH_LONG).show();
            startAlarm(DeviceConfigSecondActivity.this);
        }
    };

    /**
     * Returns without sound when no default notification sound is set.
     */
    private void startAlarm(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notification == null) {
            return;
        }
        RingtoneManager.getRingtone(context, notification).play();
    }

    class TcpThread extends Thread {
        @Override
        public void run() {
            while (server != null && !server.isClosed()) {
                try {
                    // accept() blocks until a device connects or the server is closed.
                    Socket socket = server.accept();
                    OutputStream out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    // Only the first line is read, and readLine blocks until the client sends a
                    // newline or closes its side.
                    String info = reader.readLine();
                    if (info != null && !info.isEmpty()) {
                        try {
                            // Invalid JSON, or any exception raised while checking the device
                            // number, is caught below. The connection is then closed and the loop
                            // waits for the next client.
                            Device device = JSON.parseObject(info, Device.class);
                            if (!device.getDeviceNo().isEmpty()) {
                                reader.close();
                                in.close();
                                out.close();
                                socket.close();
                                // Closing the server here makes the loop condition false, so no
                                // further devices are accepted after the first valid report.
                                server.close();
                                handler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            // The stack trace is recorded but not logged or shown.
                            e.fillInStackTrace();
                        }
                    }
                    // For a valid report this socket is already closed, and closing it again has
                    // no effect.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
