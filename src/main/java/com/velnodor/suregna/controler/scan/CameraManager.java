/*
 * Opens the camera with Camera.open() once, then picks the supported preview size nearest the
 * screen and stores that size for callers. The screen is measured with its long side as width.
 * openDriver must run first: until it does, getCamera and getCameraResolution both return null.
 */
package com.velnodor.suregna.controler.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera and picks the preview size closest to the screen (in the camera's
 * landscape orientation).
 */
public class CameraManager {

    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * A RuntimeException from Camera.open and a null camera both surface as IOException. A second
     * call returns at once and keeps the earlier camera and size.
     */
    public void openDriver() throws IOException {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        if (camera == null) {
            throw new IOException("no camera");
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Long and short sides are taken apart from each other, so the score is the same whether
        // the phone is held in portrait or landscape.
        int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            long bestDiff = Long.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Score is the summed distance of the two sides. For a 1080x1920 screen, 1920x1080
                // scores 0 and 1280x720 scores 640+360=1000. The strict < below keeps the first of
                // equal scores.
                long diff = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            cameraResolution = new Point(best.width, best.height);
        } else {
            // With no current or supported size, the camera's parameters are left alone and the
            // screen size is reported instead.
            cameraResolution = new Point(screenLong, screenShort);
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }
}
