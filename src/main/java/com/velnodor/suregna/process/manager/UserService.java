/*
 * Keeps the UserDao table and the current user cached in BaseApplication in step. Create and
 * update store and cache the given user, getAllUser caches the first row, and clear nulls the
 * cache before emptying the table.
 */
package com.velnodor.suregna.process.manager;

import android.content.Context;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.dao.UserDao;
import com.velnodor.suregna.db.entity.User;

import java.util.List;

/**
 * 管理与user相关逻辑.
 * 
 */
public class UserService {

	private UserDao userDao;

	public UserService(Context context) {
		this.userDao = new UserDao(context);
	}

	/**
	 * 
	 * 增加用户 .
	 * 
	 * @param user
	 */
	public int createUser(User user) {
		int status = userDao.create(user);
		BaseApplication.setUser(user);
		return status;
	}

	/**
	 * 
	 * 修改用户 .
	 * 
	 * @param user
	 */
	public int modifyUser(User user) {
		int status = userDao.update(user);
		BaseApplication.setUser(user);
		return status;
	}

	/**
	 * 
	 * 得到当前用户 .
	 * 
	 * @return
	 */
	public User getAllUser() {
		List<User> queryUsers = userDao.queryForAll();
		// Both a null list and an empty list yield null with the cache unchanged.
		if (queryUsers != null && queryUsers.size() > 0) {

			BaseApplication.setUser(queryUsers.get(0));

			return queryUsers.get(0);
		}

		return null;

	}

	/**
	 * 
	 * 清空表 .
	 * 
	 */
	public void clear() {
		BaseApplication.setUser(null);
		userDao.clear();

	}
}
