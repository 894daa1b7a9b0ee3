/*
 * Gets a device code, either scanned by camera or typed by hand, and returns it to the caller as
 * the deviceCode extra. onCreate places a scan-kit RemoteView in the rim frame with a bounding box
 * sized from the screen metrics. Its callback finishes the screen with the first non-empty scan
 * value. Without camera permission, a dialog leads to a permission request, and a retry button
 * stays visible until access is granted. Typing at least 8 characters reveals an OK label that
 * returns the trimmed text instead. Each lifecycle method is forwarded to the RemoteView.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selledor.service.utils.LogUtil;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.util.ToolUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DeviceScanActivity extends BaseActivity {
    private static final String TAG = "DefinedActivity";
    /**
     * Extra key under which both the scan path and the manual path put the code.
     */
    public static final String SCAN_RESULT = "deviceCode";
    private Button btnPermission;
    private TextView textOk;
    private EditText textDevice;

    private RemoteView remoteView;

    int mScreenWidth;
    int mScreenHeight;
    private FrameLayout frameLayout;

    // Set the size of the scan box
    final int SCAN_FRAME_SIZE = 240;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.device_scan_title));
        titleFragment.hideBackground();

        frameLayout = findViewById(R.id.rim);
        btnPermission = findViewById(R.id.btnPermission);
        textDevice = (EditText) findViewById(R.id.editTextDevice);
        textOk = (TextView) findViewById(R.id.textOk);

        textDevice = (EditText) findViewById(R.id.editTextDevice);
        textOk = (TextView) findViewById(R.id.textOk);
        btnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPermission(false);
            }
        });


        float mScreenDensity = getResources().getDisplayMetrics().density;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Box side in pixels is 240 dp times density; for example, 240 × 3.0 gives 720 px.
        int scanFrameSize = (int) (SCAN_FRAME_SIZE * mScreenDensity);
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        Rect rect = new Rect();
        // The box is centred horizontally: on a 1080 px wide screen with a 720 px box, left is 540
        // − 360 = 180 and right is 900. Top is a fixed 100 dp, while bottom sits half the box
        // below screen centre, so the box height depends on the screen height.
        rect.left = mScreenWidth/2 - scanFrameSize/2;
        rect.right = mScreenWidth/2 + scanFrameSize/2;
        rect.top = (int) (100 * mScreenDensity);
        rect.bottom = mScreenHeight/2 + scanFrameSize/2;

        // Initialize RemoteView instance and set call back method
        remoteView = new RemoteView.Builder().setContext(this).setContinuouslyScan(true).setBoundingBox(rect).setFormat(8191).build();
        //load customized view to activity
        remoteView.onCreate(savedInstanceState);
        // The scanner view fills the rim frame, after its onCreate has run with the saved state.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(remoteView, params);
        // Only the first scan entry is used, and only when its original value is non-empty. The
        // code is delivered under RESULT_CANCELED, the same result code back4Btn uses, so the
        // result code does not distinguish a scan from manual entry.
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    Intent intent = new Intent();
                    intent.putExtra(SCAN_RESULT, result[0].getOriginalValue());
                    setResult(RESULT_CANCELED, intent);
                    DeviceScanActivity.this.finish();
                }
            }
        });
        // Checked once at creation. A missing permission opens a warning dialog whose OK button
        // requests it; otherwise the retry button is hidden.
        RxPermissions rxPermissions = new RxPermissions(DeviceScanActivity.this);
        if(!rxPermissions.isGranted(Manifest.permission.CAMERA)) {
            ToolUtil.buildPermissionAlertDialog(this, getString(R.string.dialog_title_warning),
                    "扫描分析仪识别码需要照相机权限，请允许系统授权", getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cameraPermission(true);
                }
            }).show();
        } else {
            btnPermission.setVisibility(View.GONE);
        }

        textOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back4Btn();
            }
        });

        Intent it = getIntent();
        boolean scanType = it.getBooleanExtra("scanType", false);

        textDevice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK appears only once the raw text has 8 or more characters, so 7 keeps it
                // hidden; back4Btn trims the text only afterwards.
                if (null != s && s.toString().length() >= 8) {
                    textOk.setVisibility(View.VISIBLE);
                } else {
                    textOk.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the trimmed typed code under the same extra key as a scan, logs it and closes the
     * screen.
     */
    private void back4Btn() {
        String result = textDevice.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra(SCAN_RESULT, result);
        setResult(RESULT_CANCELED, intent);
        LogUtil.i("CAPTUREACTIVITY", "手动输入设备号：" + result);
        finish();
    }

    /**
     * Requests camera access. Only a grant hides the retry button; a denial or an error leaves it
     * visible for another attempt.
     */
    public void cameraPermission(boolean clickBtn) {
        RxPermissions rxPermissions = new RxPermissions(DeviceScanActivity.this);
        rxPermissions.request(Manifest.permission.CAMERA).safeSubscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean response) {
                if (response) {
                    btnPermission.setVisibility(View.GONE);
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
     * Each lifecycle call is forwarded to the RemoteView, so the scanner view follows the
     * activity's state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();



    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        remoteView.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }
}
