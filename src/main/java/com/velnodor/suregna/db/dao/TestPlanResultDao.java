/*
 * Queries and deletes test plan result rows through ORMLite. Finders take a query builder from
 * daoOpe and sort by plan_time ascending. Some inner-join a TestPlanStage builder that the stage
 * DAO filters. Most then add equality filters from getEntityMap through the inherited map-based
 * whereEq, and finally prepare and run the query. Each finder catches SQLException, prints it and
 * returns the empty list it started with. clear and deleteByReagentType skip the builder and run
 * raw SQL.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestPlanResultDao extends BaseDao<TestPlanResult> {
    /**
     * Stage DAO created with each instance; it supplies the stage query builder and stage filters
     * for the join-based finders.
     */
    private TestPlanStageDao planStageDao;
    public TestPlanResultDao(Context context) {
        super(context, TestPlanResult.class);
        planStageDao = new TestPlanStageDao(context);
    }

    /**
     * Exposed so callers can build on this DAO's builder; the stage DAO has the same method, which
     * is how a result builder gets a stage builder to join.
     */
    public QueryBuilder<TestPlanResult, Integer> getQueryBuiler() {
        return daoOpe.queryBuilder();
    }

    public List<TestPlanResult> findResultPlanByWoman() {
        List<TestPlanResult> testPlanResults = new ArrayList<TestPlanResult>();
        QueryBuilder<TestPlanResult, Integer> queryBuilder = getQueryBuiler();
        queryBuilder.orderBy("plan_time", true);
        try {
            // The three ne clauses are joined with AND, so a row is kept only when its reagent_id
            // differs from 1, 2 and 3 alike.
            queryBuilder.where().ne("reagent_id", 1).and().ne("reagent_id", 2).and().ne("reagent_id", 3);
            PreparedQuery<TestPlanResult> build = queryBuilder.prepare();
            testPlanResults = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return testPlanResults;
    }

    public List<TestPlanResult> findResultPlan(TestPlanResult entity) {
        // getEntityMap returns null only for a null entity, so this turns a null probe into an
        // empty list; a probe with no fields set still runs a query.
        if (getEntityMap(entity) == null) {
            return Collections.<TestPlanResult>emptyList();
        }
        List<TestPlanResult> resultPlan = new ArrayList<TestPlanResult>();
        QueryBuilder<TestPlanResult, Integer> resultQB = getQueryBuiler();
        QueryBuilder<TestPlanStage, Integer> planStageQB = planStageDao.getQueryBuiler();
        try {
            resultQB.orderBy("plan_time", true);
            // The join is added only when the probe has a stage; ORMLite's join is an inner join,
            // so results with no matching filtered stage row drop out.
            if (entity != null && entity.getTestPlanStage() != null) {
                resultQB.join(planStageQB);
                planStageDao.whereEq(planStageQB, entity.getTestPlanStage());
            }
            // Adds equality filters for whichever of id, reagent_id, plan_time and status the
            // probe has set.
            QueryBuilder<TestPlanResult, Integer> where = whereEq(resultQB, entity);
            PreparedQuery<TestPlanResult> build = where.prepare();
            resultPlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultPlan;
    }

    public List<TestPlanResult> findResultPlan(TestPlanStage entity) {
        if (planStageDao.getEntityMap(entity) == null) {
            return Collections.<TestPlanResult>emptyList();
        }
        List<TestPlanResult> resultPlan = new ArrayList<TestPlanResult>();
        QueryBuilder<TestPlanResult, Integer> resultQB = getQueryBuiler();
        QueryBuilder<TestPlanStage, Integer> planStageQB = planStageDao.getQueryBuiler();
        try {
            resultQB.orderBy("plan_time", true);
            // Rows are chosen only through the inner join; the result builder gets no where clause
            // of its own, so the filter is whatever the stage DAO builds from the stage.
            resultQB.join(planStageQB);
            planStageDao.whereEq(planStageQB, entity);
            PreparedQuery<TestPlanResult> build = resultQB.prepare();
            resultPlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultPlan;
    }

    public List<TestPlanResult> findResultPlan(BaseReagent reagent) {
        if (reagent == null) {
            return Collections.<TestPlanResult>emptyList();
        }
        List<TestPlanResult> resultPlan = new ArrayList<TestPlanResult>();
        QueryBuilder<TestPlanResult, Integer> resultQB = getQueryBuiler();
        try {
            // A probe holding only the reagent yields a single reagent_id filter, e.g. reagent id
            // 7 gives {reagent_id=7}; a reagent with a null id adds no filter.
            TestPlanResult entity = new TestPlanResult();
            entity.setBaseReagent(reagent);
            resultQB.orderBy("plan_time", true);
            QueryBuilder<TestPlanResult, Integer> where = whereEq(resultQB, entity);
            PreparedQuery<TestPlanResult> build = where.prepare();
            resultPlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultPlan;
    }

    public List<TestPlanResult> findResultPlanByReagentId(Integer reagentId) {
        if (reagentId == null) {
            return Collections.<TestPlanResult>emptyList();
        }
        // Wraps the id in a bare reagent so the lookup reuses findResultPlan(BaseReagent).
        BaseReagent reagent = new BaseReagent();
        reagent.setId(reagentId);
        return findResultPlan(reagent);
    }

    public List<TestPlanResult> findResultPlanByStageId(Integer stageId) {
        if (stageId == null) {
            return Collections.<TestPlanResult>emptyList();
        }
        List<TestPlanResult> resultPlan = new ArrayList<TestPlanResult>();
        QueryBuilder<TestPlanResult, Integer> resultQB = getQueryBuiler();
        try {
            TestPlanResult entity = new TestPlanResult();
            TestPlanStage planStage = new TestPlanStage();
            planStage.setId(stageId);
            entity.setTestPlanStage(planStage);
            // The stage id is applied through the join on a stage builder filtered by the stage
            // DAO; this class's getEntityMap does not read the probe's stage.
            QueryBuilder<TestPlanStage, Integer> planStageQB = planStageDao.getQueryBuiler();
            resultQB.join(planStageQB);
            planStageDao.whereEq(planStageQB, planStage);
            resultQB.orderBy("plan_time", true);
            QueryBuilder<TestPlanResult, Integer> where = whereEq(resultQB, entity);
            PreparedQuery<TestPlanResult> build = where.prepare();
            resultPlan = daoOpe.query(build);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultPlan;
    }

    /**
     * Turns the probe into a column map and hands it to the inherited map-based whereEq; on
     * SQLException it prints the trace and returns null instead of a builder.
     */
    public QueryBuilder<TestPlanResult, Integer> whereEq(QueryBuilder<TestPlanResult, Integer> qb, TestPlanResult entity) {
        try {
            return whereEq(qb, getEntityMap(entity));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps only the non-null fields to their column names; for example id null, reagent id 5 and
     * status 2 give {reagent_id=5, status=2}.
     */
    private Map<String, Object> getEntityMap(TestPlanResult entity) {
        if (entity == null) {
            return null;
        }
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        if (entity.getId() != null) {
            fieldValues.put("id", entity.getId());
        }
        if (entity.getBaseReagent() != null && entity.getBaseReagent().getId() != null) {
            fieldValues.put("reagent_id", entity.getBaseReagent().getId());
        }
        if (entity.getPlanTime() != null) {
            fieldValues.put("plan_time", entity.getPlanTime());
        }
        if (entity.getStatus() != null) {
            fieldValues.put("status", entity.getStatus());
        }
        return fieldValues;
    }

    public void deleteByReagentType(BaseReagent reagentType) {
        try {
            // Raw delete of every result row whose reagent_id equals the reagent's id, which is
            // concatenated into the SQL text.
            daoOpe.executeRaw("delete from TEST_PLAN_RESULT where reagent_id=" + reagentType.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            daoOpe.executeRaw("delete from TEST_PLAN_RESULT");
            // Sets the counter SQLite keeps in sqlite_sequence back to 0, so the next
            // AUTOINCREMENT id after the wipe is 1.
            daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_PLAN_RESULT'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
