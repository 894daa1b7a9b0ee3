/*
 * Collects shared preference keys, default values, fixed media URLs and a limit on test duration,
 * plus a probe that reports whether the camera can be opened.
 */
package com.velnodor.suregna.util;

import android.hardware.Camera;

public class CommonUtil {
    public static boolean UPLOAD_CLOSE_DEVICE = false;

    public static final String APP_SHARED_PREFERENCES = "APP_INFO";

    public static final String APP_SHARED_PREFERENCES_SYNC = "isSyncSuccess";

    public static final String APP_NAME = "eupregnant";

    public static final String DEFAULT_DEVICE_PIN = "1234";

    public static final String SERVICE_COUNTDOWN_TESTING = "com.velnodor.suregna.service.CountDownTestingService";

    public static final String SETTING_FLEXIBLE_TEST = "flexible_test";

    public static final String SETTING_ONCE_TEST = "once_test";

    /**
     * Evaluated in int arithmetic as 8 × 3600 × 1000 = 28,800,000 ms, which fits before widening
     * to long.
     */
    public static final long TEST_TIME_MAX = 8 * 3600 * 1000;//万一不能测完，最长时间为8小时
    public static final String VIDEO_PATH_FIRST = "http://media.example:8888/video/recommend.mp4";
    public static final String VIDEO_PATH_SECOND = "http://media.example:8888/video/guides.mp4";
    /**
     * Probes by opening the default camera: any exception means unavailable; otherwise the handle
     * is released so other code can open it.
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            
        } catch (Exception e) {
            canUse = false;
        }
        if (canUse) {
            // Guards release against a null handle from open.
            if(mCamera != null){
                mCamera.release();
            }
        }
        return canUse;
    }

}
