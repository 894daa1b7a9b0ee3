/*
 * Runs a portrait camera preview that hands frames one at a time to a zxing reader and, on the
 * first decoded code, asks the server for the paper's parameters. onCreate reads the extras, sets
 * the reader's formats and asks for camera permission. startCamera opens the camera only once both
 * a surface and the permission exist, whichever of surfaceCreated, onResume or the permission
 * answer comes last. A missed decode, or a rejected or failed server answer, arms another frame;
 * an accepted answer ends the activity in onReagent.
 */
package com.google.zxing.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.ReagentActivity;
import com.velnodor.suregna.handler.ApiRestCallBack;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the reagent strip's barcode with the camera and asks the server for the paper's
 * parameters. With isGoNext the scan continues to ReagentActivity; otherwise it returns
 * RESULT_SCAN (0xA1) with "qr_scan_result" and "reagentResponse".
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final int RESULT_SCAN = 0xA1;
    private static final int REQUEST_CAMERA = 1;

    /**
     * Non-null only while the camera is open; startCamera skips when it is set and stopCamera
     * clears it, so both may be called repeatedly.
     */
    private Camera camera;
    /**
     * Set between surfaceCreated and surfaceDestroyed; startCamera needs it to attach the preview.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * One reader serves all frames: its hints are set once in onCreate, decodeWithState reuses
     * them, and it is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Taken from the testingParam extra. Its test type's English name is sent with the barcode and
     * keys the stored response, so scanning depends on this extra.
     */
    private TestingParamVo testingParamVo;
    /**
     * Comes from the isGoNext extra and is false when absent; a subclass may override isGoNext
     * instead.
     */
    private boolean goNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reagent_capture);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent("扫描试纸条码");
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        findViewById(R.id.morebutton).setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            testingParamVo = (TestingParamVo) extras.getSerializable("testingParam");
            goNext = extras.getBoolean("isGoNext", false);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only these five formats are tried, and TRY_HARDER spends more time per frame in favour
        // of accuracy.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceView.getHolder().addCallback(this);
        // Without the permission, startCamera returns early; once granted,
        // onRequestPermissionsResult starts the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    protected boolean isGoNext() {
        return goNext;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled here. An empty result array, as when the request is
        // cancelled, or a denial shows a toast and leaves the preview off.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == REQUEST_CAMERA) {
            showToast("扫描试纸条码需要照相机权限");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        stopCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps; onResume reopens it if the surface
        // still exists.
        stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    private void startCamera() {
        if (camera != null || surfaceHolder == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            // This turns only the on-screen preview; the bytes given to onPreviewFrame keep the
            // sensor's landscape layout, which decode undoes.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Arms a single frame; every later frame must be requested again through
            // scanNextFrame.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            // Any failure while opening or setting up releases what was opened, leaving camera
            // null so a later call can retry.
            e.printStackTrace();
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void scanNextFrame() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        // A miss arms the next frame; a hit leaves scanning paused until the server's answer
        // decides.
        if (text == null) {
            scanNextFrame();
        } else {
            requestPaperParam(text);
        }
    }

    /**
     * The preview is turned 90° for portrait, so the frame is decoded turned back first, then as
     * it comes. Returns null when no code is found.
     */
    String decode(byte[] data, int width, int height) {
        // Only the first width*height bytes are rotated, which is the luminance plane and the only
        // part PlanarYUVLuminanceSource reads.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source pixel (x, y) lands at row x, column height-1-y of a height-wide image,
                // which is a quarter turn clockwise. With width 4 and height 2, pixel (0, 0) goes
                // to index 0*2+2-1-0 = 1, and pixel (3, 1) goes to index 3*2+2-1-1 = 6.
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        Result result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        if (result == null) {
            result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        }
        return result == null ? null : result.getText();
    }

    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs after every attempt, whether it succeeds or not, so state from one decode does
            // not carry into the next.
            reader.reset();
        }
    }

    private void requestPaperParam(String barcode) {
        // Without a device from the server, the request falls back to the unknown connection type
        // and sub-type 1.
        int deviceConnType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
        int deviceSubConnType = 1;
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer != null) {
            deviceConnType = deviceFromServer.getDeviceConnType();
            deviceSubConnType = deviceFromServer.getDeviceSubConnType();
        }
        PaperParamCallback callback = new PaperParamCallback(barcode);
        callback.setExceptionListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                scanNextFrame();
            }
        });
        new ApiRest(getApplicationContext()).getPaperParam(deviceConnType, barcode,
                testingParamVo.getTestType().getTestTypeEnName(), deviceSubConnType, callback);
    }

    private void onReagent(String barcode, ReagentResponse reagentResponse) {
        BaseApplication.setReagentResponse(reagentResponse, testingParamVo.getTestType().getTestTypeEnName());
        // Reuses the incoming extras, so testingParam and any other extras travel on together with
        // the barcode and the response.
        Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        bundle.putString("qr_scan_result", barcode);
        bundle.putSerializable("reagentResponse", reagentResponse);
        if (isGoNext()) {
            gotoNextActivity(getClass().getName(), ReagentActivity.class.getName(), bundle);
        } else {
            setResult(RESULT_SCAN, new Intent().putExtras(bundle));
        }
        finish();
    }

    private class PaperParamCallback extends ApiRestCallBack<ReagentResponse> {
        private final String barcode;

        PaperParamCallback(String barcode) {
            super(CaptureActivity.this);
            this.barcode = barcode;
        }

        @Override
        public void onSucceed(BaseResBean<ReagentResponse> baseResBean) {
            ReagentResponse reagentResponse = baseResBean.getResultObj();
            // Only a body code of 200 counts, so the HTTP exchange can succeed while the paper
            // lookup is still refused.
            if (reagentResponse != null && reagentResponse.getCode() == 200) {
                onReagent(barcode, reagentResponse);
            } else {
                // Shows the server's message when present, otherwise the generic server_failure
                // string, and then arms the next frame.
                String msg = reagentResponse == null || reagentResponse.getMessage() == null
                        ? getString(R.string.server_failure) : reagentResponse.getMessage();
                showToast(msg);
                scanNextFrame();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            super.onFailure(baseResBean);
            scanNextFrame();
        }
    }
}
