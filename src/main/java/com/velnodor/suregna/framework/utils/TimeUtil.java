/*
 * Converts between Date or Timestamp values and text through SimpleDateFormat. The formatters use
 * FORMAT_0 when no pattern is given and FORMAT_DEFAULT when null is passed as the pattern. A new
 * formatter is built on each call in the default locale and time zone, so the helpers share no
 * state.
 */
package com.velnodor.suregna.framework.utils;

import android.util.Log;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	
	public static final String FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";

    public static final String FORMAT_0 = "yyyy-MM-dd HH:mm";

	public static final String FORMAT_1 = "yyyy-MM-dd";

	public static String getTime(Timestamp time){
		return getTime(time, FORMAT_0);
	}

	public static String getTime(Date time){
		return getTime(time, FORMAT_0);
	}

	/**
	 * Timestamp arguments select this overload; it works like the Date version and returns an
	 * empty string for a null time.
	 */
	public static String getTime(Timestamp time, String format){
    	if(time == null){
    		return "";
    	}
    	if(format == null){
    		format = FORMAT_DEFAULT;
    	}
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.format(time);
    }

    public static String getTime(Date time, String format){
        if(time == null){
            return "";
        }
        if(format == null){
            format = FORMAT_DEFAULT;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(time);
    }

    /**
     * Returns null when time is null or does not match the pattern, after printing the
     * ParseException; for example "10:30" against the default pattern yields null.
     */
    public static Date getTime(String time, String format){
        if(format == null){
            format = FORMAT_DEFAULT;
        }
        Date date = null;
        if(time != null){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                date = sdf.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }


    /**
     * Today at 10:00 in the default time zone, keeping the seconds and milliseconds of the current
     * moment, so a call at 15:42:37 returns 10:00:37.
     */
    public static Date am10(){
        Date date = new Date();
        date.setHours(10);
        date.setMinutes(0);
        Log.e("ALARM", "am10: "+getTime(date));
        return date;
    }
}
