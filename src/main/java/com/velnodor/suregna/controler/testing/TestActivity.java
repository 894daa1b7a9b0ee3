/*
 * Demo screen whose button posts a notification on each click; tapping the notification opens this
 * activity again. One builder created in onCreate is reused for every click, and a counter gives
 * each notification its own id.
 */
package com.velnodor.suregna.controler.testing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;

public class TestActivity extends BaseActivity {
    private Button testButton;
    private NotificationManager manager;
    private Notification.Builder builder;
    /**
     * Incremented after every post, so each notification gets a new id rather than replacing the
     * last.
     */
    private int notificationId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        testButton = (Button) this.findViewById(R.id.test_button);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is rebuilt and set again on every resume.
        testButton.setOnClickListener(buildButtonListener());
    }

    private View.OnClickListener buildButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(TestActivity.this, TestActivity.class);
                // The pending intent targets this activity with request code 0 and no flags.
                PendingIntent pendingIntent = PendingIntent.getActivity(TestActivity.this, 0, intent1, 0);

                Notification cation = builder.setContentTitle("Button1")
                        .setContentText("Button notification")
                        .setContentInfo("haha")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .getNotification();

                cation.icon = R.drawable.ic_launcher;
                cation.tickerText = "Button1 通知内容。。。";
                cation.defaults = Notification.DEFAULT_SOUND;
                // DEFAULT_SOUND replaces any other defaults, and FLAG_AUTO_CANCEL is added so the
                // notification is removed once tapped.
                cation.flags |= Notification.FLAG_AUTO_CANCEL;

                // each click posts a new notification with its own id
                manager.notify(notificationId, cation);
                notificationId++;
            }
        };
    }

}
