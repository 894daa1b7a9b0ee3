/*
 * Sends each message to Android Logcat at the chosen level and, unless file output is turned off,
 * also appends it as a timestamped line to a log file. Every public level method passes a fixed
 * level number into the private log method, which picks the matching Log call and then calls
 * printToFile. If a Context is given, the line goes to app-private storage, and the file is
 * deleted first when it is over the size limit. Without a Context, it goes to folderName/fileName
 * under external storage through FileUtil. Exceptions thrown while writing the file are caught and
 * reported to Log.e.
 */
package com.bramefen.generalutil;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class LogUtil {
    private String fileName = "log.txt";
    private String folderName = "log_general";
    /**
     * Limit in bytes, 10 * 1024 * 1024 = 10,485,760, checked against the file's current length
     * before each write.
     */
    private int memory_log_file_max_size = 10 * 1024 * 1024;
    private boolean isPrintFile = true;
    private Context mContext;

    public LogUtil() {

    }

    public LogUtil(String folderName, String fileName) {
        this.fileName = fileName;
        this.folderName = folderName;
    }

    /**
     * Only this constructor sets a Context, and that makes file output go to app-private storage
     * instead of the external storage path.
     */
    public LogUtil(String folderName, String fileName, Context context) {
        this.fileName = fileName;
        this.folderName = folderName;
        this.mContext = context;
    }

    /**
     * Every public level method passes a fixed number (v 0, d 1, i 2, w 3, e 4); the overloads
     * without a Throwable pass null.
     */
    public void i(String tag, String message) {
        log(2, tag, message, null);
    }

    public void e(String tag, String message) {
        log(4, tag, message, null);
    }

    public void w(String tag, String message) {
        log(3, tag, message, null);
    }

    public void v(String tag, String message) {
        log(0, tag, message, null);
    }

    public void d(String tag, String message) {
        log(1, tag, message, null);
    }

    public void i(String tag, String message, Throwable throwable) {
        log(2, tag, message, throwable);
    }

    public void e(String tag, String message, Throwable throwable) {
        log(4, tag, message, throwable);
    }

    public void w(String tag, String message, Throwable throwable) {
        log(3, tag, message, throwable);
    }

    public void v(String tag, String message, Throwable throwable) {
        log(0, tag, message, throwable);
    }

    public void d(String tag, String message, Throwable throwable) {
        log(1, tag, message, throwable);
    }

    private void log(int level, String tag, String message) {
        log(level, tag, message, null);
    }

    // Levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 error
    private void log(int level, String tag, String message, Throwable throwable) {
        // A level outside 0 to 4 matches no case, so nothing reaches Logcat, but the line is still
        // written to the file below.
        switch (level) {
            case 0:
                if (throwable == null) {
                    Log.v(tag, message);
                } else {
                    Log.v(tag, message, throwable);
                }
                break;
            case 1:
                if (throwable == null) {
                    Log.d(tag, message);
                } else {
                    Log.d(tag, message, throwable);
                }
                break;
            case 2:
                if (throwable == null) {
                    Log.i(tag, message);
                } else {
                    Log.i(tag, message, throwable);
                }
                break;
            case 3:
                if (throwable == null) {
                    Log.w(tag, message);
                } else {
                    Log.w(tag, message, throwable);
                }
                break;
            case 4:
                if (throwable == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, throwable);
                }
                break;
        }

        // File writing is wrapped so that a storage failure is logged rather than thrown back to
        // the caller of i, e, w, v or d.
        try {
            if (isPrintFile) {
                printToFile(tag, message);
            }
        } catch (Exception e) {
            Log.e("s", "log: " + e.getMessage());
        }
    }

    private void printToFile(String tag, String message) {
        // Timestamp, tag and message are joined by four spaces; the Throwable is not included in
        // the file line.
        String log = TimeUtil.getDateTime(TimeUtil.getCurrentTime()) + "    " + tag + "    " + message;

        if (mContext != null) {

            // Same location that openFileOutput writes to, so this length measures the log being
            // appended.
            File file = new File(mContext.getFilesDir(), fileName);

            // Over the limit, the file is removed so that the append below starts a fresh file;
            // with the default limit, a 10,485,761-byte file is deleted before the write.
            if (file.length() > memory_log_file_max_size) {
                file.delete();
            }

            FileOutputStream outputStream = null;
            try {
                outputStream = mContext.openFileOutput(fileName, Context.MODE_APPEND);
            } catch (IOException e) {
                e.printStackTrace();
                // If the stream cannot be opened, this line is dropped without retrying.
                return;
            }

            PrintStream printStream = null;
            try {
                printStream = new PrintStream(outputStream);
                printStream.println(log);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (printStream != null) {
                    printStream.close();
                }
                // outputStream is closed here even when the PrintStream was never created.
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Path is the external storage root, then folderName, then fileName, joined with the
            // platform separator.
            File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + folderName + File.separator + fileName);

            // Uses the same size test as the internal branch: the last argument to
            // writeExternalStorage is false once the file exceeds the limit, and true otherwise.
            if (file.length() > memory_log_file_max_size) {
                FileUtil.writeExternalStorage(file, log, false);
            } else {
                FileUtil.writeExternalStorage(file, log, true);
            }
        }


    }

    /**
     * Size is in bytes and is compared with the file length on each write.
     */
    public void setFileMaxSize(int size) {
        this.memory_log_file_max_size = size;
    }

    /**
     * Passing false stops only file writing; Logcat output continues.
     */
    public void setPrintFile(boolean b) {
        this.isPrintFile = b;
    }

}
