/*
 * DAO for VideoInfo rows, adding nothing beyond the BaseDao it binds to the VideoInfo entity.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.VideoInfo;

public class VideoInfoDao extends BaseDao<VideoInfo> {

    public VideoInfoDao(Context context) {
        super(context, VideoInfo.class);
    }
}
