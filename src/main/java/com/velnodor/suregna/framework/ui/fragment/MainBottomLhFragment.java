/*
 * Plays an instructional video below the main ovulation screen. Until the play icon is tapped, a
 * cover layout is shown. The tap hides the cover, shows the video view and starts playback with a
 * receiver group from ReceiverGroupManager. Playback pauses in onPause and when the fragment stops
 * being visible to the user, and stops for good in onDestroy. The video box is sized to the screen
 * width minus margins, at 16:9.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.framework.video.ReceiverGroupManager;
import com.velnodor.suregna.framework.video.utils.PUtil;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;

/**
 * 主界面排卵预测底部视频
 */
public class MainBottomLhFragment extends BaseFragment implements OnPlayerEventListener {

    private BaseVideoView mVideoView;
    private ReceiverGroup mReceiverGroup;
    private RelativeLayout layBox;
    private int margin;
    private boolean userPause;
    private boolean isLandscape;
    private RelativeLayout album_layout;
    private ImageView playIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_bottom_lh, container, false);
        layBox = v.findViewById(R.id.layBox);
        album_layout = v.findViewById(R.id.album_layout);
        playIcon = v.findViewById(R.id.playIcon);
        mVideoView = v.findViewById(R.id.layoutContainer);
        // An 8 dp margin converted to pixels for the current screen density.
        margin = PUtil.dip2px(getContext(), 8);
        // Sizes the box before the view is returned, so its first layout already uses the 16:9
        // size.
        updateVideo(false);
        mVideoView.setEventHandler(onVideoViewEventHandler);
        mVideoView.setOnPlayerEventListener(this);
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the cover for the player so the video becomes visible as playback starts.
                mVideoView.setVisibility(View.VISIBLE);
                album_layout.setVisibility(View.GONE);
                startPlay();

            }
        });
        return v;
    }

    private void startPlay() {
        // Each tap builds a new data source and reattaches the receiver group, so a second tap
        // restarts the same video.
        DataSource dataSource = new DataSource("https://media-bucket.example/video/lh.mp4");
        dataSource.setTitle("排卵操作视频");
        mVideoView.setDataSource(dataSource);
        mReceiverGroup = ReceiverGroupManager.get().getReceiverGroup(getContext());
        // Sets the group flag that turns off the top controller before the group is attached to
        // the view.
        mReceiverGroup.getGroupValue().putBoolean("controller_top_enable", false);
        mVideoView.setReceiverGroup(mReceiverGroup);
        mVideoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView has set the view, hence the null check;
        // becoming visible does not resume playback.
        if (mVideoView != null) {
            if (!isVisibleToUser)
                mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player when the fragment is destroyed.
        mVideoView.stopPlayback();
    }

    private void updateVideo(boolean isInPip) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layBox.getLayoutParams();
        // Example: on a 1080 px screen with a 24 px margin the width is 1032 and the height 1032 *
        // 9 / 16 = 580, as integer division drops the .5.
        lp.width = PUtil.getScreenW(getContext()) - margin * 2;
        lp.height = lp.width * 9 / 16;
        // No bottom margin, so the box sits flush with whatever is below it.
        lp.setMargins(margin, margin, margin, 0);
        layBox.setLayoutParams(lp);
    }

    private OnVideoViewEventHandler onVideoViewEventHandler = new OnVideoViewEventHandler() {
        @Override
        public void onAssistHandle(BaseVideoView assist, int eventCode, Bundle bundle) {
            super.onAssistHandle(assist, eventCode, bundle);
            // Only two event codes get extra handling; all others get only the base handler's
            // behaviour.
            switch (eventCode) {
                case -66001:
                    userPause = true;
                    break;
                case -111:
                    mVideoView.stop();
                    break;
            }
        }

        @Override
        public void requestRetry(BaseVideoView assist, Bundle args) {
            super.requestRetry(assist, args);
        }
    };

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {}
}
