/*
 * Reads device identity and connectivity through Android system services. The instance methods use
 * the Context given at construction, and the two static network checks take a Context on each
 * call. The IMEI, Wi-Fi MAC and Bluetooth getters return null when their service or adapter is
 * missing. The IMEI and Bluetooth getters also return null when access throws SecurityException.
 * isNetworkAvailable is built on getActiveNetwork.
 */
package com.bramefen.generalutil;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone and network facts. Identifiers the system withholds come back null.
 */
public class SystemManagerUtil {
    /**
     * Return codes of getActiveNetwork; isNetworkAvailable treats any value except NETWORK_NONE as
     * online.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;

    /**
     * Kept for the object's whole life; the Wi-Fi lookup uses its application context instead.
     */
    private Context mContext;

    public SystemManagerUtil(Context context) {
        this.mContext = context;
    }

    public Map<String, String> getPhoneInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("versionRelease", Build.VERSION.RELEASE);
        map.put("versionSdk", String.valueOf(Build.VERSION.SDK_INT));
        return map;
    }

    public String getUniquePhoneID() {
        // Reads ANDROID_ID from the secure settings, which needs no runtime permission, unlike the
        // IMEI.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPhoneImei() {
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getWlanMacAddress() {
        // Android warns that a WifiManager obtained from a non-application context can leak, so
        // the application context is used.
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    public String getBtMacAddress() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getAddress();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetwork(context) != NETWORK_NONE;
    }

    /**
     * 0 no network, 1 mobile data (or any other non-Wi-Fi link), 2 Wi-Fi.
     */
    public static int getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected, for example one still connecting, counts as
        // NETWORK_NONE (0).
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }
}
