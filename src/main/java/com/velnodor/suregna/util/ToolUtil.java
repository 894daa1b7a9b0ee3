/*
 * Static helpers shared across the app: builders for CustomDialog, ProgressDialog and AlertDialog
 * windows, conversions between date strings, Timestamps and minute-of-day integers, and reminder
 * scheduling. Reminders take two forms: exact AlarmManager broadcasts to AlarmReceiver, kept apart
 * by their PendingIntent request codes, and calendar events. For calendar events,
 * sendAlarmByPlanTime and sendAlarmByCalendar choose a plan time from HomeService and pass it to
 * calendarRemind. The calendar methods share event ids read through SpUtil under "calendarTest"
 * and "calendarPeriod1" to "calendarPeriod3". They use these ids to delete an earlier event before
 * adding one, or, in calendarDeleteAll, to clear them all.
 */
package com.velnodor.suregna.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.AlarmManagerCompat;

import com.selledor.service.utils.BaseUtil;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.calendar.CalendarEvent;
import com.velnodor.suregna.calendar.CalendarProviderManager;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.custom.CustomDialog;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.utils.NotificationUtil;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.service.AlarmReceiver;
import com.bramefen.generalutil.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and the class declares no fields, so calls share no state except the
 * shared preferences, calendar entries and alarms they write.
 */
public class ToolUtil extends BaseUtil {

    /**
     * 只有一个按钮的对话框
     *
     * @param context      上下文对象
     * @param title        标题
     * @param content      内容
     * @param btnName      按钮名称
     * @param clickListner 按钮监听
     */
    public static CustomDialog buildDialog(Context context, String title, String content, String btnName, View.OnClickListener clickListner) {
        // The two null arguments leave out the second button, so only btnName with clickListner is
        // shown; the false and true flags are the same as in the two-button form.
        return new CustomDialog(context, false, true, title, content, null, null, btnName, clickListner);
    }

    /**
     * 有两个按钮的对话框
     *
     * @param context          上下文对象
     * @param title            标题
     * @param content          内容
     * @param confirmBtnName   确认按钮名称
     * @param confirmListner   确认按钮监听
     * @param cancelBtnName    取消按钮名称
     * @param cancelClickner   取消按钮监听
     */
    public static CustomDialog buildDialog(Context context, String title, String content, String confirmBtnName, View.OnClickListener confirmListner, String cancelBtnName, View.OnClickListener cancelClickner) {
        // Same flags as the one-button form, with both button names and both listeners filled in.
        return new CustomDialog(context, false, true, title, content, confirmBtnName, confirmListner, cancelBtnName, cancelClickner);
    }

    /**
     * 创建进度对话框
     *
     * @param context 上下文对象
     */
    public static ProgressDialog buildProgressDialog(Context context) {
        // No title; the message comes from the process_dialog_msg string resource.
        return buildProgressDialog(context, null, context.getString(R.string.process_dialog_msg));
    }

    /**
     * 创建进度对话框
     *
     * @param context 上下文对象
     * @param title   标题
     * @param content 内容
     */
    public static ProgressDialog buildProgressDialog(Context context, String title, String content) {
        // ProgressDialog.show builds and displays the dialog at once; true makes the spinner
        // indeterminate and false stops the back key from cancelling it, so the caller must
        // dismiss the returned dialog.
        return ProgressDialog.show(context, title, content, true, false);
    }

