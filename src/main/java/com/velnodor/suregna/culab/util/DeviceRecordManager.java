/*
 * Persists device information in the private SharedPreferences file "cfg_last_device" under three
 * keys. "lastdevice" holds a full device as fastjson JSON, "lastdeviceNo" holds a bare device
 * number, and "deviceFromServer" holds a second device JSON. Each setter pairs with the getter
 * that uses the same key. Every write uses commit(), which saves synchronously, so a read made
 * right afterwards sees the new value. The getters return null when nothing is stored or the
 * stored text fails to parse.
 */
package com.velnodor.suregna.culab.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.culab.mode.DeviceFromServer;

public class DeviceRecordManager {

    public static DeviceFromServer getLastDevice(Context context) {

        SharedPreferences mySharedPreferences = context.getSharedPreferences("cfg_last_device",
                Activity.MODE_PRIVATE);
        // A missing key reads as an empty string, and that leads to the null branch below.
        String result = mySharedPreferences.getString("lastdevice", "");

        if (!result.isEmpty()) {
            try {
                // The JSON is parsed as DeviceFromServer, so any extra properties that a subclass
                // such as DeviceInfo wrote are not restored.
                return JSON.parseObject(result, DeviceFromServer.class);
            } catch (Exception e) {
                e.fillInStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns false for a null argument or when serialization throws. Otherwise it returns true
     * once commit() has run.
     */
    public static boolean setLastDevice(Context context, DeviceFromServer device) {

        if (context == null || device == null) {
            return false;
        }

        SharedPreferences mySharedPreferences = context.getSharedPreferences("cfg_last_device",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        try {

            String deviceJson = JSON.toJSONString(device);
            editor.putString("lastdevice", deviceJson);
            editor.commit();
        } catch (Exception e) {
            e.fillInStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns null when no number has been stored yet.
     */
    public static String getLastDeviceNo(Context context) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("cfg_last_device",
                Activity.MODE_PRIVATE);
        String lastDeviceNo = mySharedPreferences.getString("lastdeviceNo", null);
        return lastDeviceNo;
    }

    /**
     * Rejects null and empty numbers, so this method never stores an empty device number.
     */
    public static boolean setLastDeviceNo(Context context, String deviceNo) {
        if (context == null || deviceNo == null || deviceNo.isEmpty()) {
            return false;
        }
        SharedPreferences mySharedPreferences = context.getSharedPreferences("cfg_last_device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("lastdeviceNo", deviceNo);
        editor.commit();
        return true;
    }

    /**
     * This method has no try/catch, unlike setLastDevice, so a serialization error propagates to
     * the caller.
     */
    public static boolean setDeviceFromServer(Context context, DeviceFromServer device) {
        if (context == null || device == null) {
            return false;
        }
        SharedPreferences mySharedPreferences = context.getSharedPreferences("cfg_last_device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        String deviceJson = JSON.toJSONString(device);
        editor.putString("deviceFromServer", deviceJson);
        editor.commit();
        return true;
    }

    public static DeviceFromServer getDeviceFromServer(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences mySharedPreferences = context.getSharedPreferences("cfg_last_device",
                Activity.MODE_PRIVATE);
        String deviceJson = mySharedPreferences.getString("deviceFromServer", null);
        if (deviceJson == null || deviceJson.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(deviceJson, DeviceFromServer.class);
        } catch (Exception e) {
            // A parse failure is logged and then falls through to the final return, so the caller
            // gets null.
            LogUtil.i("DeviceRecordManager", e.getMessage());
        }
        return null;
    }


}
