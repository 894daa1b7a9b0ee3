package com.bramefen.generalutil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. Strings are in the device's zone unless a method says otherwise; the server
 * works in Beijing time (Asia/Shanghai).
 */
public class TimeUtil {
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_TIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_HM = "HH:mm";
    public static final String BEIJING_ZONE = "Asia/Shanghai";

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * No server clock offset is kept, so this is the device clock in milliseconds.
     */
    public static long getServerTime() {
        return getCurrentTime();
    }

    public static String getDateTime(long time) {
        return format(new Date(time), FORMAT_DATE_TIME, null);
    }

    public static String getDateTime(Date date) {
        return format(date, FORMAT_DATE_TIME, null);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; 0 when the text does not parse.
     */
    public static long getDateTime(String dateTime) {
        return parse(dateTime, FORMAT_DATE_TIME, null);
    }

    /**
     * Parses a Beijing-time "yyyy-MM-dd HH:mm:ss", as the server writes it; 0 when the text does not parse.
     */
    public static long getBeijingDateTime(String dateTime) {
        return parse(dateTime, FORMAT_DATE_TIME, BEIJING_ZONE);
    }

    public static String getDataTime(Timestamp timestamp) {
        return format(timestamp, FORMAT_DATE_TIME, null);
    }

    public static long getDataTimeToLong(Timestamp timestamp) {
        return timestamp.getTime();
    }

    public static Timestamp getLongToTimestamp(long time) {
        return new Timestamp(time);
    }

    public static String getDate(Long time) {
        return time == null ? "" : format(new Date(time), FORMAT_DATE, null);
    }

    public static String getDate(Timestamp timestamp) {
        return format(timestamp, FORMAT_DATE, null);
    }

    /**
     * Parses "yyyy-MM-dd" to the start of that day; 0 when the text does not parse.
     */
    public static long getDate(String date) {
        return parse(date, FORMAT_DATE, null);
    }

    public static String getTime(long time) {
        return format(new Date(time), FORMAT_TIME, null);
    }

    public static String getTimeHm(long time) {
        return format(new Date(time), FORMAT_HM, null);
    }

    public static String getUTCTime() {
        return format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC");
    }

    /**
     * Takes a device-zone "yyyy-MM-dd HH:mm:ss" and gives the same instant in Beijing time.
     */
    public static String fromBeijingZone(String dateTime) {
        return fromBeijingZone(getDateTime(dateTime));
    }

    public static String fromBeijingZone(long time) {
        return format(new Date(time), FORMAT_DATE_TIME, BEIJING_ZONE);
    }

    private static String format(Date date, String pattern, String zone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        if (zone != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(zone));
        }
        return sdf.format(date);
    }

    private static long parse(String text, String pattern, String zone) {
        if (text == null) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        if (zone != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(zone));
        }
        try {
            return sdf.parse(text.trim()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
