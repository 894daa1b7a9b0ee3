/*
 * Finds TestDataResult rows by example, by reagent, by stage or by plan time, using ORMLite query
 * builders. Filters on the result itself come from getEntityMap, which maps non-null fields to
 * column names and is applied through whereEq; filters on the owning stage are added by joining a
 * TestDataStageDao builder and letting that DAO set the stage conditions. Each finder returns an
 * empty list for null input, and prints and swallows any SQLException, returning the list it had
 * so far, usually empty.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestDataResultDao extends BaseDao<TestDataResult> {

	/**
	 * Own stage DAO, created with the same Context, used to obtain and fill the stage builder that
	 * result queries join against.
	 */
	private TestDataStageDao dataStageDao;
	
    public TestDataResultDao(Context context) {
        super(context, TestDataResult.class);
        dataStageDao = new TestDataStageDao(context);
    }
    
    /**
     * A new builder per call, so joins, ordering and conditions added by one finder never leak
     * into another.
     */
    public QueryBuilder<TestDataResult, Integer> getQueryBuiler(){
        return this.daoOpe.queryBuilder();
    }

    /**
     * 根据属性条件过滤
     */
    public List<TestDataResult> findResultData(TestDataResult resultTmp) {
        // getEntityMap returns null only for a null argument, so this guard rejects null but not
        // an entity with every field unset.
        if (getEntityMap(resultTmp) == null) {
            return Collections.emptyList();
        }
        QueryBuilder<TestDataResult, Integer> resultQueryBuiler = getQueryBuiler();
        QueryBuilder<TestDataStage, Integer> stageQueryBuiler = dataStageDao.getQueryBuiler();

        List<TestDataResult> listDB = new ArrayList<TestDataResult>();

        try {
            // When a stage is attached, the stage builder is joined and given the stage's non-null
            // fields, so results are narrowed by both their own columns and their stage's.
            if (resultTmp.getStorgeTestDataStage() != null) {
                resultQueryBuiler.join(stageQueryBuiler);
                dataStageDao.whereEq(stageQueryBuiler, resultTmp.getStorgeTestDataStage());
            }
            // The result's own non-null fields (id, plan_time, server_code, reagent_id) become the
            // conditions on the result builder before it is prepared.
            PreparedQuery<TestDataResult> preparedQuery = whereEq(resultQueryBuiler, resultTmp).prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
    }
	
    /**
     * 根据属性条件过滤, stageTmp中不为空的属性作为过滤条件
     */
    public List<TestDataResult> findResultData(TestDataStage stageTmp) {
        // Rejects only a null stage; the stage fields are the sole filter, since no conditions are
        // placed on the result builder itself.
        if (dataStageDao.getEntityMap(stageTmp) == null) {
            return Collections.emptyList();
        }
        QueryBuilder<TestDataResult, Integer> resultQueryBuiler = getQueryBuiler();
        QueryBuilder<TestDataStage, Integer> stageQueryBuiler = dataStageDao.getQueryBuiler();

        List<TestDataResult> listDB = new ArrayList<TestDataResult>();

        try {
            resultQueryBuiler.join(stageQueryBuiler);
            dataStageDao.whereEq(stageQueryBuiler, stageTmp);
            resultQueryBuiler.orderBy("test_time", false); // 做倒序排序
            PreparedQuery<TestDataResult> preparedQuery = resultQueryBuiler.prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
	}
    
    /**
     * 根据BaseReagent信息查询
     */
    public List<TestDataResult> findResultData(BaseReagent reagent){
        if(reagent == null){
            return Collections.emptyList();
        }
        QueryBuilder<TestDataResult, Integer> queryBuiler = getQueryBuiler();
        
        List<TestDataResult> listDB = new ArrayList<TestDataResult>();
        
        try {
        	// A throwaway result carrying only the reagent makes getEntityMap emit just
        	// reagent_id, e.g. reagent id 3 gives {reagent_id=3}; a reagent without an id adds no
        	// entry.
        	TestDataResult resultTmp = new TestDataResult();
        	resultTmp.setReagentBaseReagent(reagent);
            PreparedQuery<TestDataResult> preparedQuery = whereEq(queryBuiler, resultTmp).prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
    }
    
    /**
     * 根据BaseReagent Id
     */
    public List<TestDataResult> findResultDataByReagentId(Integer reagentId){
        if(reagentId == null){
            return Collections.emptyList();
        }
        // Wraps the id in a bare BaseReagent so the reagent-based finder builds the reagent_id
        // condition.
        BaseReagent reagentTmp = new BaseReagent();
        reagentTmp.setId(reagentId);
        List<TestDataResult> resultList = findResultData(reagentTmp);
        return resultList;
    }
    
    
    /**
     * 根据TestDataStage Id
     */
    public List<TestDataResult> findResultDataByStageId(Integer stageId){
        if(stageId == null){
            return Collections.emptyList();
        }
        QueryBuilder<TestDataResult, Integer> queryBuiler = getQueryBuiler();
        
        List<TestDataResult> listDB = new ArrayList<TestDataResult>();
        
        try {
            TestDataResult resultTmp = new TestDataResult();
            TestDataStage stageTmp = new TestDataStage();
            stageTmp.setId(stageId);
            resultTmp.setStorgeTestDataStage(stageTmp);
            QueryBuilder<TestDataStage, Integer> stageQueryBuiler = dataStageDao.getQueryBuiler();
            // The stage match happens through the join: the stage builder gets an id condition,
            // e.g. stageId 8 gives {id=8} on the stage side, while the result builder itself has
            // none.
            queryBuiler.join(stageQueryBuiler);
            dataStageDao.whereEq(stageQueryBuiler, stageTmp);
            PreparedQuery<TestDataResult> preparedQuery = queryBuiler.prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
    }
    
    /**
     * 根据计划时间搜索
     * @param afterDay 比较方式: 0 等于, 1 大于, 2 小于, 3 大于等于, 4 小于等于, 其他 等于
     * @param sort 是否按计划时间升序
     */
    public List<TestDataResult> findResultDataByPlanTime(Timestamp planTime, int afterDay,boolean sort){
        if(planTime == null){
            return Collections.emptyList();
        }
        QueryBuilder<TestDataResult, Integer> queryBuiler = getQueryBuiler();
        
        List<TestDataResult> listDB = new ArrayList<TestDataResult>();
        
        try {
            Where<TestDataResult, Integer> where = queryBuiler.where();
            // e.g. afterDay 3 with sort false returns results whose plan_time is at or after
            // planTime, ordered latest first by the orderBy below.
            switch(afterDay){
            case 0:
                where.eq("plan_time",planTime);
                break;
            case 1:
                where.gt("plan_time",planTime);
                break;
            case 2:
                where.lt("plan_time",planTime);
                break;
            case 3:
                where.ge("plan_time",planTime);
                break;
            case 4:
                where.le("plan_time",planTime);
                break;
            default:
                where.eq("plan_time",planTime);
            }
            queryBuiler.orderBy("plan_time", sort);
            PreparedQuery<TestDataResult> preparedQuery =queryBuiler.prepare();
            listDB = daoOpe.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listDB;
    }
    
    /**
     * Prints any SQLException from the inherited map-based whereEq and returns null instead of the
     * builder.
     */
    public QueryBuilder<TestDataResult, Integer> whereEq(QueryBuilder<TestDataResult, Integer> queryBuiler,TestDataResult resultTmp){
        try {
           return  whereEq(queryBuiler,getEntityMap(resultTmp));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取实体参数
     */
     private Map<String,Object> getEntityMap(TestDataResult resultTmp){
        if(resultTmp == null){
            return null;
        }
        Map<String,Object> params = new HashMap<String, Object>();
        
        if(resultTmp.getId() != null){
            params.put("id", resultTmp.getId());
        }
       
        if(resultTmp.getPlanTime() != null){
            params.put("plan_time", resultTmp.getPlanTime());
        }
        if(resultTmp.getServerCode() != null){
            params.put("server_code", resultTmp.getServerCode());
        }
        if(resultTmp.getReagentBaseReagent() != null
                && resultTmp.getReagentBaseReagent().getId() != null){
            params.put("reagent_id", resultTmp.getReagentBaseReagent().getId());
        }
        return params;
     }
     
     /**
      * Deletes all rows, then zeroes this table's sqlite_sequence entry so the next inserted id is
      * 1; failures are printed and swallowed.
      */
     public void clear(){
 		try {
 			daoOpe.executeRaw("delete from TEST_DATA_RESULT");
 			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_DATA_RESULT'");
 		} catch (SQLException e) {
 			e.printStackTrace();
 		}
 	}
}
