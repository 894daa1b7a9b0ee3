/*
 * Reads and writes small flags and strings in SharedPreferences, mostly in the file sp_cfg, with
 * the phone privacy flag kept apart in sp_cfg_phone. Every call fetches the preferences from the
 * application object, so BaseApplication must already be set up. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background.
 */
package com.velnodor.suregna.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnodor.suregna.controler.BaseApplication;

public class SpUtil {

    private final static String file = "sp_cfg";

    /**
     * Key under which VipUtil caches the phone's cell id after a match, so later checks can skip
     * the device lookup.
     */
    public static final String CEIIID = "cell_id";

    private final static String TestStageType = "key_test_type";

    /**
     * Uses the same key as setAgreePrivacy but a different file, so the two flags are independent;
     * when unset, this one reads true and the sp_cfg one reads false.
     */
    public static void setAgreePrivacyPhone(boolean isAgree){
        BaseApplication.getApplication().getSharedPreferences("sp_cfg_phone", Context.MODE_PRIVATE)
                .edit().putBoolean(AgreePrivacy, isAgree).apply();
    }

    public static boolean isAgreePrivacyPhone(){
        return BaseApplication.getApplication().getSharedPreferences("sp_cfg_phone", Context.MODE_PRIVATE)
                .getBoolean(AgreePrivacy, true);
    }


    private final static String AgreePrivacy = "key_privacy_agree";
    public static void setAgreePrivacy(boolean isAgree){
        BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
                .edit().putBoolean(AgreePrivacy, isAgree).apply();
    }

    public static boolean isAgreePrivacy(){
        return BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
        .getBoolean(AgreePrivacy, false);
    }

   public static void hidePermissionDialog(){
       BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
               .edit().putBoolean("_key_permission", false).apply();
    }

    /**
     * Reads true until hidePermissionDialog has run once; nothing here sets it back.
     */
    public static boolean showPermissionDialog(){
       return BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
               .getBoolean("_key_permission", true);
    }
    public static void putString(String key, String val){
        BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
                .edit().putString(key, val).apply();
    }

    /**
     * Returns null for a key that was never written.
     */
    public static String getString(String key){
        return BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setTestStageType(int typeCode){
        BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
                .edit().putInt(TestStageType, typeCode).apply();
    }

    /**
     * -1 means no type has been stored yet.
     */
    public static int getTestStageType(){
        return BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
                .getInt(TestStageType, -1);
    }

    /**
     * 查看LH广告之前当天是否展示---每天一次
     */
    public static Boolean canShowLhAdv(String date){
        // A null date returns false without touching the stored value.
        if(date == null){
            return false;
        }
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
        String lastShowDate = sp.getString("Key_LH_ADV", null);
        // Only the last date shown is kept, compared ignoring case. Calls with date A, A, B, A
        // return true, false, true, true.
        if(lastShowDate == null || !lastShowDate.equalsIgnoreCase(date)){
            sp.edit().putString("Key_LH_ADV", date).apply();
            return true;
        }
        return false;
    }
}
