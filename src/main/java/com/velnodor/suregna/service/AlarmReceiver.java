/*
 * Receives alarm broadcasts and, for the notification action only, passes a type read from the
 * extras to NotificationUtil.sendNotification. The test type is the default when the extras or the
 * key are missing. A private method can also post a notification that opens the splash screen,
 * using the context saved by onReceive.
 */
package com.velnodor.suregna.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.framework.utils.NotificationUtil;
import com.bramefen.generalutil.TimeUtil;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Set on each onReceive, and the private sendNotification reads it, so that method only works
	 * after a broadcast has been received.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("ALARM", "onReceive: AlarmReceiver");
		this.context = context;
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		int type = NotificationUtil.TYPE_TEST;
		// Broadcasts with any other action are ignored.
		if (NotificationUtil.NOTIFICATION_ACTION.equals(action)) {
			if (bundle != null)
				type = bundle.getInt("notification_type", NotificationUtil.TYPE_TEST);
			NotificationUtil.sendNotification(context, type);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void sendNotification() {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);

		Intent startIntent = new Intent(context, SplashScreenActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				R.string.app_name, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = builder
				.setContentTitle(context.getString(R.string.notification_title))
				.setContentText(context.getString(R.string.notification_text))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(contentIntent)
				.setWhen(TimeUtil.getCurrentTime()).getNotification();

		// Icon, ticker, sound and auto-cancel are set on the built notification object;
		// auto-cancel removes it when tapped.
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = context
				.getString(R.string.notification_text);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(R.string.app_name, notification);
	}

}
