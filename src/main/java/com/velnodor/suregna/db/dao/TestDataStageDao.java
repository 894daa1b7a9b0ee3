/*
 * Queries TestDataStage rows by example, by test type, or by owning period, always ordered by
 * start_time descending. Stage conditions come from getEntityMap, which maps non-null fields and
 * related-entity ids to column names, applied via whereEq; period conditions are added by joining
 * a builder from its own TestDataPeriodDao and letting that DAO fill it. TestDataResultDao reuses
 * getQueryBuiler, whereEq and getEntityMap for its joins on stages.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestDataStageDao extends BaseDao<TestDataStage>  {
	
	/**
	 * Created in the constructor with the same Context; supplies and fills the period builder that
	 * stage queries join against.
	 */
	private TestDataPeriodDao dataPeriodDao;
	
	public TestDataStageDao(Context context) {
		super(context, TestDataStage.class);
		dataPeriodDao = new TestDataPeriodDao(context);
	}
	
    public QueryBuilder<TestDataStage, Integer> getQueryBuiler(){
        return this.daoOpe.queryBuilder();
    }
	/**
	 * 根据属性条件过滤
	 */
	public List<TestDataStage> findStageData(TestDataStage stage) {
		// Unlike the other example-based finders, an entity whose fields are all null is rejected
		// here too, so at least one stage field must be set.
		Map<String,Object> stageMap = getEntityMap(stage);
		if(stageMap == null || stageMap.isEmpty()){
			return Collections.emptyList();
		}
		List<TestDataStage> listDB = new ArrayList<TestDataStage>();
		QueryBuilder<TestDataStage, Integer> stageQueryBuiler = getQueryBuiler();
		try {
			
			// A period attached to the stage is used twice: its id becomes period_id in stageMap,
			// and its non-null fields become conditions on the joined period builder.
			if(stage.getProTestDataPeriod() != null){
				QueryBuilder<TestDataPeriod, Integer> periodQueryBuiler = dataPeriodDao.getQueryBuiler();
				stageQueryBuiler.join(periodQueryBuiler);
				dataPeriodDao.whereEq(periodQueryBuiler, stage.getProTestDataPeriod());
			}
			
			stageQueryBuiler.orderBy("start_time", false);
			// Uses the map built for the guard above, so it is computed once and shared by the
			// check and the query.
			PreparedQuery<TestDataStage> preparedQuery = whereEq(stageQueryBuiler,stageMap).prepare();
			listDB = daoOpe.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return listDB;
	}
	
	/**
	 * 根据BaseTestType查询
	 */
	public List<TestDataStage> findStageData(BaseTestType testType){
	    if(testType == null){
	        return Collections.emptyList();
	    }
        QueryBuilder<TestDataStage, Integer> stageQueryBuiler = getQueryBuiler();
        List<TestDataStage> listDB = new ArrayList<TestDataStage>();
        try {
            TestDataStage stage = new TestDataStage();
            // Only the test type is set, so getEntityMap emits testtype_id alone, e.g. type id 4
            // gives {testtype_id=4}; a type without an id gives an empty map.
            stage.setBaseTestType(testType);
            stageQueryBuiler.orderBy("start_time", false);
            PreparedQuery<TestDataStage> preparedQuery = whereEq(stageQueryBuiler,stage).prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
	}
	
	public List<TestDataStage> findStageData(TestDataPeriod testDataPeriod){
	    // The map is built only for the guard; the join below rebuilds it inside
	    // dataPeriodDao.whereEq.
	    Map<String,Object> periodMap = dataPeriodDao.getEntityMap(testDataPeriod);
	    if(periodMap ==null || periodMap.isEmpty()){
	        return Collections.emptyList();
	    }
	    QueryBuilder<TestDataStage, Integer> stageQueryBuiler = getQueryBuiler();
        QueryBuilder<TestDataPeriod, Integer> periodQueryBuiler = dataPeriodDao.getQueryBuiler();
        List<TestDataStage> listDB = new ArrayList<TestDataStage>();
        try {
            stageQueryBuiler.orderBy("start_time", false);
            // The stage builder has no conditions of its own; rows are selected solely by the
            // period conditions on the joined builder.
            stageQueryBuiler.join(periodQueryBuiler);
            dataPeriodDao.whereEq(periodQueryBuiler, testDataPeriod);
            PreparedQuery<TestDataStage> preparedQuery = stageQueryBuiler.prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
	}
	
	/**
	 * 根据检测项目的ID搜索
	 */
	public List<TestDataStage> findStageDataByTestTypeId(Integer testTypeId){
	    if(testTypeId == null){
	        return Collections.emptyList();
	    }
	    BaseTestType testTypeTmp = new BaseTestType();
	    testTypeTmp.setId(testTypeId);
	    // Delegates to the BaseTestType finder, which filters on testtype_id only.
	    return findStageData(testTypeTmp);
	}
	
	/**
	 * 根据阶段Id搜索
	 */
	public List<TestDataStage> findStageDataByPeriodId(Integer periodId){
	    if(periodId == null){
            return Collections.emptyList();
        }
	    QueryBuilder<TestDataStage, Integer> stageQueryBuiler = getQueryBuiler();
        List<TestDataStage> listDB = new ArrayList<TestDataStage>();
        try {
            // Filters directly on the stage's period_id column without a join, e.g. periodId 2
            // gives {period_id=2}.
            TestDataStage stage = new TestDataStage();
            TestDataPeriod periodTmp = new TestDataPeriod();
            periodTmp.setId(periodId);
            stage.setProTestDataPeriod(periodTmp);
            stageQueryBuiler.orderBy("start_time", false);
            PreparedQuery<TestDataStage> preparedQuery = whereEq(stageQueryBuiler,stage).prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
	}
	
	/**
	 * Prints any SQLException from the map-based whereEq and returns null instead of the builder.
	 */
	public QueryBuilder<TestDataStage, Integer> whereEq(QueryBuilder<TestDataStage, Integer> queryBuiler,TestDataStage stage){
		try {
		   return  whereEq(queryBuiler,getEntityMap(stage));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
	}
	
	/**
     * 获取实体参数
     */
     public Map<String,Object> getEntityMap(TestDataStage stage){
        if(stage == null){
            return null;
        }
        Map<String,Object> params = new HashMap<String, Object>();
        
        if(stage.getId() != null){
            params.put("id", stage.getId());
        }
        if(stage.getBaseTestType() != null
           && stage.getBaseTestType().getId() != null){
            params.put("testtype_id", stage.getBaseTestType().getId());
        }
        if(stage.getStartTime() != null){
            params.put("start_time", stage.getStartTime());
        }
        if(stage.getEndTime() != null){
            params.put("end_time", stage.getEndTime());
        }
        if(stage.getStatus() != null){
            params.put("status", stage.getStatus());
        }
        
        if(stage.getServerCode() != null){
            params.put("server_code", stage.getServerCode());
        }
        
        if(stage.getProTestDataPeriod() != null
                && stage.getProTestDataPeriod().getId() != null){
            params.put("period_id", stage.getProTestDataPeriod().getId());
        }
        return params;
     }
     
     /**
      * Deletes all rows, then resets this table's sqlite_sequence counter to 0; if the delete
      * fails the reset is skipped.
      */
     public void clear(){
 		try {
 			daoOpe.executeRaw("delete from TEST_DATA_STAGE");
 			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_DATA_STAGE'");
 		} catch (SQLException e) {
 			e.printStackTrace();
 		}
 	}
}
