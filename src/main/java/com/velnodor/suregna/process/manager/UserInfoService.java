/*
 * Keeps the UserInfoDao table and the user info cached in BaseApplication in step. Create and
 * update store the given object and cache it, query caches the first stored row, and clear drops
 * the cache and then the rows.
 */
package com.velnodor.suregna.process.manager;

import android.content.Context;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.dao.UserInfoDao;
import com.velnodor.suregna.db.entity.UserInfo;

import java.util.List;

/**
 * 管理与userinfo相关逻辑.
 * 
 */
public class UserInfoService {

	private UserInfoDao userInfoDao;

	public UserInfoService(Context context) {
		this.userInfoDao = new UserInfoDao(context);
	}

	/**
	 * 
	 * 增加用户的补充信息 .
	 * 
	 * @param userInfo
	 * @return
	 */
	public int createUserInfo(UserInfo userInfo) {
		// The cache is replaced whatever status create returns, so a failed insert still changes
		// the cached object.
		int status = userInfoDao.create(userInfo);
		BaseApplication.setUserInfo(userInfo);
		return status;
	}

	/**
	 * 
	 * 修改用户的补充信息 .
	 * 
	 * @param userInfo
	 * @return
	 */
	public int modifyUserInfo(UserInfo userInfo) {
		int status = userInfoDao.update(userInfo);
		BaseApplication.setUserInfo(userInfo);
		return status;
	}

	/**
	 * 
	 * 得到用户的补充信息 .
	 * 
	 * @return
	 */
	public UserInfo queryUserInfo() {
		List<UserInfo> userInfos = userInfoDao.queryForAll();
		// An empty table returns null and does not touch the cache.
		if (userInfos.size() != 0) {
			BaseApplication.setUserInfo(userInfos.get(0));
			return userInfos.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * 清空表
	 * 
	 */
	public void clear() {

		BaseApplication.setUserInfo(null);
		userInfoDao.clear();
	}
}
