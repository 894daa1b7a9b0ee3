/*
 * Sends to the app's own package the four push broadcasts that the Xiaomi push SDK uses. It
 * checks, through the receiver's log tag, which callback each broadcast reached and in what order.
 * The main looper is idled once after all the sends, so the queued receivers run.
 */
package com.velnodor.suregna.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {

    @Test
    public void eachMessageReachesTheCallbackOfItsActionAndIsLogged() {
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        message.setContent("sync");
        MiPushCommandMessage command = new MiPushCommandMessage();
        command.setCommand("register");
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()).putExtra("key_message", message));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.getPackageName()).putExtra("key_message", message));
        // The key_clicked extra turns the same action into a click, which
        // onNotificationMessageClicked logs.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()).putExtra("key_message", message)
                .putExtra("key_clicked", true));
        // A command message logs twice, once as a command result and once as the register result,
        // which gives five lines for four broadcasts.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()).putExtra("key_message", command));
        // Broadcasts stay queued until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = ShadowLog.getLogsForTag("MyPushMessageReceiver").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("onReceivePassThroughMessage:{\"content\":\"sync\"}",
                "onNotificationMessageArrived:{\"content\":\"sync\"}",
                "onNotificationMessageClicked:{\"content\":\"sync\"}",
                "onCommandResult:{\"command\":\"register\",\"resultCode\":0}",
                "onReceiveRegisterResult:{\"command\":\"register\",\"resultCode\":0}"), logged);
    }
}
