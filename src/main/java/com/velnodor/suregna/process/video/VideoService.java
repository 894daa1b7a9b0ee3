/*
 * Seeds the video table with two default entries, reads videos by the fixed ids 1 and 2, and saves
 * changed records. The seeding step runs only when the table is empty, so it can be called again
 * without adding copies.
 */
package com.velnodor.suregna.process.video;

import android.content.Context;

import com.velnodor.suregna.controler.repository.VideoFragment;
import com.velnodor.suregna.db.dao.VideoInfoDao;
import com.velnodor.suregna.db.entity.VideoInfo;

import java.util.List;

public class VideoService {

    private Context context;
    private VideoInfoDao videoInfoDao;

    public VideoService(Context context) {
        this.context = context;
        videoInfoDao = new VideoInfoDao(context);
    }

    /** 初始化videoinfo表及其中数据 */
    public void initVideoDao(){
        // 查询表中是否有数据
        List<VideoInfo> videoInfoLists = videoInfoDao.queryForAll();
        // Seeding needs a non-null, empty result; a null result or any existing row skips it.
        if(videoInfoLists!=null &&  videoInfoLists.size()<=0){
            VideoInfo video1 = new VideoInfo();
            video1.setPath("http://media.example:8888/video/recommend.mp4");
            // Each seeded video starts with a last play time of 0.
            video1.setLastPlayTime(0L);
            video1.setPlayActivity(VideoFragment.class.getName());

            VideoInfo video2 = new VideoInfo();
            video2.setPath("http://media.example:8888/video/guides.mp4");
            video2.setLastPlayTime(0L);
            video2.setPlayActivity(VideoFragment.class.getName());

            // video1 is created before video2, and the getters look them up by the ids 1 and 2.
            videoInfoDao.create(video1);
            videoInfoDao.create(video2);
        }
    }

    /** 获取视频 [易孕推荐] */
    public VideoInfo getFirstVideo(){
       return  videoInfoDao.queryForId(1);
    }

    /** 获取视频 [设备指导] */
    public VideoInfo getSecondVideo(){
        return  videoInfoDao.queryForId(2);
    }

    public void modifyPlayTime(VideoInfo videoInfo){
        // The whole record is written back, so callers set the new play time on the object before
        // calling.
        videoInfoDao.update(videoInfo);
    }

}
