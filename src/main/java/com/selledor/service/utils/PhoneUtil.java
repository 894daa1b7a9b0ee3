package com.selledor.service.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.TimeZone;

public class PhoneUtil {

    /**
     * The app's versionName, or "" when the package is not found.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Offset of the device's zone from GMT now, in seconds (Beijing: 28800).
     */
    public static int getTimeDifference() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
