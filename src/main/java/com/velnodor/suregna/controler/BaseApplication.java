/*
 * Holds process-wide state for the app as static fields and sets up its helpers at startup.
 * onCreate stores the Application in mContext, which nearly every static accessor below then
 * needs. Device, user, user info and the test type map are fetched from their database services
 * the first time they are asked for, then cached until a setter replaces them. Reagent responses
 * and a "do not ask" flag live in SharedPreferences; the reagent and test type maps are filled
 * from SynchronizeService by syncBaseData.
 */
package com.velnodor.suregna.controler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.alibaba.fastjson.JSON;
import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.resbean.AppConfigResponse;
import com.selledor.service.api.udoctor.reqbean.PhoneInfoReqBean;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.crash.activity.DefaultErrorActivity;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.bean.ServerSetting;
import com.velnodor.suregna.framework.bean.ServerUiConfig;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.NotificationUtil;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.DeviceService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.test.TestDatabaseManager;
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.test.TestRecordManager;
import com.kk.taurus.playerbase.config.PlayerConfig;
import com.kk.taurus.playerbase.config.PlayerLibrary;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xutils.x;

/**
 * Application subclass whose static members act as a shared cache; the statics hold nothing useful
 * until onCreate has run.
 */
public class BaseApplication extends MultiDexApplication {

    /**
     * Set in onCreate and read by the static methods; it is null before that, so the lazy getters
     * cannot be used earlier.
     */
    private static BaseApplication mContext;
    private static String bornDate; // 出生日期
    /**
     * Starts as an empty string, and getUserNo turns a null set through setUserNo back into "".
     */
    private static String userNo = ""; // 患者识别号
    private static final String TAG = "BaseApplication";
    /**
     * Keyed by the reagent's English name; syncBaseData fills it and never clears it, so a later
     * entry with the same name replaces the earlier one.
     */
    private static Map<String, BaseReagent> reagentMap = new HashMap<>();
    public static ServerSetting serverSetting;
    public static ServerUiConfig serverUiConfig;

    /**
     * Keyed by device serial number, one PaperResponse per device.
     */
    private static Map<String, PaperResponse> paperMap = new HashMap<>();

    public static String getBornDate() {
        return bornDate;
    }

    public static void setBornDate(String bornDate) {
        BaseApplication.bornDate = bornDate;
    }

    public static String getUserNo() {
        return userNo == null ? "" : userNo;
    }

    public static void setUserNo(String userNo) {
        BaseApplication.userNo = userNo;
    }

    /**
     * Storing again for the same deviceSn replaces the previous response.
     */
    public static void putPaper(String deviceSn, PaperResponse pr) {
        paperMap.put(deviceSn, pr);
    }


    /**
     * Returns null when nothing was stored for this serial.
     */
    public static PaperResponse getPaper(String deviceSn) {
        return paperMap.get(deviceSn);
    }

    @Override
    public void onTerminate() {
        // Closes the Bluetooth process only if its singleton exists; getInstance is called a
        // second time for the close.
        if (BluetoothDomuscopeProcess.getInstance() != null) {
            BluetoothDomuscopeProcess.getInstance().close();
        }
        // Logs out of the Unicorn service before the framework teardown in super.onTerminate.
        UnicornUtil.logout();
        super.onTerminate();

    }


    private static Device device;
    private static User user;
    private static UserInfo userInfo;
    private static Map<String, BaseTestType> testTypeMap = new HashMap<>();
    /**
     * A fresh random UUID each time the process starts, unless setCELLID replaces it; it is
     * separate from getCellId, which returns the IMEI.
     */
    private static UUID CELLID = UUID.randomUUID();
    private static PhoneInfoReqBean phoneInfoReqBean;
    private static AppConfigResponse appConfigResponse;

    private static String imei = null;

    public static void setImei(String imei) {
        BaseApplication.imei = imei;
    }

