/*
 * Receives the five Xiaomi push SDK callbacks, for pass-through messages, clicked and arrived
 * notifications, command results and registration results. Each override first calls the
 * superclass handler, then logs the callback name and the message serialized to JSON with
 * fastjson. The log call is at error level, under the tag "MyPushMessageReceiver". No state is
 * kept between callbacks, and nothing else is done with the messages.
 */
package com.velnodor.suregna.push;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MyPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // The same order holds in every override: the base class handles the callback before the
        // message is serialized for the log.
        super.onReceivePassThroughMessage(context, message);
        LogUtil.e("MyPushMessageReceiver", "onReceivePassThroughMessage:" + JSON.toJSONString(message));
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        LogUtil.e("MyPushMessageReceiver", "onNotificationMessageClicked:" + JSON.toJSONString(message));
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        LogUtil.e("MyPushMessageReceiver", "onNotificationMessageArrived:" + JSON.toJSONString(message));
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
        LogUtil.e("MyPushMessageReceiver", "onCommandResult:" + JSON.toJSONString(message));
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        LogUtil.e("MyPushMessageReceiver", "onReceiveRegisterResult:" + JSON.toJSONString(message));
    }

}
