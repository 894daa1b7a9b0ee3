package com.velnodor.suregna.culab.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.selledor.service.api.home.ApiRest;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;

public class PhoneUtils {

    /**
     * Headers for HttpClient4Server, the same set ApiRest sends; cellId, token and deviceId only
     * when given.
     */
    public static Map<String, String> getHeader(Context context, String cellId, String token, String deviceCode) {
        return new ApiRest(context).buildHeaderMap(cellId, token, deviceCode);
    }

    /**
     * This phone's first IPv4 address that is not loopback, or null.
     */
    public static String getHostIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SSID of the joined WLAN without quotes, or null when Wi-Fi is not connected.
     */
    public static String getWifiName(Context context) {
        WifiInfo wifiInfo = getConnectedWifi(context);
        if (wifiInfo == null || wifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            return null;
        }
        return wifiInfo.getSSID().replace("\"", "");
    }

    /**
     * Name of this phone's own hotspot while it is on, or null.
     */
    public static String getHotName(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!(Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager)) {
                return null;
            }
            WifiConfiguration configuration = (WifiConfiguration) wifiManager.getClass().getMethod("getWifiApConfiguration").invoke(wifiManager);
            return configuration == null ? null : configuration.SSID;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isWifi5G(Context context) {
        WifiInfo wifiInfo = getConnectedWifi(context);
        return wifiInfo != null && wifiInfo.getFrequency() > 4900 && wifiInfo.getFrequency() < 5900;
    }

    /**
     * @param brightness 0..255 for this window only; -1 gives the system setting back
     */
    public static void changeAppBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness == -1 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 255f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The system screen brightness 0..255, or -1 when it cannot be read.
     */
    public static int getSystemBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * True while now is before planTime.
     */
    public static boolean isBeforePlan(Timestamp planTime) {
        return planTime != null && System.currentTimeMillis() < planTime.getTime();
    }

    /**
     * True while now is before planTime plus timeOutMin minutes.
     */
    public static boolean isBeforePlan(Timestamp planTime, Integer timeOutMin) {
        if (planTime == null) {
            return false;
        }
        long timeOut = timeOutMin == null ? 0 : timeOutMin * 60 * 1000L;
        return System.currentTimeMillis() < planTime.getTime() + timeOut;
    }

    private static WifiInfo getConnectedWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network == null || !network.isConnected()) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
