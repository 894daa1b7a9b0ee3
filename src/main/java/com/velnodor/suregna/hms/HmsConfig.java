/*
 * Saves and reads a single push token string in the private "hms_config" shared preferences file,
 * under the "push_token" key, so getToken returns whatever setToken last stored.
 */
package com.velnodor.suregna.hms;

import android.content.Context;
import android.content.SharedPreferences;

public class HmsConfig {

    /**
     * Returns false and writes nothing when context is null; otherwise returns true, without
     * checking the result of commit.
     */
    public static boolean setToken(Context context, String token) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("hms_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("push_token", token);
            // Because commit writes synchronously, a getToken call made right after this sees the
            // new value.
            editor.commit();
            return true;
        }
        return false;
    }

    public static String getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hms_config", Context.MODE_PRIVATE);
        // Returns null when no token has been stored yet.
        return sp.getString("push_token", null);
    }

}