    /**
     * Inflates dialog_tip into an alert with a fixed title and the launcher icon.
     * checkedChangeListener receives the checkbox state from that layout, position handles the OK
     * button, and the cancel button only dismisses. Unlike the title/content builders below, this
     * dialog keeps the default cancelable setting.
     */
    public static AlertDialog buildAlertDialog(Activity activity, CompoundButton.OnCheckedChangeListener checkedChangeListener, DialogInterface.OnClickListener position, String tipText) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View tipview = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipTextView = (TextView) tipview.findViewById(R.id.textView_tip);
        tipTextView.setText(tipText);
        dialog.setView(tipview);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("注意");
        CheckBox checkBox = (CheckBox) tipview.findViewById(R.id.checkBox_tip);
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
        dialog.setPositiveButton(activity.getString(R.string.dialog_ok), position);
        dialog.setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialog.create();
    }

    public static AlertDialog buildAlertDialog(final Context context, String title, String content) {
        // The OK button only closes the dialog; this matters because the dialog built below cannot
        // be cancelled by the back key or an outside touch.
        return buildAlertDialog(context, title, content, context.getString(R.string.dialog_ok), buildDismissDialogListener());
    }

    public static AlertDialog buildAlertDialog(final Context context, String title, String content, String confirmBtnName, DialogInterface.OnClickListener confirmClick) {
        // Passing null for the cancel name makes the full builder leave out the negative button.
        return buildAlertDialog(context, title, content, confirmBtnName, confirmClick, null, null);
    }

    public static AlertDialog buildPermissionAlertDialog(final Context context, String title, String content, String confirmBtnName,  DialogInterface.OnClickListener confirmClick) {
        // The negative button carries the fixed label "拒绝" and only dismisses; confirmClick
        // handles the positive one.
        return buildAlertDialog(context, title, content, confirmBtnName, confirmClick, "拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Full builder that every title/content AlertDialog overload ends up calling.
     */
    public static AlertDialog buildAlertDialog(final Context context, String title, String content, String confirmBtnName, DialogInterface.OnClickListener confirmClick, String cancelBtnName, DialogInterface.OnClickListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setIcon(R.drawable.warning);
        // A null or empty button name leaves that button out, so callers choose which buttons
        // appear by passing names.
        if (confirmBtnName != null && !confirmBtnName.equals("")) {
            builder.setPositiveButton(confirmBtnName, confirmClick);
        }
        if (cancelBtnName != null && !cancelBtnName.equals("")) {
            builder.setNegativeButton(cancelBtnName, cancelClick);
        }
        AlertDialog alertDialog = builder.create();
        // With cancel turned off, back key presses and outside touches are ignored, so the dialog
        // closes only through its buttons or a dismiss call from the caller.
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    /**
     * 创建自定义的AlertDialog
     *
     * @param context   上下文对象
     * @param message   显示的信息
     */
    public static AlertDialog buildAlertDialogSimple(final Context context, String message, DialogInterface.OnClickListener clickItem, boolean showOneButton) {
        // With one button only OK is shown, wired to clickItem; otherwise clickItem stays on OK
        // and a cancel button that only dismisses is added.
        if (showOneButton) {
            return buildAlertDialog(context, context.getString(R.string.dialog_title_hint), message, context.getString(R.string.dialog_ok), clickItem);
        } else {
            return buildAlertDialog(context, context.getString(R.string.dialog_title_hint), message, context.getString(R.string.dialog_ok), clickItem, context.getString(R.string.dialog_cancel), buildDismissDialogListener());
        }
    }

    /**
     * Returns a fresh listener on each call that closes whichever dialog fired it.
     */
    private static DialogInterface.OnClickListener buildDismissDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    /**
     * Formats in the device's default time zone, so the same millisecond value can give a
     * different day on devices set to other zones.
     */
    public static String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);

    }

    /**
     * Returns 0 when date is null or does not match yyyy-MM-dd; otherwise returns the millisecond
     * value of midnight at the start of that day in the default time zone.
     */
    public static long getDateTolong(String date) {
        long time = 0;
        try {
            if (date != null) {
                SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd");
                Date d = sf1.parse(date);
                time = d.getTime();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 画面  时间转换成字符
     */
    public static String getTimeToString(Timestamp timestamp) {
        // A null timestamp falls back to the current time instead of failing.
        Date date = null;
        if (timestamp != null) {
            date = new Date(timestamp.getTime());
        } else
            date = new Date();

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sf.format(date);

    }

    /**
     * progerss dialog
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        // Same behaviour as buildProgressDialog with a title and content: shown at once,
        // indeterminate and not cancelable.
        return ProgressDialog.show(context, title, message, true, false);
    }

    /**
     * 结果说明里删除"_"及其后的内容
     */
    public static String getResultSuggest(String acidResistanceMicroscopy) {
        // Null is returned unchanged.
        if (acidResistanceMicroscopy == null) {
            return acidResistanceMicroscopy;
        } else {
            // Keeps only the text before the first underscore, e.g. "A_B_C" gives "A"; text
            // without an underscore comes back as it is.
            if (acidResistanceMicroscopy.indexOf("_") != -1) {
                return acidResistanceMicroscopy.split("_")[0];
            } else {
                return acidResistanceMicroscopy;
            }
        }
    }

    /*
     * 获取当前程序的版本号
     */
    public static String getVersionName(Context context) {
        //获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            // Flags 0 asks for basic package info only; versionName is read from the app's own
            // package.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the app's own package is not found, in which case the caller gets
        // null.
        return null;

    }

    public static String createFile(String craftType) {
        // Starts from a fixed path; when external storage is mounted, that path is replaced by the
        // same folder name under the reported external storage directory.
        File crafDir = new File("/storage/emulated/0/" + craftType);
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            crafDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + craftType);
        }
        // mkdir creates only the last folder level, and the path is returned whatever mkdir
        // reports.
        if (!crafDir.exists()) {
            crafDir.mkdir();
        }
        return crafDir.getPath();
    }

    /**
     * Reads a text file decoded as GBK and returns its content re-encoded as GBK bytes.
     */
    public static byte[] readTxtFile(String strFilePath) {
        byte[] buffer = null;
        String path = strFilePath;
        try {
            File file = new File(path);
            // 判断文件是否存在
            if (file.isFile() && file.exists()) {
                InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "GBK");
                BufferedReader br = new BufferedReader(isr);
                String lineTxt = null;
                StringBuilder sb = null;
                // readLine drops "\n" and "\r\n" alike, so a file holding "a\r\nb\n" comes back as
                // "a\nb": line endings become "\n" and a trailing newline is lost. Each line is
                // also printed to standard output.
                while ((lineTxt = br.readLine()) != null) {
                    System.out.println(lineTxt);
                    // Lines are joined with "\n" and the text is encoded back as GBK. A missing
                    // file, an empty file or a read error gives null.
                    if (sb == null) {
                        sb = new StringBuilder();
                    } else {
                        sb.append('\n');
                    }
                    sb.append(lineTxt);
                }
                // sb stays null when no line was read, so an empty file returns null, the same as
                // a missing file.
                if (sb != null) {
                    buffer = sb.toString().getBytes("GBK");
                }
                isr.close();
            } else {
                System.out.println("找不到指定的文件");
            }
        } catch (Exception e) {
            System.out.println("读取文件内容出错");
            e.printStackTrace();
        }
        return buffer;

    }

    /**
     * Appends the fixed suffix "6061" to the reagent's stored barcode; nothing else is checked.
     */
    public static String getAutoBarCode(BaseReagent baseReagent) {
        return baseReagent.getReagentBarcode() + "6061";
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may turn off; ON_AFTER_RELEASE
     * affects the screen timeout when the lock is released.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context
            .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "suregna");
        }
        if (wakeLock != null) {
            // acquire has no timeout, so the lock stays held until releaseWakeLock is called with
            // the returned object, which the caller owns. The method returns null when the
            // PowerManager is unavailable.
            wakeLock.acquire();
            LogUtil.e("AAAAAAAAAA", "wake lock");
        }
        return wakeLock;
    }

    /**
     * Accepts null so callers can pass the result of acquireWakeLock straight in. Wake locks count
     * acquisitions by default, so each acquire needs its own release.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            wakeLock.release();
            LogUtil.e("AAAAAAAAAA", "release lock");
        }
    }

    /**
     * 判断服务是否开启
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
            .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
            .getRunningServices(200);
        // An empty list returns false at once; the loop below would give the same answer.
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            // className must be the fully qualified class name, because it is compared with
            // ComponentName.getClassName.
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static void setFragmentFlag(Context context, int flag) {
        // The private preferences file and its key share the name "fragmentFlag"; commit writes
        // synchronously before returning.
        SharedPreferences preferences = context.getSharedPreferences("fragmentFlag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("fragmentFlag", flag).commit();
    }


    public static String getTimestampToString(Timestamp timestamp) {
        // The pattern gives the date and time to the minute, without seconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = "";
        try {
            // Any exception, such as one from a null timestamp, is printed and the method returns
            // an empty string; the two methods below behave the same way.
            date = simpleDateFormat.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getTimestampTochainString(Timestamp timestamp) {
        // Two-digit month and day with 24-hour time, without the year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm");
        String date = "";
        try {
            date = simpleDateFormat.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }


    public static String getTimestampTochainString2(Timestamp timestamp) {
        // Month and day without leading zeros, each followed by a Chinese unit character, then
        // 24-hour time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M月d日 HH:mm");
        String date = "";
        try {
            date = simpleDateFormat.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * Turns a minute-of-day count into a time on today's date: 390 gives hour 6 and minute 30,
     * since the variable named day holds hours. Values of 1440 and above roll into later days,
     * because Calendar is lenient by default.
     */
    public static String minuteValGetHoreTime(int timeVal) {
        int day = timeVal / 60;
        int minute = timeVal % 60;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, day);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // The milliseconds of the current instant are not cleared, so dividing by 1000 truncates
        // them before getTimeStr turns the seconds back into milliseconds.
        Date day2 = calendar.getTime();
        return getTimeStr(Long.valueOf(day2.getTime() / 1000).intValue());
    }

    /**
     * 将秒级时间转为时分字符串
     *
     * @param time 需要转化的时间（秒）
     */
    private static String getTimeStr(int time) {
        // Widens to long before multiplying by 1000, so the product cannot overflow an int.
        return TimeUtil.getTimeHm(Long.valueOf(time) * 1000);
    }

    /**
     * Both helpers read fields in the default time zone.
     */
    private static int getHour(Date callBackTime) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(callBackTime);
        return ca.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date callBackTime) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(callBackTime);
        return ca.get(Calendar.MINUTE);
    }

    public static int getHoreTimeReturnMinuteVal(String genderDate) {
        // Returned unchanged when parsing or the zone conversion throws; in the hour*60+minute
        // scale below, 390 reads as 06:30.
        int minuteValue = 390;
        try {
            Date date = null;
            if (genderDate != null) {
                // "HH:mm" parses to that time on the epoch day in the default zone; a null input
                // leaves date null when it is handed to TimeUtil.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                date = format.parse(genderDate);
            }
            // The date is formatted by TimeUtil.getDateTime, shifted by TimeUtil.fromBeijingZone
            // and parsed again with the full pattern. Only the hour and minute of the result are
            // kept, so its day part is ignored.
            String dateStr = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(date));
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date2 = sf.parse(dateStr);
            int hour = getHour(date2);
            int minute = getMinute(date2);
            // For example, a converted time of 08:15:00 gives 8*60+15 = 495; the variable named
            // day holds the minutes from whole hours.
            int day = hour * 60;
            minuteValue = day + minute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minuteValue;
    }

    /**
     * 定时发送消息
     */
    public static void sendAlarm(Context context) {
        // Schedules the alarm for the next plan; when there is no next plan, no alarm is set and
        // an alarm already set under this request code is not cancelled.
        CurrentPeriodTestDataService tService = new CurrentPeriodTestDataService(context);
        TestPlanResult currentPlanResult = tService.getNextTestPlanResult();
        Timestamp planTime = null;
        if (currentPlanResult != null) {
            planTime = currentPlanResult.getPlanTime();
        }
        Log.e("ALARM", "sendAlarm " + planTime);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(NotificationUtil.NOTIFICATION_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("notification_type", NotificationUtil.TYPE_TEST);
        // R.string.app_name serves as the request code. With FLAG_UPDATE_CURRENT, a later call
        // reuses the same PendingIntent, so setting the alarm again replaces the earlier one.
        // sendAlarmNewPeriod and sendAlarmTest use codes 1 and 2, which keeps their alarms
        // separate.
        PendingIntent pi = PendingIntent.getBroadcast(context, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (planTime != null) {
            // Fires AppConfig.ALARM_TIME seconds before the plan time, multiplied by 1000 to get
            // milliseconds.
            long triggerAtTime = TimeUtil.getDataTimeToLong(planTime) - AppConfig.ALARM_TIME * 1000;//触发时间，毫秒为单位
            LogUtil.i("sendAlarm", "提醒时间:" + TimeUtil.getDateTime(triggerAtTime));
            // setExact with RTC_WAKEUP fires at a wall-clock time and wakes the device.
            AlarmManagerCompat.setExact(am, AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
        }
    }

    /**
     * 定时发送新经期提醒
     */
    public static void sendAlarmNewPeriod(Context context, long triggerAtTime) {
        // triggerAtTime is an absolute wall-clock time in milliseconds supplied by the caller.
        Log.e("ALARM", "sendAlarmNewPeriod: ");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(NotificationUtil.NOTIFICATION_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("notification_type", NotificationUtil.TYPE_NEW_PERIOD);
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManagerCompat.setExact(am, AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
    }

    /**
     * 5秒后发送测试消息
     */
    public static void sendAlarmTest(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(NotificationUtil.NOTIFICATION_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("notification_type", NotificationUtil.TYPE_TEST);
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires five seconds from now with the same type extra as sendAlarm but its own request
        // code, so it does not replace the plan alarm.
        AlarmManagerCompat.setExact(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000, pi);
    }


    /**
     * 按计划中的检测时间设置日历提醒
     */
    public static void sendAlarmByPlanTime(Context context) {
        // A logged-in user is needed for the last must-test day check below; without one no
        // reminder is set.
        UserInfo user = BaseApplication.getUserInfo();
        if (user == null) return;
        HomeService tService = new HomeService(context.getApplicationContext());
        Timestamp planTime = null;
        List<TestPlanResult> resultPlanList = tService.getResultPlanAll();
        // Picks the earliest plan time that is at most 24 hours in the past, among plans whose
        // stage has a test type and whose status is not 1.
        for (TestPlanResult planResult : resultPlanList) {
            Log.e("ALARM", "sendAlarmByPlanTime:status " + planResult.getStatus() + "==" + planResult.getPlanTime().toString());
            // 跳过状态为1的计划
            if (planResult.getStatus() == 1) continue;
            TestPlanStage planStage = planResult.getTestPlanStage();
            if (planStage != null && planStage.getBaseTestType() != null) {
                Log.e("ALARM", "sendAlarmByPlanTime:type " + planStage.getBaseTestType().getTestTypeEnName());
                //胚胎 不需要提示
                if ("embryo".equals(planStage.getBaseTestType().getTestTypeEnName())) {
                    return;
                }
                // 取未过期超过一天的最早计划时间
                if (planTime == null) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms. With the clock at noon, a plan 30 hours
                    // ago is skipped, one 18 hours ago is kept, and a plan tomorrow does not
                    // replace it, since only earlier times win.
                    if (System.currentTimeMillis() - planResult.getPlanTime().getTime() > 24 * 60 * 60 * 1000)
                        continue;
                    planTime = planResult.getPlanTime();
                } else {
                    // The stored time is replaced only by an earlier time that also lies inside
                    // the 24-hour window, so among eligible plans the result does not depend on
                    // list order.
                    if (planTime.after(planResult.getPlanTime()) && (System.currentTimeMillis() - planResult.getPlanTime().getTime() <= 24 * 60 * 60 * 1000)) {
                        planTime = planResult.getPlanTime();
                    }
                }
            }
        }

        // No eligible plan means no reminder.
        if (planTime == null)
            return;
        // 计划时间晚于最后必测日则不提醒
        if (planTime.getTime() > user.getLastMustTestDay())
            return;

        // 排卵阶段已有结果码133时不提醒
        List<TestDataStage> stageList = tService.getStageDataAll();
        // Only the first layegg stage with status 1 is examined; when there is none, dataResults
        // stays null and the code check is skipped.
        List<TestDataResult> dataResults = null;
        for (TestDataStage dataStage : stageList) {
            if (dataStage.getStatus() != 1) continue;
            if (dataStage.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("layegg")) {
                dataResults = tService.getResultDataList(dataStage);
                break;
            }
        }
        if (dataResults != null) {
            for (TestDataResult dataResult : dataResults
                ) {
                if (dataResult.getServerCode() == 133) {
                    return;
                }
            }
        }

        // calendarRemind goes through the calendar provider; any exception it throws is logged and
        // does not reach the caller.
        try {
            calendarRemind(context, planTime.getTime());
        } catch (Exception e) {
            LogUtil.e("alarm", "设置测试提醒失败" + e.getMessage());
        }

        Log.e("ALARM", "sendAlarmByPlanTime " + planTime);
    }


    /**
     * 按计划中的排卵检测时间设置日历提醒
     */
    public static void sendAlarmByCalendar(Context context) {
        // Uses the same earliest-within-24-hours choice as sendAlarmByPlanTime, but only for
        // layegg plans and without the user, embryo, last-test-day or result-code checks.
        HomeService tService = new HomeService(context.getApplicationContext());
        Timestamp planTime = null;
        List<TestPlanResult> resultPlanList = tService.getResultPlanAll();
        for (TestPlanResult planResult : resultPlanList) {
            Log.e("ALARM", "sendAlarmByCalendar: " + planResult.getStatus());
            // 跳过状态为1的计划
            if (planResult.getStatus() == 1) continue;
            TestPlanStage planStage = planResult.getTestPlanStage();
            if (planStage != null && planStage.getBaseTestType() != null) {
                // 只提醒排卵
                if ("layegg".equals(planStage.getBaseTestType().getTestTypeEnName())) {
                    if (planTime == null) {
                        if (System.currentTimeMillis() - planResult.getPlanTime().getTime() > 24 * 60 * 60 * 1000)
                            continue;
                        planTime = planResult.getPlanTime();
                    } else {
                        if (planTime.after(planResult.getPlanTime()) && (System.currentTimeMillis() - planResult.getPlanTime().getTime() <= 24 * 60 * 60 * 1000)) {
                            planTime = planResult.getPlanTime();
                        }
                    }
                }
            }
        }
        Log.e("ALARM", "sendAlarmByCalendar " + planTime);
        if (planTime != null) {
            // Not wrapped in try, so exceptions from the calendar provider reach the caller.
            calendarRemind(context, planTime.getTime());
        }
    }


    /**
     * Builds one test reminder event that runs for ten minutes from planTime; the 5 is passed to
     * CalendarEvent as given.
     */
    private static void calendarRemind(Context context, long planTime) {
        CalendarEvent calendarEvent = new CalendarEvent("塑孕提醒您，到了检测排卵的时间啦，请开始检测吧",
            "如超时未检测将出现漏测提醒，请合理安排时间！",
            "塑孕及时检测通知", planTime, planTime + 10 * 60 * 1000, 5, null);
        Log.e("ALARM", "calendarRemind: 111===" + TimeUtil.getDate(planTime));
        // 已存在相同开始时间的事件则不再添加
        List<CalendarEvent> eventList = CalendarProviderManager.queryAccountEvent(context, CalendarProviderManager.obtainCalendarAccountID(context));
        // Skips adding when any event in the app's calendar account already starts at exactly the
        // same millisecond, so repeated calls for one plan time add nothing.
        if (eventList != null) {
            for (CalendarEvent event : eventList
                ) {
                if (event.getStart() == planTime) {
                    return;
                }
            }
        }
        Log.e("ALARM", "calendarRemind: 222");
        // The event whose id is stored under "calendarTest" is deleted first, so the previous test
        // reminder is removed before a new one is added.
        String eventId = SpUtil.getString("calendarTest");
        if (eventId != null) {
            CalendarProviderManager.deleteCalendarEvent(context.getApplicationContext(), Long.parseLong(eventId));
        }
        // The key matches the one read above and the one cleared by calendarDeleteAll.
        int result = CalendarProviderManager.addCalendarEvent(context, calendarEvent, "calendarTest");
        Log.e("ALARM", "calendarRemind: " + result);
        // A result of 0 shows a success toast, -1 triggers one more attempt whose result is not
        // reported, and -2 reports missing calendar permission; any other code does nothing.
        if (result == 0) {//如果添加日历成功，返回0
            Toast.makeText(context, "设置测试提醒成功", Toast.LENGTH_SHORT).show();
        } else if (result == -1) {//添加日历失败，重试一次
            result = CalendarProviderManager.addCalendarEvent(context, calendarEvent, "calendarTest");
        } else if (result == -2) {
            Toast.makeText(context, "用户未允许权限，设置测试提醒失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the events whose ids are stored under the test key and the three period keys; keys
     * with no stored id are skipped.
     */
    public static void calendarDeleteAll(Context context) {
        String eventId = SpUtil.getString("calendarTest");
        if (eventId != null) {
            CalendarProviderManager.deleteCalendarEvent(context.getApplicationContext(), Long.parseLong(eventId));
        }
        eventId = SpUtil.getString("calendarPeriod1");
        if (eventId != null) {
            CalendarProviderManager.deleteCalendarEvent(context.getApplicationContext(), Long.parseLong(eventId));
        }
        eventId = SpUtil.getString("calendarPeriod2");
        if (eventId != null) {
            CalendarProviderManager.deleteCalendarEvent(context.getApplicationContext(), Long.parseLong(eventId));
        }
        eventId = SpUtil.getString("calendarPeriod3");
        if (eventId != null) {
            CalendarProviderManager.deleteCalendarEvent(context.getApplicationContext(), Long.parseLong(eventId));
        }
    }

    public static void calendarRemindNewPeriod(Context context, long planTime, String key) {
        // Same ten-minute event shape as calendarRemind, with 0 in place of 5.
        CalendarEvent calendarEvent = new CalendarEvent("塑孕提醒您，来月经请记录经期",
            "输入末次月经开始新的检测计划吧！",
            "塑孕来月经通知", planTime, planTime + 10 * 60 * 1000, 0, null);
        // 已存在相同开始时间的事件则不再添加
        List<CalendarEvent> eventList = CalendarProviderManager.queryAccountEvent(context, CalendarProviderManager.obtainCalendarAccountID(context));
        // Same exact-start check as calendarRemind.
        if (eventList != null) {
            for (CalendarEvent event : eventList
                ) {
                if (event.getStart() == planTime) {
                    return;
                }
            }
        }

        // key selects the slot, so reminders under different keys, such as the three period keys
        // cleared by calendarDeleteAll, are replaced independently; the result of the add is
        // ignored.
        String eventId = SpUtil.getString(key);
        if (eventId != null) {
            CalendarProviderManager.deleteCalendarEvent(context.getApplicationContext(), Long.parseLong(eventId));
        }
        CalendarProviderManager.addCalendarEvent(context, calendarEvent, key);
    }
}
