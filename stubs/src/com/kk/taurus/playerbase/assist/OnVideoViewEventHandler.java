// Stand-in for PlayerBase (com.kk.taurus.playerbase): a plain stand-in, videos are not played.
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public class OnVideoViewEventHandler {
    public void onAssistHandle(BaseVideoView assist, int eventCode, Bundle bundle) {
    }

    public void requestRetry(BaseVideoView assist, Bundle args) {
    }
}
