/*
 * Data access for Device rows on top of BaseDao, with clear() emptying the DEVICE table and
 * resetting its autoincrement counter so new ids restart at 1.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.Device;

import java.sql.SQLException;

public class DeviceDao extends BaseDao<Device> {
	
	public DeviceDao(Context context) {
		super(context, Device.class);
	}

	// 清空表并重置自增序号
	public void clear(){
		try {
			daoOpe.executeRaw("delete from DEVICE");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='DEVICE'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
