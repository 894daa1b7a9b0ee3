/*
 * Adds date, number and screen-size helpers on top of the shared library's BaseUtil. Dates are
 * rendered as yyyyMMddHHmmss in the Asia/Shanghai zone, test values get two decimals or "-", and
 * dip values are converted to pixels using the display density.
 */
package com.selledor.service.utils;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <b>功能：</b>BaseUtil<br>
 */

public class BaseUtil extends com.bramefen.generalutil.BaseUtil{
    private static final String TAG = "BaseUtil";
    /**
     *@描述:  通过时间戳t(秒)构建图片名称
     */
    public static String buildPicName(int t, String suffixes){
        // Multiplying as a Long avoids int overflow. For example, t=0 becomes epoch 0, which is
        // 08:00 in Shanghai, giving "19700101080000_" plus the suffix.
        return formatDateBeijingZone(new Date(new Long(t) * 1000)) + "_" + suffixes;
    }

    /**
     * 转换成北京时间字符串
     */
    public static String formatDateBeijingZone(Date date){
        Calendar cDefault = Calendar.getInstance();
        cDefault.setTime(date);
        // A new formatter is built per call because SimpleDateFormat must not be shared across
        // threads.
        SimpleDateFormat sdfDefault = new SimpleDateFormat("yyyyMMddHHmmss");
        sdfDefault.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdfDefault.format(cDefault.getTime());
    }

    /**
     *@描述:  格式化检测结果,保留两位小数，为空时返回"-"
     */
    public static String formatTestValue(Double f){
        String result;
        if(null != f){
            // "0.00" always prints two decimals and at least one integer digit, so 3.1 becomes
            // "3.10" and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("0.00");
            result = df.format(formatDouble(f, 2));
        }else {
            result = "-";
        }
        return result;
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     *
     * @return int px by dip
     */
    public static int dip2px(Context context, int dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f before truncating rounds positive results to the nearest pixel. For example,
        // 3 dp at density 1.5 gives 4.5+0.5=5.0, which becomes 5.
        return (int) (dipValue * scale + 0.5f);
    }
}
