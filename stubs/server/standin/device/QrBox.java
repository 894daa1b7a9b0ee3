/*
 * Stand-in for the Wi-Fi box set up by QR code (conn type 30, subtype 0, an outside device): its camera reads
 * the code the phone shows (WifiConfigure JSON: s ssid, p password, o port), it joins that network when the air
 * has it, then reports itself to the phone's port as one JSON line {"deviceNo": ...}, as
 * DeviceConfigSecondLandspaceActivity waits for it. The phone is this machine, so it connects to 127.0.0.1. Joined, it
 * takes its tasks from the backend and uploads their pictures.
 */
package standin.device;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class QrBox extends Box {
    QrBox(String code, String name, String pin) {
        super(Boxes.Kind.QR, code, name, pin);
    }

    @Override
    void start() {
        takeTasksOverWifi();
    }

    /**
     * Holds the box's camera to the screen: reads the first QR code shown in the view tree, joins its network and
     * reports to the phone. Returns the code's text, or null when none was seen.
     */
    @Override
    public String look(View screen) {
        String text = read(screen);
        if (text == null) return null;
        JSONObject qr = JSON.parseObject(text);
        takeNetwork(qr.getString("s"), qr.getString("p"));
        if (joined) {
            try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), qr.getIntValue("o"))) {
                OutputStream out = phone.getOutputStream();
                JSONObject me = new JSONObject();
                me.put("deviceNo", code);
                me.put("port", 8443);
                out.write((me.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // nobody listening on the phone: the box stays joined, the phone does not hear of it
            }
        }
        return text;
    }

    private static String read(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                int[] pixels = new int[b.getWidth() * b.getHeight()];
                b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                try {
                    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
                } catch (ReaderException e) {
                    return null;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = read(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
