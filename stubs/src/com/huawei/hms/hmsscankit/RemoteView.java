// Stand-in for the Huawei HMS Scan Kit's scan view: it opens the back camera (android.hardware.Camera) when
// started or resumed and releases it when paused or stopped; it decodes the part of each preview frame inside the
// bounding box with zxing and posts the codes found to the callback on the main thread. It scans continuously,
// reads every format zxing knows and shows no preview.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsScan;

/** The scanner's view; the bounding box is in screen pixels. */
public class RemoteView extends FrameLayout {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Rect boundingBox;
    private OnResultCallback mCallback;
    private Camera camera;

    private RemoteView(Context context, Rect boundingBox) {
        super(context);
        this.boundingBox = boundingBox;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        open();
    }

    public void onResume() {
        open();
    }

    public void onPause() {
        release();
    }

    public void onStop() {
        release();
    }

    public void onDestroy() {
    }

    private void open() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return; // no camera, or no permission to use it
        }
        if (camera != null) {
            camera.setPreviewCallback(this::decode);
            camera.startPreview();
        }
    }

    private void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Turns the landscape frame upright, as the portrait screen shows it, and reads the box's part of it. */
    private void decode(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.height, h = size.width;
        byte[] upright = new byte[w * h];
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < h; x++) {
                upright[x * w + w - 1 - y] = data[y * h + x];
            }
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        Rect crop = boundingBox == null ? new Rect(0, 0, w, h) : new Rect(boundingBox.left * w / screen.widthPixels,
                boundingBox.top * h / screen.heightPixels, boundingBox.right * w / screen.widthPixels, boundingBox.bottom * h / screen.heightPixels);
        if (!crop.intersect(0, 0, w, h)) {
            return;
        }
        Result[] codes;
        try {
            codes = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(upright, w, h, crop.left, crop.top, crop.width(), crop.height(), false))));
        } catch (NotFoundException e) {
            return; // no code in this frame: wait for the next
        }
        HmsScan[] result = new HmsScan[codes.length];
        for (int i = 0; i < codes.length; i++) {
            result[i] = new HmsScan(codes[i].getText());
        }
        main.post(() -> {
            if (mCallback != null) {
                mCallback.onResult(result);
            }
        });
    }

    public static class Builder {
        private Activity mContext;
        private Rect mBoundingBox;

        public Builder setContext(Activity context) {
            mContext = context;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            return this;
        }

        public Builder setBoundingBox(Rect rect) {
            mBoundingBox = rect;
            return this;
        }

        public Builder setFormat(int format, int... formats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(mContext, mBoundingBox);
        }
    }
}
