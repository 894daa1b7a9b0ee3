/*
 * Queries TestDataPeriod rows by example. getEntityMap turns the non-null fields of a sample
 * entity into a column-to-value map, whereEq hands that map to the inherited map-based whereEq on
 * a query builder, and findPeriodData prepares and runs the query. TestDataStageDao reuses
 * getQueryBuiler, whereEq and getEntityMap to filter stages through a join on periods.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestDataPeriodDao extends BaseDao<TestDataPeriod> {
    
    public TestDataPeriodDao(Context context) {
        super(context, TestDataPeriod.class);
    }
    
    /**
     * ORMLite's queryBuilder() creates a new builder on every call, so callers can add joins and
     * conditions without affecting other queries.
     */
    public QueryBuilder<TestDataPeriod, Integer> getQueryBuiler(){
        return this.daoOpe.queryBuilder();
    }  
	
    /**
     * 根据属性条件过滤, entity中不为空的属性作为过滤条件; entity为空时返回空列表
     */
    public List<TestDataPeriod> findPeriodData(TestDataPeriod entity){
        // Only a null entity yields a null map; an entity with every field null still passes,
        // carrying an empty map.
        if(getEntityMap(entity) == null){
            return Collections.emptyList();
        }
        List<TestDataPeriod> listDB = new ArrayList<TestDataPeriod>();
        QueryBuilder<TestDataPeriod, Integer> queryBuiler = getQueryBuiler();
        try {
            QueryBuilder<TestDataPeriod, Integer> whereBuilder = whereEq(queryBuiler,entity);
            // whereEq returns null when building the conditions threw, in which case the
            // still-empty list is returned.
            if(whereBuilder == null){
                return listDB;
            }
            PreparedQuery<TestDataPeriod> preparedQuery = whereBuilder.prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
    }

    public QueryBuilder<TestDataPeriod, Integer> whereEq(QueryBuilder<TestDataPeriod, Integer> queryBuiler,TestDataPeriod entity){
        try {
           return  whereEq(queryBuiler,getEntityMap(entity));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取实体参数
     */
     public Map<String,Object> getEntityMap(TestDataPeriod entity){
         if(entity == null){
             return null;
         }
         Map<String,Object> params = new HashMap<String, Object>();
         if(entity.getId() != null){
             params.put("id", entity.getId());
         }
         if(entity.getStartTime() != null){
             params.put("start_time", entity.getStartTime());
         }
         if(entity.getEndTime() != null){
             params.put("end_time", entity.getEndTime());
         }
         if(entity.getStatus() != null){
             params.put("status", entity.getStatus());
         }
         return params;
     }
	/**
	 * Deletes all rows, then sets the sqlite_sequence counter to 0 so the next id is 1; if the
	 * delete throws, the counter is left unchanged.
	 */
	public void clear(){
		try {
			daoOpe.executeRaw("delete from TEST_DATA_PERIOD");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_DATA_PERIOD'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
