// Stand-in for the Qiyu (NetEase) customer-service SDK: a plain stand-in, no chat service is reached.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {

    private static final String TAG = "Unicorn";
    private static YSFOptions options;
    private static YSFUserInfo userInfo;
    private static ConsultSource openedChat;
    private static final List<UnreadCountChangeListener> listeners = new ArrayList<>();

    public static boolean init(Context context, String appKey, YSFOptions ysfOptions, UnicornImageLoader imageLoader) {
        options = ysfOptions;
        Log.i(TAG, "init " + appKey);
        return true;
    }

    public static boolean setUserInfo(YSFUserInfo info) {
        userInfo = info;
        return true;
    }

    public static void logout() {
        userInfo = null;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        openedChat = source;
        Log.i(TAG, "openServiceActivity " + title + " user " + (userInfo == null ? null : userInfo.userId));
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            listeners.add(listener);
        } else {
            listeners.remove(listener);
        }
    }

    // What the chat screen would show and do (the stand-in opens none): for tests.
    public static ConsultSource openedChat() {
        return openedChat;
    }

    public static YSFUserInfo userInfo() {
        return userInfo;
    }

    /** A tap on a link in a chat message: handed to the app's listener, as the SDK does. */
    public static void tapLink(Context context, String url) {
        options.onMessageItemClickListener.onURLClicked(context, url);
    }
}
