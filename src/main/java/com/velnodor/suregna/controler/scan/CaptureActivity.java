/*
 * Reads an eight-character device code from the camera with ZBar, or lets the user type one, and
 * hands it back to the caller or checks it with the server. Setup runs once the camera permission
 * is granted: addEvents wires the restart button, and initViews opens the camera and attaches
 * previewCb and autoFocusCB. Each preview frame is cropped to the on-screen scan box and scanned.
 * If nothing is found, the frame is contrast-stretched and scanned again. A hit either finishes
 * the activity with the code as a result extra, or, when fromVip is set, starts a server check
 * gated by isNotGetting. The camera must be released through releaseCamera before finishing;
 * onPause releases it and onResume opens it again.
 */
package com.velnodor.suregna.controler.scan;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.SuregnaShopActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.activity.VipActiveActivity;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.ToolUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.xutils.common.Callback;

public class CaptureActivity extends BaseActivity {
    private static final String TAG = "CaptureActivity";
    private FrameLayout scanPreview;
    private TextView scanResult;
    private Button scanRestart;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;
    private ImageView scanLine;
    private Button btnPermission;
    private EditText textDevice;
    private TextView textOk;

    /**
     * Scan box in camera-frame pixels; initCrop rebuilds it on every frame, and it stays null
     * until the first frame arrives.
     */
    private Rect mCropRect = null;

