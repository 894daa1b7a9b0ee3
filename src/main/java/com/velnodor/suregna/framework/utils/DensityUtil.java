/*
 * Rewrites the display metrics of both the application and the given activity so that dp values
 * scale to make the screen width 360 dp.
 */
package com.velnodor.suregna.framework.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕适配: scales dp so that the screen width is always DESIGN_WIDTH_DP wide.
 */
public class DensityUtil {

    private static final float DESIGN_WIDTH_DP = 360f;

    public static void setCustomDensity(Activity activity) {
        DisplayMetrics appMetrics = activity.getApplication().getResources().getDisplayMetrics();
        // E.g. a 1080 px wide screen gives density 1080 / 360 = 3.0 and densityDpi 160 * 3.0 =
        // 480.
        float density = appMetrics.widthPixels / DESIGN_WIDTH_DP;
        // Keeps the user's font scale: a system scaledDensity 1.1 times its density stays 1.1
        // times the new one, 3.3 in that example.
        float scaledDensity = density * (appMetrics.scaledDensity / appMetrics.density);
        int densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
        appMetrics.density = density;
        appMetrics.scaledDensity = scaledDensity;
        appMetrics.densityDpi = densityDpi;
        DisplayMetrics activityMetrics = activity.getResources().getDisplayMetrics();
        activityMetrics.density = density;
        activityMetrics.scaledDensity = scaledDensity;
        activityMetrics.densityDpi = densityDpi;
    }
}
