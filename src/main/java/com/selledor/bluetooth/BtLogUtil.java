/*
 * Routes logging for the Bluetooth code along two paths. The public i, w and e methods pass
 * straight to a static LogUtil built for the folderName and ALL_LOG_NAME file. A private path
 * writes to Android's Log at a numeric level and appends a timestamped line to the app-private
 * file bt_log.txt, which showLog reads back whole. Static helpers set or extend a TextView's text
 * and turn epoch milliseconds into readable text.
 */
package com.selledor.bluetooth;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.bramefen.generalutil.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BtLogUtil {
    private TextView textView;
    private Context context ;
    /**
     * Equals 10,485,760 bytes; once bt_log.txt is longer than this, the next write starts the file
     * over instead of appending.
     */
    private final static int MEMORY_LOG_FILE_MAX_SIZE = 1024 * 1024 * 10;

    /**
     * Shared by every instance and replaced by each constructor call. It starts null, so a
     * BtLogUtil must be constructed before i, w or e is called.
     */
    private static LogUtil appLog ;
    public static final String folderName = "selledor_log";
    public static final String ALL_LOG_NAME = "all_log.txt";

    public BtLogUtil(Context context) {
        this.context = context;
        appLog = new LogUtil(folderName,ALL_LOG_NAME);
    }


    public void i(String tag,String msg){
        appLog.i(tag,msg);
    }
    public void w(String tag,String msg){
        appLog.w(tag,msg);
    }
    public void e(String tag,String msg){
        appLog.e(tag,msg);
    }
    public void e(String tag,String msg, Throwable throwable){
        appLog.e(tag,msg,throwable);
    }



    /**
     * Does nothing until a TextView is assigned to the field.
     */
    private void writeView(String msg){
        if(null != textView){
            textView.setText(msg);
        }
    }
    public static void coverView(TextView textView,String msg){
        textView.setText(msg);
    }
    /**
     * Keeps the existing text and adds msg on a new line below it.
     */
    public static void addView(TextView textView,String msg){
        textView.setText(textView.getText()+"\n"+msg);
    }
    /**
     * Levels 0 to 4 map to verbose, debug, info, warn and error; any other level skips Log but
     * still writes the file. Each file line is the timestamp, four spaces, the tag, four spaces,
     * the message and a newline.
     */
    private void log(String tag,String msg,int level) {
        switch (level) {
            case 0:
                Log.v(tag, msg);
                break;
            case 1:
                Log.d(tag, msg);
                break;
            case 2:
                Log.i(tag, msg);
                break;
            case 3:
                Log.w(tag, msg);
                break;
            case 4:
                Log.e(tag, msg);
                break;
        }
        writeInternalStorage(getTimeToString(getCurrentTime())+"    "+tag+"    "+msg+"\n");
    }
    private void writeInternalStorage(String content) {
        // Overwrite the log file once it grows past the size limit, otherwise append
        int mode = context.getFileStreamPath("bt_log.txt").length() > MEMORY_LOG_FILE_MAX_SIZE ?
                Context.MODE_PRIVATE : Context.MODE_APPEND;
        // The mode is chosen before this check, so null content returns without touching the file.
        // Open or write errors are printed and swallowed.
        if (content == null) {return;}
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("bt_log.txt", mode);
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    /**
     * Reads bt_log.txt in 1 KiB chunks and decodes it with the platform default charset. The text
     * is added only after the whole file is read, so a missing file or a failed read returns an
     * empty string.
     */
    public String showLog() {
        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = context.openFileInput("bt_log.txt");
            byte[] b = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int length=0;
            while ((length = fis.read(b)) != -1) {
                bos.write(b, 0, length);
            }
            sb.append(bos.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
    public static long getCurrentTime(){
        Date date = new Date();
        return date.getTime();
    }
    /**
     * Uses the pattern yyyy-MM-dd HH:mm:ss in the default time zone, with a new formatter each
     * call.
     */
    public static String getTimeToString(long currentTime){
        Date date = new Date(currentTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }
}
