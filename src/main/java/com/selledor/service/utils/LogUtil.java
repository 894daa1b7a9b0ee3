/*
 * Routes application and API log messages to two loggers from the shared general utility library,
 * both created by init. The i/e/w/v/d methods go to appLog and the api-prefixed ones to apiLog,
 * and each level has an overload that also takes a Throwable. init must run with a context before
 * any logging call, because the logger fields stay null until then and every method dereferences
 * them.
 */
package com.selledor.service.utils;

import android.content.Context;

/**
 * <b>功能：</b>LogUtil<br>
 */

public class LogUtil {
    /*Logger的保存目录名称*/
    public static final String folderName = "selledor_log";

    /*所有的log的存储文件名称*/
    public static final String ALL_LOG_NAME = "all_log.txt";

    /*所有的log的压缩文件名称*/
    public static final String ALL_LOG_NAME_ZIP = "all_log.zip";

    /*仅APP的log存储文件名称*/
    private static final String APP_LOG_NAME = "app_log.txt";

    /*仅API的log存储文件名称*/
    private static final String API_LOG_NAME = "api_log.txt";

    /**
     * Holds the context passed to init; both loggers are built from it.
     */
    private static Context mContext;

    private static com.bramefen.generalutil.LogUtil apiLog;

    private static com.bramefen.generalutil.LogUtil appLog;

    private static com.bramefen.generalutil.LogUtil btLog;

    private static boolean isDebug = true;

    /**
     * Calling init again replaces both loggers with new instances writing to the same file.
     */
    public static void init(Context applicationContext){
        LogUtil.mContext = applicationContext;

        // API与APP的log都写入同一个文件
        apiLog = new com.bramefen.generalutil.LogUtil(folderName, ALL_LOG_NAME, mContext);
        // A second instance with the same folder and file, so app and API lines interleave in
        // all_log.txt.
        appLog = new com.bramefen.generalutil.LogUtil(folderName, ALL_LOG_NAME, LogUtil.mContext);
    }

    /*Application的log*/
    public static void i(String tag, String msg){
        // Before init, appLog is null and this call throws NullPointerException.
        appLog.i(tag, msg);
    }
    public static void e(String tag, String msg){
        appLog.e(tag, msg);
    }
    public static void w(String tag, String msg){
        appLog.w(tag, msg);
    }
    public static void v(String tag, String msg){
        appLog.v(tag, msg);
    }
    public static void d(String tag, String msg){
        appLog.d(tag, msg);
    }
    /**
     * The Throwable is passed through to the library logger unchanged.
     */
    public static void i(String tag, String msg, Throwable tr){
        appLog.i(tag, msg, tr);
    }
    public static void e(String tag, String msg, Throwable tr){
        appLog.e(tag, msg, tr);
    }
    public static void w(String tag, String msg, Throwable tr){
        appLog.w(tag, msg, tr);
    }
    public static void v(String tag, String msg, Throwable tr){
        appLog.v(tag, msg, tr);
    }
    public static void d(String tag, String msg, Throwable tr){
        appLog.d(tag, msg, tr);
    }

    /*ApiService的log*/
    public static void apiI(String tag, String msg){
        // Before init, apiLog is null and this call throws NullPointerException.
        apiLog.i(tag, msg);
    }
    public static void apiE(String tag, String msg){
        apiLog.e(tag, msg);
    }
    public static void apiW(String tag, String msg){
        apiLog.w(tag, msg);
    }
    public static void apiV(String tag, String msg){
        apiLog.v(tag, msg);
    }
    public static void apiD(String tag, String msg){
        apiLog.d(tag, msg);
    }
    /**
     * The Throwable is passed through to the API logger unchanged.
     */
    public static void apiI(String tag, String msg, Throwable tr){
        apiLog.i(tag, msg, tr);
    }
    public static void apiE(String tag, String msg, Throwable tr){
        apiLog.e(tag, msg, tr);
    }
    public static void apiW(String tag, String msg, Throwable tr){
        apiLog.w(tag, msg, tr);
    }
    public static void apiV(String tag, String msg, Throwable tr){
        apiLog.v(tag, msg, tr);
    }
    public static void apiD(String tag, String msg, Throwable tr){
        apiLog.d(tag, msg, tr);
    }
}
