/*
 * Stores and reads one boolean flag, key "is_show" in the private SharedPreferences file
 * "app_cfg". It reads false until set, and commit() writes it synchronously.
 */
package com.velnodor.suregna.culab.util;

import android.content.Context;

public class SpUtil {
    private static final String fileName = "app_cfg";
    private static final String filedDialogShow = "is_show";

    public static void setDialogShown(Context context, boolean shown) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putBoolean(filedDialogShow, shown).commit();
    }

    public static boolean isDialogShown(Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(filedDialogShow, false);
    }
}
