/*
 * Queries and clears test plan stage rows through ORMLite, one level below the result DAO. Finders
 * take daoOpe's query builder. They may inner-join a TestPlanPeriod builder filtered by the period
 * DAO, then add equality filters from getEntityMap through the inherited map-based whereEq. The
 * result DAO calls getQueryBuiler, whereEq and getEntityMap here to filter its joins on stages.
 * Each finder catches SQLException, prints it and returns the empty list it started with.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestPlanStageDao extends BaseDao<TestPlanStage> {
    /**
     * Period DAO created with each instance; it supplies the period builder and period filters
     * used for joins.
     */
    private TestPlanPeriodDao planPeriodDao;
    public TestPlanStageDao(Context context) {
        super(context, TestPlanStage.class);
        planPeriodDao = new TestPlanPeriodDao(context);
    }

    public QueryBuilder<TestPlanStage, Integer> getQueryBuiler() {
        return daoOpe.queryBuilder();
    }

    public List<TestPlanStage> findStagePlan(TestPlanStage entity) {
        // Only a null entity makes getEntityMap return null, so past this guard the entity is
        // known to be non-null.
        if (getEntityMap(entity) == null) {
            return Collections.<TestPlanStage>emptyList();
        }
        List<TestPlanStage> stagePlan = new ArrayList<TestPlanStage>();
        QueryBuilder<TestPlanStage, Integer> qb = daoOpe.queryBuilder();
        QueryBuilder<TestPlanPeriod, Integer> planPeriodQB = planPeriodDao.getQueryBuiler();
        try {
            // false sorts descending, latest plan_start_time first; the other finders here set no
            // order.
            qb.orderBy("plan_start_time", false);
            // The inner join on periods is added only when the probe has a period, dropping stages
            // with no matching filtered period row.
            if (entity.getTestPlanPeriod() != null) {
                qb.join(planPeriodQB);
                planPeriodDao.whereEq(planPeriodQB, entity.getTestPlanPeriod());
            }
            QueryBuilder<TestPlanStage, Integer> where = whereEq(qb, entity);
            PreparedQuery<TestPlanStage> build = where.prepare();
            stagePlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stagePlan;
    }

    public List<TestPlanStage> findStagePlan(BaseTestType type) {
        if (type == null) {
            return Collections.<TestPlanStage>emptyList();
        }
        List<TestPlanStage> stagePlan = new ArrayList<TestPlanStage>();
        QueryBuilder<TestPlanStage, Integer> qb = daoOpe.queryBuilder();
        try {
            TestPlanStage entity = new TestPlanStage();
            // A probe holding only the test type yields a single testtype_id filter, e.g. type id
            // 3 gives {testtype_id=3}.
            entity.setBaseTestType(type);
            QueryBuilder<TestPlanStage, Integer> where = whereEq(qb, entity);
            PreparedQuery<TestPlanStage> build = where.prepare();
            stagePlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stagePlan;
    }

    public List<TestPlanStage> findStagePlan(TestPlanPeriod period) {
        // The guard uses the period DAO's map builder; only a null map there short-circuits to an
        // empty list.
        if (planPeriodDao.getEntityMap(period) == null) {
            return Collections.<TestPlanStage>emptyList();
        }
        List<TestPlanStage> stagePlan = new ArrayList<TestPlanStage>();
        QueryBuilder<TestPlanStage, Integer> qb = daoOpe.queryBuilder();
        QueryBuilder<TestPlanPeriod, Integer> planPeriodQB = planPeriodDao.getQueryBuiler();
        try {
            // Selection comes entirely from the inner join with the filtered period builder; the
            // stage builder gets no where clause and no order.
            qb.join(planPeriodQB);
            planPeriodDao.whereEq(planPeriodQB, period);
            PreparedQuery<TestPlanStage> build = qb.prepare();
            stagePlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stagePlan;
    }

    public List<TestPlanStage> findStagePlanByTestTypeId(Integer testTypeId) {
        if (testTypeId == null) {
            return Collections.<TestPlanStage>emptyList();
        }
        // Wraps the id in a bare test type to reuse findStagePlan(BaseTestType).
        BaseTestType type = new BaseTestType();
        type.setId(testTypeId);
        return findStagePlan(type);
    }

    public List<TestPlanStage> findStagePlanByPeriodId(Integer periodId) {
        if (periodId == null) {
            return Collections.<TestPlanStage>emptyList();
        }
        List<TestPlanStage> stagePlan = new ArrayList<TestPlanStage>();
        QueryBuilder<TestPlanStage, Integer> qb = daoOpe.queryBuilder();
        try {
            TestPlanStage entity = new TestPlanStage();
            TestPlanPeriod testPlanPeriod = new TestPlanPeriod();
            testPlanPeriod.setId(periodId);
            entity.setTestPlanPeriod(testPlanPeriod);
            QueryBuilder<TestPlanStage, Integer> where = whereEq(qb, entity);
            PreparedQuery<TestPlanStage> build = where.prepare();
            stagePlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stagePlan;
    }

    /**
     * Public so the result DAO can filter a joined stage builder; it prints the trace and returns
     * null if the inherited whereEq throws SQLException.
     */
    public QueryBuilder<TestPlanStage, Integer> whereEq(QueryBuilder<TestPlanStage, Integer> qb, TestPlanStage entity) {
        try {
            return whereEq(qb, getEntityMap(entity));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Public for the result DAO's guard. Maps just id, testtype_id, status and plan_start_time,
     * skipping nulls; a stage with only id 4 set gives {id=4}.
     */
    public Map<String, Object> getEntityMap(TestPlanStage entity) {
        if (entity == null) {
            return null;
        }
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        if (entity.getId() != null) {
            fieldValues.put("id", entity.getId());
        }
        if (entity.getBaseTestType() != null && entity.getBaseTestType().getId() != null) {
            fieldValues.put("testtype_id", entity.getBaseTestType().getId());
        }
        if (entity.getStatus() != null) {
            fieldValues.put("status", entity.getStatus());
        }
        if (entity.getPlanStartTime() != null) {
            fieldValues.put("plan_start_time", entity.getPlanStartTime());
        }
        return fieldValues;
    }

    public void clear() {
        try {
            daoOpe.executeRaw("delete from TEST_PLAN_STAGE");
            // Sets the sqlite_sequence counter for TEST_PLAN_STAGE back to 0, so new AUTOINCREMENT
            // ids start again at 1.
            daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_PLAN_STAGE'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
