package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.velnodor.suregna.db.DataBaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Common DAO over the shared DataBaseHelper. The CRUD methods print and swallow SQLException:
 * create/update/delete then return 0, queries an empty list or null.
 */
public class BaseDao<T> {

	protected Dao<T, Integer> daoOpe;

	public BaseDao(Context context, Class<T> clazz) {
		try {
			daoOpe = DataBaseHelper.getHelper(context).getDao(clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int create(T entity) {
		try {
			return daoOpe.create(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int update(T entity) {
		try {
			return daoOpe.update(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int delete(Integer id) {
		try {
			return daoOpe.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public List<T> queryForAll() {
		try {
			return daoOpe.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<T>();
	}

	public T queryForId(Integer id) {
		try {
			return daoOpe.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rows equal to every non-null field of the probe (ORMLite's query by example).
	 */
	public List<T> queryForMatching(T entity) {
		try {
			return daoOpe.queryForMatching(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<T>();
	}

	public T queryForFirst(T entity) {
		List<T> list = queryForMatching(entity);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * ANDs one eq condition per entry; an empty or null map adds no where clause.
	 */
	public QueryBuilder<T, Integer> whereEq(QueryBuilder<T, Integer> qb, Map<String, Object> params) throws SQLException {
		if (params == null || params.isEmpty()) {
			return qb;
		}
		Where<T, Integer> where = qb.where();
		boolean first = true;
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (!first) {
				where.and();
			}
			where.eq(entry.getKey(), entry.getValue());
			first = false;
		}
		return qb;
	}
}