    private CameraManager mCameraManager;
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Set true only by the non-VIP read path; the restart button does nothing while it is false.
     */
    private boolean barcodeScanned = false;
    /**
     * Read by doAutoFocus, so clearing it stops the focus loop from asking the camera for another
     * focus.
     */
    private boolean previewing = true;
    /**
     * Created in initViews; releaseCamera touches it only when mCamera is non-null, which means
     * initViews has already run.
     */
    private Handler autoFocusHandler;
    private ImageScanner mImageScanner = null;
    //是否是买VIP  true 是   ,false 否
    private boolean fromVip = false;
    /**
     * Together with autoFocusCB this forms a loop: each finished focus posts this runnable 1000 ms
     * later, and it focuses again only while previewing is true.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_capture);
        //保持竖向，防止横向屏幕
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        findViewById();

        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.device_scan_title));
        titleFragment.hideBackground();
        //初始化
        RxPermissions rxPermissions = new RxPermissions(CaptureActivity.this);
        // Without the permission the camera is not opened; the dialog's OK button requests it, and
        // setup runs only after the grant.
        boolean granted = rxPermissions.isGranted(Manifest.permission.CAMERA);
        if (!granted) {
            ToolUtil.buildPermissionAlertDialog(CaptureActivity.this, getString(R.string.dialog_title_warning), "扫描分析仪识别码需要照相机权限，请允许系统授权", getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cameraPermission(true);

                }
            }).show();

        } else {
            btnPermission.setVisibility(View.GONE);
            addEvents();
            initViews();
        }

    }

    /**
     * Requests the camera permission and runs the same setup as the granted path in onCreate when
     * the answer is true. On denial the permission button stays visible, so the user can tap it to
     * ask again.
     */
    public void cameraPermission(final boolean isSetting) {
        RxPermissions rxPermissions = new RxPermissions(CaptureActivity.this);
        rxPermissions.request(Manifest.permission.CAMERA).safeSubscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean granted) {
                if (granted) {
                    btnPermission.setVisibility(View.GONE);
                    addEvents();
                    initViews();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Binds the views and reads the scanType and fromVip extras, both defaulting to false.
     */
    private void findViewById() {
        scanPreview = (FrameLayout) findViewById(R.id.capture_preview);
        scanResult = (TextView) findViewById(R.id.capture_scan_result);
        scanRestart = (Button) findViewById(R.id.capture_restart_scan);
        scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
        scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        TextView tt = (TextView) findViewById(R.id.textView2);
        textDevice = (EditText) findViewById(R.id.editTextDevice);
        textOk = (TextView) findViewById(R.id.textOk);
        btnPermission = (Button) findViewById(R.id.btnPermission);
        textOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back4Btn();
            }
        });
        btnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPermission(false);
            }
        });
        TextView textBuy = (TextView) findViewById(R.id.textView_buy);
        Intent intent = getIntent();
        // A true scanType switches to the alternate hint text, shows the device image and turns
        // textBuy into an underlined link to the shop.
        boolean type = intent.getBooleanExtra("scanType", false);
        fromVip = intent.getBooleanExtra("fromVip", false);

        // Manual entry is hidden in VIP mode, so that mode takes its code from the camera only.
        if (fromVip) {
                textDevice.setVisibility(View.GONE);
        }

        textDevice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The OK link shows only for eight or more characters: "1234567" hides it and
                // "12345678" shows it. Longer text is allowed here, while a scan must be exactly
                // eight.
                if (s != null && s.toString().length() >= 8) {
                    textOk.setVisibility(View.VISIBLE);
                } else {
                    textOk.setVisibility(View.GONE);
                }
            }
        });

        if (type) {
            tt.setText(R.string.device_scan_text_1);
            findViewById(R.id.imageDevice).setVisibility(View.VISIBLE);
            textBuy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoShop();
                }
            });
        }
    }

    /**
     * Returns the trimmed typed code in the deviceCode extra under RESULT_CANCELED, the same
     * result code the scan path uses, so the caller reads the extra rather than the code. The
     * camera is released before finish.
     */
    private void back4Btn() {
        String deviceCode = textDevice.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("deviceCode", deviceCode);
        setResult(RESULT_CANCELED, intent);
        LogUtil.i("CAPTUREACTIVITY", "手动输入设备号：" + deviceCode);
        releaseCamera();
        finish();



    }

    private void gotoShop() {
        Intent intentNext = new Intent();
        intentNext.setClass(CaptureActivity.this, SuregnaShopActivity.class);
        // The value 96 is passed to the shop screen unchanged.
        intentNext.putExtra("request_type", 96);
        startActivity(intentNext);
    }

    /**
     * Re-arms scanning after a non-VIP read. The callback is set before startPreview so the first
     * new frame is scanned, and previewing is set before autoFocus so doAutoFocus keeps the loop
     * going.
     */
    private void addEvents() {
        scanRestart.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeScanned) {
                    barcodeScanned = false;
                    scanResult.setText("Scanning...");
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        });
    }

    private void initViews() {
        // Density 3 on both axes makes ZBar scan every third pixel row and column. Config target 0
        // applies the setting to all symbol types.
        mImageScanner = new ImageScanner();
        mImageScanner.setConfig(0, Config.X_DENSITY, 3);
        mImageScanner.setConfig(0, Config.Y_DENSITY, 3);

        autoFocusHandler = new Handler();
        mCameraManager = new CameraManager(this);
        // A failure to open is only logged; a null camera returns early with mCamera still null,
        // so onResume tries initViews again.
        try {
            mCameraManager.openDriver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCamera = mCameraManager.getCamera();
        if (mCamera == null) {
            return;
        }
        previewing = true;
        Camera.Parameters parameters = mCamera.getParameters();



        mCamera.setParameters(parameters);
        Log.i("abc", Integer.valueOf(mCamera.getParameters().getExposureCompensation()).toString());

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        scanPreview.addView(mPreview);

        // The scan line slides from the top of its parent to 85% of the parent's height over 3000
        // ms, then reverses, repeating without end (-1).
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.85f);
        animation.setDuration(3000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        scanLine.startAnimation(animation);
    }

    /**
     * Releasing the camera here leaves mCamera null, which makes onResume rebuild the camera and
     * preview.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
        if (mPreview != null) {
            scanPreview.removeView(mPreview);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null mCameraManager means initViews ran before, so the permission was granted;
        // before that, resuming opens nothing.
        if (mCamera == null && mCameraManager != null) {
            initViews();
        }
    }

    /**
     * Lets only one server check run while frames keep arriving. It is cleared before each request
     * and set true again on every refusal or failure path, so a later frame can retry.
     */
    private boolean isNotGetting = true;

    /**
     * Runs for each preview frame. ZBar reads the first width×height bytes as 8-bit gray ("Y800"),
     * which is the luminance plane at the start of the preview buffer.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();

            System.currentTimeMillis();
            // Recomputed per frame, so the crop follows the current layout of the scan box.
            initCrop();

            String resultStr = null;
            Image barcodeTemp = new Image(size.width, size.height, "Y800");

            barcodeTemp.setData(data);

            barcodeTemp.setCrop(mCropRect.left, mCropRect.top,
                    mCropRect.width(), mCropRect.height());

            // scanImage returns the number of symbols found. When there are several, the loop
            // keeps the data of the last one.
            int result = mImageScanner.scanImage(barcodeTemp);
            if (0 != result) {
                initCropTemp();
                SymbolSet syms = mImageScanner.getResults();
                for (Symbol sym : syms) {
                    resultStr = sym.getData();
                }
            } else {
                // Second attempt: processData rewrites the frame bytes in place with stretched
                // contrast, and the same crop is scanned again.
                byte[] barData = processData(data, size, mCropRect);

                // 的到了 分割后的图片
                barcodeTemp.setData(barData);
                barcodeTemp.setCrop(mCropRect.left, mCropRect.top,
                        mCropRect.width(), mCropRect.height());
                int result1 = mImageScanner.scanImage(barcodeTemp);
                if (0 != result1) {
                    initCropTemp();
                    SymbolSet syms = mImageScanner.getResults();
                    for (Symbol sym : syms) {
                        resultStr = sym.getData();
                    }
                }
            }

            // Only results of exactly eight characters count; anything else is ignored and the
            // next frame is tried.
            if (!TextUtils.isEmpty(resultStr) && resultStr.length() == 8) {
                if (fromVip) {
                    // In VIP mode the preview keeps running during the request, and this flag
                    // stops duplicate requests.
                    if (isNotGetting) {
                        isNotGetting = false;
                        deviceVerifyByHttp(resultStr);
                    }

                } else {
                    // previewing is cleared first so a pending doAutoFocus does not call autoFocus
                    // on the stopped preview.
                    previewing = false;
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    barcodeScanned = true;

                    if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
                        Properties properties = new Properties();
                        properties.setProperty(BaseApplication.getUserInfo().getUserUuid(), resultStr);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("deviceCode", resultStr);
                    setResult(RESULT_CANCELED, intent);
                    releaseCamera();
                    finish();
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // The next focus is scheduled whether or not this one succeeded.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Repeat calls do nothing because of the null check, so the several finish paths and onPause
     * can all call it. The preview callback is detached before release so no frame reaches a
     * released camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            autoFocusHandler.removeCallbacks(doAutoFocus);
            mPreview.abc();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;

        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the release after it also runs, and the later onPause call
        // finds mCamera null.
        super.onBackPressed();
        releaseCamera();
    }


    /**
     * Decides whether a verified device may be used. A null device or missing user returns false
     * and reopens the gate at once. Use status 4, 410 or 420 shows a dialog and reopens the gate
     * only when OK is tapped. An available device with connection type 20, or type 30 with sub
     * type 0, also needs remaining test days. Everything else passes.
     */
    private boolean isDeviceUseful(DeviceFromServer Device) {
        if (Device == null) {
            isNotGetting = true;
            return false;
        }
        int deviceConnType = Device.getDeviceConnType();
        int deviceSubConnType = Device.getDeviceSubConnType();

        UserInfo userInfo = BaseApplication.getUserInfo();
        if (userInfo == null) {
            isNotGetting = true;
            return false;
        }


        //不可用用户
        if (Device.getUseStatus() == 4 || Device.getUseStatus() == 410 || Device.getUseStatus() == 420) {
            String notCanUse = String.format(getResources().getString(R.string.test_home_tip_can_not_use), Device.getDeviceNo());

            ToolUtil.buildAlertDialog(CaptureActivity.this, getString(R.string.dialog_title_hint),
                    notCanUse, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isNotGetting = true;
                        }
                    }).show();
            return false;
        }

        //二手用户
        if (Device.isAvailable() &&
                ((deviceConnType == 30 && deviceSubConnType == 0)
                        || deviceConnType == 20)) {

            // Remaining days = max − used; for example 30 − 30 = 0 refuses, and 30 − 29 = 1
            // passes.
            if (userInfo.getTestMaxDay() - userInfo.getTestUsedDay() <= 0) {
                ToolUtil.buildAlertDialog(CaptureActivity.this, getString(R.string.dialog_title_hint),
                        "分析仪版本较低，仅支持原激活账号使用，其他账号无法测试", getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isNotGetting = true;
                            }
                        }).show();
                return false;
            } else {

                return true;
            }
        }
        return true;
    }

    private void deviceVerifyByHttp(final String deviceSN) {
        // The request headers carry the token from BaseApplication.getUser_2() and the scanned
        // serial.
        Map<String, String> map = PhoneUtils.getHeader(getApplicationContext(), null, BaseApplication.getUser_2().getToken(), deviceSN);
        LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus ： " + deviceSN);
        HttpClient4Server.getDeviceStatus(map, deviceSN, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus success： " + result);
                final DeviceFromServer deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);
                // On refusal the flag is reset once the dialog is answered, or at once when no
                // dialog is shown, so a later frame can try again.
                if(!isDeviceUseful(deviceFromServer)) {
                    return;
                }
                if (deviceFromServer != null) {
                    int type = deviceFromServer.getDeviceConnType();

                    // Only connection types 30, 20 and 40 are stored; any other type shows a
                    // failure toast and reopens the gate.
                    if (type == 30 || type == 20 || type == 40) {
                        DeviceRecordManager.setDeviceFromServer(getApplicationContext(), deviceFromServer);
                        // The device is stored in DeviceRecordManager first, then its number and
                        // types are saved to the user record.
                        saveDevice(type, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());

                        //不可用用户
                        if (deviceFromServer.getUseStatus() == 4 || deviceFromServer.getUseStatus() == 410 || deviceFromServer.getUseStatus() == 420) {
                            Toast.makeText(CaptureActivity.this, R.string.device_server_norfind, Toast.LENGTH_LONG).show();
                        } else if (deviceFromServer.isSecondHand() || deviceFromServer.isAvailable()) {

                        } else {
                            gotoNextActivity(CaptureActivity.class.getName(), VipActiveActivity.class.getName());
                        }

                        releaseCamera();
                        finish();
                    } else {
                        Toast.makeText(CaptureActivity.this, R.string.server_failure, Toast.LENGTH_LONG).show();
                        isNotGetting = true;
                    }

                } else {
                    Toast.makeText(CaptureActivity.this, R.string.server_failure, Toast.LENGTH_LONG).show();
                    isNotGetting = true;
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus onError： " + ex.getMessage());
                // A network or parse error shows a toast and reopens the gate, so the next
                // eight-character frame sends another request.
                Toast.makeText(CaptureActivity.this, R.string.server_failure, Toast.LENGTH_LONG).show();

                isNotGetting = true;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Always saves the device number as the last one. It updates the connection type and sub type
     * only when a stored UserInfo exists.
     */
    private void saveDevice(final int type, String code, int subType) {// 保存操作
        DeviceRecordManager.setLastDeviceNo(CaptureActivity.this, code);
        UserInfoService userInfoService = new UserInfoService(getApplicationContext());
        UserInfo userInfo = userInfoService.queryUserInfo();
        if (userInfo != null) {
            userInfo.setDeviceConnType(type);
            userInfo.setDeviceSubConnType(subType);
            userInfoService.modifyUserInfo(userInfo);
        }
    }

    private void initCrop() {
        // The camera resolution's y is used as the frame width and x as the height, matching a
        // landscape resolution against the portrait screen.
        int camImgWidth = mCameraManager.getCameraResolution().y;
        int camImgHight = mCameraManager.getCameraResolution().x;

        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];// 扫码框离左边的距离
        // Window coordinates include the status bar, so its height is subtracted to measure from
        // below it.
        int cropTop = location[1] - getStatusBarHeight();// 扫码框离顶部的距离

        int cropWidth = scanCropView.getWidth();// 扫码框的宽度
        int cropHeight = scanCropView.getHeight();// 扫码框的高度

        /**获取布局容器的宽高*/
        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        // Scales view pixels to camera pixels with truncating integer division. Example: container
        // 720×1280, camera resolution (1920,1080), box at 100,200 sized 500×500 gives the Rect
        // (150,300,900,1050). A container that is not laid out (width 0) would throw
        // ArithmeticException.
        int x = cropLeft * camImgWidth / containerWidth;
        int y = cropTop * camImgHight / containerHeight;

        int width = cropWidth * camImgWidth / containerWidth;
        int height = cropHeight * camImgHight / containerHeight;

        mCropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * The same scan box as initCrop, but in unscaled view pixels.
     */
    private Rect initCropTemp() {
        /**获取选择框的宽高*/
        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];// 扫码框离左边的距离
        int cropTop = location[1] - getStatusBarHeight();// 扫码框离顶部的距离

        int cropWidth = scanCropView.getWidth();// 扫码框的宽度
        int cropHeight = scanCropView.getHeight();// 扫码框的高度

        return new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop
                + cropHeight);
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        try {
            // Reads the resource id of status_bar_height from the platform's internal dimen class
            // by reflection, then resolves it to pixels. Any failure returns 0, and the crop is
            // then left unshifted.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * 处理要识别的位图
     */
    private byte[] processData(byte[] data, Camera.Size size, Rect rect) {
        // Stretches the frame's contrast using a 16-bin gray histogram of the crop area. The lower
        // bound is the start of the first non-empty bin. The upper bound is the start of the bin
        // before the fullest bin, or of the fullest bin itself when its index is 0 or 1. On a tie
        // the first fullest bin wins.
        int imageWidth = size.width;
        int imageHeight = size.height;

        int rectLeft = rect.left;
        int rectTop = rect.top;
        int rectWidth = rect.width();
        int rectHeight = rect.height();

        /**
         * 统计灰度值信息
         *
         * 该变量第1行保存阈值。即各个灰度值的划分点。
         * 具体地说，第一列，表示0到16之间的灰度值；第二列，表示16到32之间的灰度值； 依次类推，第十六列，表示240到256之间的灰度值
         * 第2行存放每组灰度值在原图中的数量。 第1行各阈值间隔16
         *
         */
        int gray[][] = new int[2][16];

        // 初始化变量
        for (int k = 0; k < gray[0].length; k++) {
            gray[0][k] = 16 * k;
            gray[1][k] = 0;
        }

        // 统计灰度值
        for (int j = rectTop; j < rectTop + rectHeight; j++) {
            for (int i = rectLeft; i < rectLeft + rectWidth; i++) {

                // Row-major index into the luminance plane; masking with 0xFF turns the signed
                // byte into 0..255, so the bin index gray/16 stays within 0..15.
                int a = j * imageWidth + i;
                int grayValue = data[a] & 0xFF;

                gray[1][grayValue / 16]++;
            }
        }

        // 统计最多数量的灰度值
        int value = 0;
        int index = 0;
        for (int p = 0; p < gray[0].length; p++) {
            int temp = gray[1][p];
            if (temp > value) {
                value = temp;
                index = p;
            }
        }

        // 统计有像素值那一列
        int none = 0;
        for (int p = 0; p < gray[0].length; p++) {
            if (gray[1][p] > 0) {
                none = p;
                break;
            }
        }

        // 得到的下界  得到像素点超过有像素值作为下界
        int downhalf = gray[0][none];

        int uphalf = 0;
        if (index > 1) {
            uphalf = gray[0][index - 1];
        } else {
            uphalf = gray[0][index];
        }

        Log.i("lower", Integer.valueOf(downhalf).toString());
        Log.i("upper", Integer.valueOf(uphalf).toString());

        // The remap covers the whole frame, not just the crop, and writes into the caller's array.
        int imageTotal = imageWidth * imageHeight;

        // 不在于[lowerInflection,upperInflection]区间的值转化
        for (int k = 0; k < imageTotal; k++) {
            int I = data[k] & 0xFF;
            // Example: lower 32 and upper 128 map a pixel of 80 to 48·255/96 + 0.5 = 128. When
            // upper ≤ lower the middle branch is never reached, so no division by zero occurs and
            // the frame becomes pure black and white.
            if (I <= downhalf) {
                data[k] = (byte) 0X00;
            } else if (I >= uphalf) {
                data[k] = (byte) 0XFF;
            } else {
                data[k] = (byte) ((I - downhalf) * 255.0d / (uphalf - downhalf) + 0.5d);
            }
        }

        return data;
    }
}
