/*
 * Static helpers for formatting times and for logging; btLog writes an info line to logcat and
 * appends a timestamped line to crash/bluetooth.log on external storage.
 */
package com.bramefen.bluetooth;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BtToolsUtil {

	public static long getCurrentTime() {
		Date d = new Date();
		return d.getTime();
	}

	public static String getTimeToString(long time) {
		Date d = new Date(time);
		// A fresh SimpleDateFormat per call avoids sharing one across threads, since that class is
		// not thread-safe; the default time zone applies.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(d);
	}

	public static String getDateToString(long time) {
		Date d = new Date(time);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(d);
	}

	/**
	 * 记录蓝牙日志
	 * @param tag 入口
	 * @param msg 日志内容
	 */
	public static void btLog(String tag, String msg) {
		log("bluetooth.log", tag, msg, 2);
	}

	// level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error
	private static void log(String fileName, String tag, String msg, int level) {
		// Levels outside 0 to 4 skip logcat but still reach the file below.
		switch (level) {
		case 2:
			Log.i(tag, msg);
			break;
		case 4:
			Log.e(tag, msg);
			break;
		case 3:
			Log.w(tag, msg);
			break;
		case 1:
			Log.d(tag, msg);
			break;
		case 0:
			Log.v(tag, msg);
			break;

		default:
			break;
		}

		// 写日志
		// /sdcard/crash目录
		File path = null;
		String state = Environment.getExternalStorageState();
		// Writes to the file only when external storage is mounted; otherwise path stays null and
		// the message goes to logcat alone.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "crash";
			path = new File(dir);
		}

		if (path != null) {
			try {

				if (!path.exists()) {
					// mkdir creates only the crash directory itself; if it fails, the FileWriter
					// below throws FileNotFoundException, which the catch prints.
					path.mkdir();
				}
				// 文件最大10M
				int fsize = 1024 * 1024 * 10;
				File file = new File(path, fileName);
				FileWriter writer = null;
				// 1024 * 1024 * 10 is 10,485,760 bytes; once the file is larger than that, the
				// next line opens it without append, which truncates it so the file restarts with
				// just that line.
				if (file.length() > fsize)
					writer = new FileWriter(file);
				else
					writer = new FileWriter(file, true);
				try {
					writer.write(getTimeToString(getCurrentTime()) + "    " + tag
							+ "    " + msg + "\n");
				} finally {
					writer.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
