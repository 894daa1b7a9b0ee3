/*
 * Factory screen with three buttons that fire the reminder paths directly: an immediate
 * notification, a test alarm and the calendar reminders, each handed to NotificationUtil or
 * ToolUtil. The notification channel is created first, on Android O and later only, so that the
 * notification has a channel to post to.
 */
package com.velnodor.factory;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.framework.utils.NotificationUtil;
import com.velnodor.suregna.util.ToolUtil;

/**
 * Factory screen for trying the reminders: a notification now, the alarm in 5 s, the calendar
 * reminders of the plan.
 */
public class NotificationTestActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_test);
        // From API 26 a notification must name an existing channel, so the channel is made before
        // any button can send one; older versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createChannel(this);
        }
        findViewById(R.id.btnNotification).setOnClickListener(this);
        findViewById(R.id.btnAlarm).setOnClickListener(this);
        findViewById(R.id.btnCalendar).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; a click from any other view falls through and does nothing.
        switch (v.getId()) {
            case R.id.btnNotification:
                NotificationUtil.sendNotification(this);
                break;
            case R.id.btnAlarm:
                ToolUtil.sendAlarmTest(this);
                break;
            case R.id.btnCalendar:
                ToolUtil.sendAlarmByCalendar(this);
                break;
        }
    }
}
