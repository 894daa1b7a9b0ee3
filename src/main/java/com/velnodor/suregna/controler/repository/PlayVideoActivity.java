/*
 * Plays the VideoInfo passed as the "videoInfo" extra, starting from its saved position, and
 * writes the current position back through VideoService on every pause. The activity closes at
 * once when the extra is missing. The position saved in onPause is the one the next opening seeks
 * to.
 */
package com.velnodor.suregna.controler.repository;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.db.entity.VideoInfo;
import com.velnodor.suregna.process.video.VideoService;

/**
 * Plays a training video from where it was last left and remembers the position on pause.
 */
public class PlayVideoActivity extends BaseActivity {

    private VideoView videoView;
    private VideoInfo videoInfo;
    private VideoService videoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoService = new VideoService(this);
        videoInfo = (VideoInfo) getIntent().getSerializableExtra("videoInfo");
        // Without a video there is nothing to play, so the screen closes before touching
        // videoView.
        if (videoInfo == null) {
            finish();
            return;
        }
        videoView.setVideoURI(Uri.parse(videoInfo.getPath()));
        if (videoInfo.getLastPlayTime() != null) {
            // The saved position is in milliseconds and is narrowed from Long to int for seekTo;
            // null means playback starts at 0.
            videoView.seekTo(videoInfo.getLastPlayTime().intValue());
        }
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guards against a missing videoInfo so the save step never dereferences null.
        if (videoInfo != null) {
            // Stores the position in milliseconds, so the next opening resumes there.
            videoInfo.setLastPlayTime((long) videoView.getCurrentPosition());
            videoService.modifyPlayTime(videoInfo);
        }
    }
}