    /**
     * Returns the value passed to setImei, or null if setImei was never called.
     */
    public static String getCellId() {
        return imei;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so the managers created below and any static getter they
        // reach can already use mContext.
        mContext = this;
        //初始化iclouz蓝牙连接
        BleClientImpl.getInstance(getApplicationContext());
        // 初始化iclouz网络连接
        TcpClientImpl.getInstance(getApplicationContext());
        // The record and test managers are created eagerly here, each with the application context
        // rather than an activity.
        TestRecordManager.init(getApplicationContext());
        TestManager.getInstance(getApplicationContext());
        TestEsp32Manager.getInstance(getApplicationContext());
        TestDatabaseManager.init(getApplicationContext());
        ImageDownloadManager.getInstance(getApplicationContext());
        PlayerConfig.setUseDefaultNetworkEventProducer(true);
        PlayerLibrary.init(this);
        // Notification channels exist only from API 26 (O), so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createChannel(getApplicationContext());
        }
        //异常捕获
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .enabled(true)
                .showErrorDetails(true)
                .showRestartButton(true)
                .logErrorOnRestart(true)
                .trackActivities(true)
                .restartActivity(SplashScreenActivity.class)
                .errorActivity(DefaultErrorActivity.class)
                .apply();
        LogUtil.init(this);
    }

    /**
     * Not called from onCreate; a caller must invoke it after onCreate, because both inits receive
     * mContext.
     */
    public static void initThirdService(){
        x.Ext.init(mContext);
        x.Ext.setDebug(false);
        UnicornUtil.init(mContext);
    }

    /**
     * Returns true only when the running process with this pid has the package name as its process
     * name, meaning the main process rather than a secondary one.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static BaseApplication getApplication() {
        return mContext;
    }


    /**
     * 已经定义好的内置试剂信息从服务器获取，存储到本地
     *
     * @param context
     */
    public static void syncBaseData(Context context) {
        // Rebuilds nothing from scratch: entries are added or overwritten by name, and names
        // missing from the new lists stay in the maps.
        LogUtil.e("SynchronizeService", "BaseApplication   syncBaseData ");
        SynchronizeService synchronizeService = new SynchronizeService(context);
        List<BaseReagent> baseReagentList = synchronizeService.startCreateReagentInfo();
        List<BaseTestType> baseTestTypeList = synchronizeService.startCreateTestTypeInfo();
        for (BaseReagent baseReagent : baseReagentList) {
            String key = baseReagent.getReagentEnName();
            // For two reagents with the same English name, the one later in the list wins.
            reagentMap.put(key, baseReagent);

        }
        Log.e("SynchronizeService", "syncBaseData: " + JSON.toJSONString(baseTestTypeList));
        for (BaseTestType baseTestType : baseTestTypeList) {
            String key = baseTestType.getTestTypeEnName();
            testTypeMap.put(key, baseTestType);

        }
    }

    public static Map<String, BaseReagent> getReagentMap() {
        return reagentMap;
    }

    public static Map<String, BaseTestType> getTestTypeMap() {
        // Syncs lazily when empty; if the sync yields no test types, every call syncs again.
        if (testTypeMap.size() == 0) {
            Log.e(TAG, "getTestTypeMap: " + testTypeMap.size());
            syncBaseData(mContext);
        }
        return testTypeMap;
    }

    public static Device getDevice() {
        // Queried once and cached; a null result from the query is not cached, so the next call
        // queries again. setDevice(null) also forces a reload.
        if (device == null) {
            DeviceService deviceService = new DeviceService(mContext);
            device = deviceService.queryDevice();
        }
        return device;
    }

    public static void setDevice(Device device) {
        BaseApplication.device = device;
    }

    /**
     * Same lazy pattern as getDevice, using UserService.getAllUser.
     */
    public static User getUser_2() {
        if (user == null) {
            UserService userService = new UserService(mContext);
            user = userService.getAllUser();
        }
        return user;
    }

    public static void setUser(User user) {
        BaseApplication.user = user;
    }

    /**
     * Same lazy pattern, loading from UserInfoService.
     */
    public static UserInfo getUserInfo() {
        if (userInfo == null) {
            UserInfoService userInfoService = new UserInfoService(mContext);
            userInfo = userInfoService.queryUserInfo();
        }
        return userInfo;
    }

    public static void setUserInfo(UserInfo userInfo) {
        BaseApplication.userInfo = userInfo;
    }

    public static UUID getCELLID() {
        return CELLID;
    }

    public static void setCELLID(UUID CELLID) {
        BaseApplication.CELLID = CELLID;
    }

    public static AppConfigResponse getAppConfigResponse() {
        return appConfigResponse;
    }

    public static void setAppConfigResponse(AppConfigResponse appConfigResponse) {
        BaseApplication.appConfigResponse = appConfigResponse;
    }

    public static PhoneInfoReqBean getPhoneInfoReqBean() {
        return phoneInfoReqBean;
    }

    public static void setPhoneInfoReqBean(PhoneInfoReqBean phoneInfoReqBean) {
        BaseApplication.phoneInfoReqBean = phoneInfoReqBean;
    }

    public static boolean isSelectNotAsk() {
        // Reads key "isAsk" in the "SelectAskFlag" preferences; false until setSelectNotAsk stores
        // a value.
        SharedPreferences config = mContext.getSharedPreferences("SelectAskFlag", Context.MODE_PRIVATE);
        return config.getBoolean("isAsk", false);
    }

    public static void setSelectNotAsk(boolean flag) {
        SharedPreferences config = mContext.getSharedPreferences("SelectAskFlag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putBoolean("isAsk", flag);
        // commit writes synchronously, so isSelectNotAsk sees the new value as soon as this
        // returns.
        editor.commit();
    }


    /**
     * Reads a JSON string stored under userName in "ReagentMap"; a missing entry, an empty string
     * or JSON that fails to parse all give null.
     */
    public static ReagentResponse getReagentResponse(String userName) {
        SharedPreferences config = mContext.getSharedPreferences("ReagentMap", Context.MODE_PRIVATE);
        String userinfo = config.getString(userName, null);
        if(userinfo == null || userinfo.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(userinfo, ReagentResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false for a null response or when serialization throws. It returns true even when
     * the JSON is empty and nothing is written.
     */
    public static boolean setReagentResponse(ReagentResponse userResponse, String userName) {
        SharedPreferences config = mContext.getSharedPreferences("ReagentMap", Context.MODE_PRIVATE);
        if(userResponse == null) {
            return false;
        }

        try {
            String userinfo = JSON.toJSONString(userResponse);
            if (userinfo != null && !userinfo.isEmpty()) {
                SharedPreferences.Editor editor = config.edit();
                // The user name is the key, so each user keeps one response and a new one
                // overwrites it.
                editor.putString(userName, userinfo);
                editor.commit();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Two independent reflection steps, each in its own try, so a failure in the first does not
     * stop the second. The second gets the current ActivityThread and sets its
     * mHiddenApiWarningShown field to true.
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last device number recorded by DeviceRecordManager for this context.
     */
    public static String getDeviceCode() {
        return DeviceRecordManager.getLastDeviceNo(mContext);
    }

    public static DeviceFromServer getDeviceFromServer(){
        return DeviceRecordManager.getDeviceFromServer(mContext);
    }

    /**
     * getUser_2 must return a stored user here, because its token is read directly. The device
     * code comes from getDeviceCode.
     */
    public static Map<String,String> getHeader() {
        return PhoneUtils.getHeader(mContext,null,getUser_2().getToken(),getDeviceCode());
    }

    /**
     * Returns false when no server device record exists; otherwise it compares the connection type
     * with the ESP32 constant on UserInfo.
     */
    public static boolean isEsp32() {
        DeviceFromServer deviceFromServer = getDeviceFromServer();
        if(deviceFromServer == null) return false;
        return deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32;
    }


}
