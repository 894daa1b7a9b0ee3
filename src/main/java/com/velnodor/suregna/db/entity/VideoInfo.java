/*
 * Maps one row of VIDEO_INFO through ORMLite: a path, the last play time and a play-activity
 * string, each read and written through its getter and setter, with the constants supplying the
 * column names.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "VIDEO_INFO")
public class VideoInfo extends BaseEntity {


	/**
	 * Changing any of these strings changes the column its field maps to.
	 */
	public static final String PATH = "path";
	public static final String PLAY_ACTIVITY = "play_activity";
	public static final String LAST_PLAYTIME = "last_playtime";


	@DatabaseField(columnName = PATH, dataType = DataType.STRING, canBeNull = true, useGetSet = true)
	private String path;


	/**
	 * Boxed Long, so a NULL column comes back as null and callers must check before unboxing.
	 */
	@DatabaseField(columnName = LAST_PLAYTIME, dataType = DataType.LONG_OBJ, canBeNull = true, useGetSet = true)
	private Long lastPlayTime;


	@DatabaseField(columnName = PLAY_ACTIVITY, dataType = DataType.STRING, canBeNull = true, useGetSet = true)
	private String playActivity;


	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getLastPlayTime() {
		return lastPlayTime;
	}

	public void setLastPlayTime(Long lastPlayTime) {
		this.lastPlayTime = lastPlayTime;
	}

	public String getPlayActivity() {
		return playActivity;
	}

	public void setPlayActivity(String playActivity) {
		this.playActivity = playActivity;
	}
}
