/*
 * Data access for BaseReagent rows via BaseDao; clear() deletes every row, then zeroes the
 * sqlite_sequence entry so the next inserted id is 1, printing and swallowing any SQLException.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.BaseReagent;

import java.sql.SQLException;

public class BaseReagentDao extends BaseDao<BaseReagent> {
	
	public BaseReagentDao(Context context) {
		super(context, BaseReagent.class);
	}

	// 清空表并重置自增序号
	public void clear(){
		try {
			daoOpe.executeRaw("delete from BASE_REAGENT");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='BASE_REAGENT'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
