/*
 * Gives BaseTestType records the generic BaseDao operations plus clear(), which deletes every row
 * and then sets the table's SQLite autoincrement counter back to zero.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.BaseTestType;

import java.sql.SQLException;

public class BaseTestTypeDao extends BaseDao<BaseTestType> {
	
	public BaseTestTypeDao(Context context) {
		super(context, BaseTestType.class);
	}
	
	// 清空表并重置自增序号
	public void clear(){
		try {
			daoOpe.executeRaw("delete from BASE_TESTTYPE");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='BASE_TESTTYPE'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
