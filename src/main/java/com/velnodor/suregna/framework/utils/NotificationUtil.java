/*
 * Builds and posts local notifications on one shared channel, CHANNEL_ID, which createChannel
 * registers and which every builder here names. On Android 8.0 and later a notification on an
 * unregistered channel is not shown, so createChannel must run first. Three send methods post
 * fixed messages under fixed ids. Posting with an id already in use replaces that notification, so
 * the ids decide which messages can appear side by side.
 */
package com.velnodor.suregna.framework.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.SplashScreenActivity;

public class NotificationUtil {

    /**
     * Serves as the channel id in createChannel and in every builder; changing it registers a new
     * channel rather than renaming the old one.
     */
    public static String CHANNEL_ID = "新消息通知";

    public static String NOTIFICATION_ACTION = "con.velnodor.suregna.ACTION_ALARM";

    /**
     * Type codes for sendNotification(Context, int); any value other than TYPE_NEW_PERIOD gets the
     * ovulation-test text.
     */
    public static int TYPE_TEST = 1;

    public static int TYPE_NEW_PERIOD = 2;

    /**
     * 创建渠道  8.0的必须条件
     */
    public static void createChannel(Context context){
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // On 8.0 and later IMPORTANCE_DEFAULT governs how the notification interrupts, and the
        // builders' setPriority is ignored; creating an existing channel again only updates its
        // name and description.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "塑孕测试通知", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("排卵和HCG检测提醒通知");
        notificationManager.createNotificationChannel(notificationChannel);
        Log.e("ALARM", "setNotificationChannel ");
    }

    public static void sendNotification(Context context){
        Log.e("ALARM", "sendNotification ");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle("tongzhi biaoti")
                .setContentText("tongzhi  miaoshu ")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Id 1001 is shared with the non-test branch of sendNotification(Context, int), so either
        // call replaces the other's notification.
        notificationManagerCompat.notify(1001, builder.build());
    }

    public static void sendNotificationReceiver(Context context){
        Log.e("ALARM", "sendNotification ");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle("闹钟定时提醒")
                .setContentText("通过闹钟定时任务发送广播，然后进行提醒")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Id 1002 is used by no other method here, so this notification stands beside the others.
        notificationManagerCompat.notify(1002, builder.build());
    }

    /**
     * Text and id are chosen separately: type 2 gives the new-period text with id 1001, type 1 the
     * ovulation text with id 1000, and type 5 the ovulation text with id 1001.
     */
    public static void sendNotification(Context context, int type){
        Log.e("ALARM", "sendNotification: "+ Build.VERSION.SDK_INT);
        String title;
        String content;
        if(type == TYPE_NEW_PERIOD){
            title = "来月经请记录经期";
            content = "输入末次月经开始新的检测计划吧！";
        }else{
            title = "到了检测排卵的时间啦，请开始检测吧";
            content = "如超时未检测将出现漏测提醒，请合理安排时间！";
        }

        Intent intent = new Intent(context, SplashScreenActivity.class);
        // With CLEAR_TOP, if SplashScreenActivity is already in the task, the activities above it
        // are finished rather than another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT makes repeated calls reuse one
        // PendingIntent and overwrite its extras rather than create new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // The when timestamp comes from a TimeUtil in another package, not the one in this
        // package.
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setWhen(com.bramefen.generalutil.TimeUtil.getCurrentTime())
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);//8.0以下设置优先级生效
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if(type == TYPE_TEST){
            notificationManagerCompat.notify(1000, builder.build());
        }else{
            notificationManagerCompat.notify(1001, builder.build());
        }
    }
}
