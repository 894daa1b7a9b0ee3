/*
 * Launches HelpDetailActivity and PlayVideoActivity with the same extras their callers pass. It
 * checks the loaded web page, back navigation inside it, and that a video resumes from the
 * position saved when playback was paused. Video state goes through VideoService, whose first
 * video record is read again for each launch, so a position saved by one launch is seen by the
 * next.
 */
package com.velnodor.suregna.controler.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.VideoView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.Esp32.activity.HelpDetailActivity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.process.video.VideoService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import standin.server.StandIn;

/** Help articles and training videos, opened with the extras of their callers (HelpFragment, VideoFragment). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndVideoTest extends DaoTestBase {
    private static final String LH = "https://api.vendor.example/static/manual/lh.html";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aHelpArticleShowsItsTitleAndPageAndBackGoesBackInIt() throws Exception {
        // Type 0 plus a title and URL is the extra set a help article is opened with; the title
        // must appear on the screen and the URL in the WebView.
        Intent intent = new Intent(context, HelpDetailActivity.class).putExtra("type", 0).putExtra("title", "测排卵必读").putExtra("url", LH);
        HelpDetailActivity article = AppDriver.launch(HelpDetailActivity.class, intent);
        assertTrue(AppDriver.screen(article).contains("测排卵必读"));
        WebView page = article.findViewById(R.id.webView);
        assertEquals(LH, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(LH); // the article, then a link in it followed
        shadowOf(page).pushEntryToHistory("https://api.vendor.example/static/manual/case.html");
        // The first back press moves the WebView back to LH and keeps the article open. The second
        // finds no earlier page and finishes the activity.
        article.onBackPressed();
        assertEquals(LH, page.getUrl());
        assertFalse(article.isFinishing());
        article.onBackPressed();
        assertTrue(article.isFinishing());
    }

    @Test
    public void aTrainingVideoPlaysFromWhereItWasLeft() {
        VideoService videos = new VideoService(context);
        // The video DAO is initialised before getFirstVideo is read for the launch extras.
        videos.initVideoDao();
        ActivityController<PlayVideoActivity> first = play(videos);
        VideoView view = first.get().findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(view);
        // The played URI comes from the first video record, and playback is started on launch.
        assertEquals("http://media.example:8888/video/recommend.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        view.seekTo(42000); // watched up to 0:42
        // Pausing the activity saves the current position, 42000 ms, as the record's lastPlayTime.
        first.pause();
        assertEquals(Long.valueOf(42000), videos.getFirstVideo().getLastPlayTime());

        // The second launch passes the re-read record with lastPlayTime 42000, so the new view
        // starts at that position.
        VideoView again = play(videos).get().findViewById(R.id.videoView);
        assertEquals(42000, again.getCurrentPosition());
    }

    /**
     * Each call reads the first video again, so a launch always carries the latest saved
     * lastPlayTime in its videoInfo extra.
     */
    private ActivityController<PlayVideoActivity> play(VideoService videos) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("videoInfo", videos.getFirstVideo());
        return Robolectric.buildActivity(PlayVideoActivity.class, new Intent(context, PlayVideoActivity.class).putExtras(bundle)).setup();
    }
}
