/*
 * Gives TestDataResultMilk rows the inherited BaseDao operations and a clear() that deletes every
 * row, then restarts the table's autoincrement ids at 1 via sqlite_sequence.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.TestDataResultMilk;

import java.sql.SQLException;

public class TestDataResultMilkDao extends BaseDao<TestDataResultMilk>  {
	public TestDataResultMilkDao(Context context) {
		super(context, TestDataResultMilk.class);
	}
	
	public void clear(){
		try {
			daoOpe.executeRaw("delete from TEST_DATA_RESULT_MILK");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_DATA_RESULT_MILK'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
