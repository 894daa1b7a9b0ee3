/*
 * Supplies query-building helpers for TestPlanPeriod rows: getQueryBuiler gives a fresh builder,
 * getEntityMap turns non-null id and status into column conditions, and whereEq applies them
 * through the inherited map-based whereEq. clear() empties the table and restarts its
 * autoincrement ids.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TestPlanPeriodDao extends BaseDao<TestPlanPeriod> {

	public TestPlanPeriodDao(Context context) {
		super(context, TestPlanPeriod.class);
	}

	public QueryBuilder<TestPlanPeriod, Integer> getQueryBuiler() {
		return this.daoOpe.queryBuilder();
	}

	/**
	 * Returns null instead of the builder when the map-based whereEq throws; the exception is only
	 * printed.
	 */
	public QueryBuilder<TestPlanPeriod, Integer> whereEq(QueryBuilder<TestPlanPeriod, Integer> queryBuiler,
			TestPlanPeriod entity) {
		try {
			return whereEq(queryBuiler, getEntityMap(entity));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取实体参数
	 */
	public Map<String, Object> getEntityMap(TestPlanPeriod entity) {
		if (entity == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		if (entity.getId() != null) {
			params.put("id", entity.getId());
		}
		if (entity.getStatus() != null) {
			params.put("status", entity.getStatus());
		}
		return params;
	}

	// 清空表并重置自增序号
	public void clear() {
		try {
			daoOpe.executeRaw("delete from TEST_PLAN_PERIOD");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_PLAN_PERIOD'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
