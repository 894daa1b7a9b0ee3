/*
 * Singleton whose getReceiverGroup returns a new empty ReceiverGroup on every call; the context
 * argument is not used.
 */
package com.velnodor.suregna.framework.video;

import android.content.Context;

import com.kk.taurus.playerbase.receiver.ReceiverGroup;

/**
 * Hands the video views their receiver group.
 */
public class ReceiverGroupManager {

    private static final ReceiverGroupManager INSTANCE = new ReceiverGroupManager();

    public static ReceiverGroupManager get() {
        return INSTANCE;
    }

    public ReceiverGroup getReceiverGroup(Context context) {
        return new ReceiverGroup();
    }
}
