/*
 * Wraps DeviceDao so that each create, update, non-empty query and clear also updates the tester
 * object cached through BaseApplication.setDevice. Create and update cache the object passed in,
 * whatever status the DAO returns, and clear empties the cache before the table.
 */
package com.velnodor.suregna.process.manager;

import android.content.Context;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.dao.DeviceDao;
import com.velnodor.suregna.db.entity.Device;

import java.util.List;

public class DeviceService {


	private DeviceDao deviceDao;

	public DeviceService(Context context) {
		this.deviceDao = new DeviceDao(context);
	}

	/**
	 * 
	 * 创建测试仪 .
	 * 
	 * @param device
	 */
	public int createDevice(Device device) {
		int status = deviceDao.create(device);
		BaseApplication.setDevice(device);
		return status;
	}

	/**
	 * 
	 * 修改测试仪
	 * 
	 * @param device
	 */
	public int modifyDevice(Device device) {
		int status = deviceDao.update(device);
		BaseApplication.setDevice(device);
		return status;
	}

	/**
	 * 
	 * 得到测试仪
	 * 
	 * @return
	 */
	public Device queryDevice() {
		// Only the first row is cached and returned. An empty table returns null and leaves the
		// cache as it was.
		List<Device> queryDevices = deviceDao.queryForAll();
		if (queryDevices.size() > 0) {
			BaseApplication.setDevice(queryDevices.get(0));
			return queryDevices.get(0);
		}
		return null;

	}

	/**
	 * 
	 * 清空表
	 * 
	 */
	public void clear() {

		BaseApplication.setDevice(null);
		deviceDao.clear();
	}
}
