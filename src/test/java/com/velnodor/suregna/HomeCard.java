package com.velnodor.suregna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.view.VelnodorConfirmDialog;
import com.velnodor.suregna.framework.ui.activity.ReagentActivity;
import com.velnodor.suregna.framework.ui.dialog.DialogLhMustRead;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xutils.common.Callback;

/** A test started from the LH home card once the box is saved: the strip scanner, the reagent screen with its notices, the box's test screen. */
public final class HomeCard {
    public static final String LH_STRIP = "6938444900027";

    private HomeCard() {
    }

    /** The home screen as login opens it, held by its controller so that it can be left (paused) as Android does. */
    public static ActivityController<TestHomeActivity> home(Context context) {
        ActivityController<TestHomeActivity> home = Robolectric.buildActivity(TestHomeActivity.class,
                new Intent(context, TestHomeActivity.class).putExtra("fromActivity", LoginActivity.class.getName())).setup();
        AppDriver.idle(300);
        return home;
    }

    /**
     * Taps the card's start button and, unless the app knows the card's paper from a test made today, holds the strip's
     * barcode to the camera; the reagent screen once its notices are read.
     */
    public static ReagentActivity reagent(ActivityController<TestHomeActivity> home, String barcode) throws Exception {
        home.get().findViewById(R.id.fragment_two).findViewById(R.id.start_test_button).performClick();
        AppDriver.idle(100);
        Intent[] next = {AppDriver.nextStarted()};
        home.pause().stop();
        boolean known = ReagentActivity.class.getName().equals(next[0].getComponent().getClassName());
        if (!known) {
            assertEquals(CaptureActivity.class.getName(), next[0].getComponent().getClassName());
            CaptureActivity capture = (CaptureActivity) AppDriver.follow(next[0]);
            Camera camera = Camera.open();
            capture.onPreviewFrame(frame(barcode, BarcodeFormat.EAN_13, camera), camera);
            assertTrue("paper known", AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 20000));
        }
        ReagentActivity reagent = (ReagentActivity) AppDriver.follow(next[0]);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.text(reagent.findViewById(R.id.textCode)).contains(barcode), 20000));
        DialogLhMustRead mustRead = (DialogLhMustRead) AppDriver.dialog();
        for (int page = 0; page < 3; page++) mustRead.findViewById(R.id.textNext).performClick();
        if (!known) { // the tests missed so far (none once today's test is in)
            assertTrue(AppDriver.dialog() instanceof VelnodorConfirmDialog);
            AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        }
        return reagent;
    }

    /** Starts on the reagent screen (an LH strip: the LH kind is chosen) and follows to the screen the app opens next. */
    public static Activity start(ReagentActivity reagent) throws Exception {
        reagent.findViewById(R.id.button_start).performClick();
        AppDriver.dialog().findViewById(R.id.button_ok).performClick();
        Intent next = AppDriver.nextStarted();
        for (Intent again; (again = AppDriver.nextStarted()) != null; ) next = again; // the screen is asked for twice: the last one stays
        return AppDriver.follow(next);
    }

    /** The next screen the app asks for, while the box answers and the phone's clock goes on. */
    public static Intent next(long ms) {
        Intent[] next = new Intent[1];
        assertTrue("next screen", BoxDriver.until(() -> (next[0] = AppDriver.nextStarted()) != null, ms));
        return next[0];
    }

    /** The backend's account of a test token (the user's last one when null): data.status, testResult. */
    public static JSONObject testToken(String token) {
        return JSON.parseObject(answer(done -> HttpClient4Server.getTestStatus(BaseApplication.getHeader(), token, done)));
    }

    /** The body of an HttpClient4Server call's answer ("{}" when it failed). */
    public static String answer(Consumer<Callback.CommonCallback<String>> call) {
        AtomicReference<String> answer = new AtomicReference<>();
        call.accept(new Callback.CommonCallback<String>() {
            public void onSuccess(String result) {
                answer.set(result);
            }

            public void onError(Throwable ex, boolean isOnCallback) {
                answer.set("{}");
            }

            public void onCancelled(Callback.CancelledException cex) {
            }

            public void onFinished() {
            }
        });
        assertTrue(AppDriver.waitUntil(() -> answer.get() != null, 20000));
        return answer.get();
    }

    /** A frame of the camera's preview (luminance first, as NV21), landscape as the camera gives it, with the code at its middle
     *  as a person holding the phone upright sees it, or with none when the code is null. */
    public static byte[] frame(String code, BarcodeFormat format, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 0xFF);
        BitMatrix bars = code == null ? new BitMatrix(1) : new MultiFormatWriter().encode(code, format, height / 3, height / 3);
        int left = (height - bars.getWidth()) / 2, top = (width - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) data[(height - 1 - left - x) * width + top + y] = 0; // the upright picture turned back a quarter
            }
        }
        return data;
    }
}
