/*
 * Surface view that shows a camera opened elsewhere on its own surface. On each surface change it
 * restarts the preview turned 90 degrees, installs the frame callback and starts one autofocus
 * cycle. The camera is never released here: abc stops the preview and unhooks the surface
 * callbacks, and it must run before the owner releases the camera.
 */
package com.velnodor.suregna.controler.scan;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview in portrait and feeds its frames and focus results to the callbacks.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCb;
        // Registering itself lets the surface lifecycle drive the preview; without this,
        // surfaceCreated and surfaceChanged would never be called.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped before the orientation and display are changed, and then
            // started again with the frame callback in place.
            camera.stopPreview();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Focus runs once per surface change. Any later focusing can only come from what the
            // callback does.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Stops the preview and detaches from the surface, before the camera is released.
     */
    public void abc() {
        getHolder().removeCallback(this);
        camera.stopPreview();
    }
}
