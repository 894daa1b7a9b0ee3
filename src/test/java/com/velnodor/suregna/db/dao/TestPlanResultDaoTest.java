/*
 * Exercises TestPlanResultDao against the database DaoTestBase provides. Before each test, fill()
 * stores four reagents, two test types, one period, two stages and three plans. Each test then
 * queries, updates or deletes those rows. Two of the plans share the layegg stage and the LH
 * reagent, and they are created out of time order (3000 ms, then 1000 ms), so the ordering
 * assertion can only pass if the query sorts by plan time. The helpers create each parent row
 * through its own DAO before a plan refers to it.
 */
package com.velnodor.suregna.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.Timestamp;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestPlanResultDaoTest extends DaoTestBase {

    private TestPlanResultDao dao;
    private BaseTestType layegg;
    private BaseReagent semen;
    private BaseReagent lh;

    @Before
    public void fill() {
        dao = new TestPlanResultDao(context);
        BaseReagentDao reagentDao = new BaseReagentDao(context);
        // Only SEMEN (index 0) and LH (index 3) get plans, so a query filtered by reagent must
        // skip the two middle rows.
        BaseReagent[] reagents = new BaseReagent[4];
        String[] names = {"SEMEN", "MFSH", "MOCK", "LH"};
        for (int i = 0; i < names.length; i++) {
            reagents[i] = new BaseReagent();
            reagents[i].setReagentEnName(names[i]);
            reagentDao.create(reagents[i]);
        }
        semen = reagents[0];
        lh = reagents[3];
        layegg = type("layegg");
        BaseTestType sperm = type("sperm");
        TestPlanPeriod period = new TestPlanPeriod();
        period.setStatus(1);
        new TestPlanPeriodDao(context).create(period);
        TestPlanStage layeggStage = stage(layegg, period);
        TestPlanStage spermStage = stage(sperm, period);
        // The later plan is inserted first, so a result in insertion order would fail the
        // 1000-before-3000 assertion below.
        plan(layeggStage, lh, 3000);
        plan(spermStage, semen, 2000);
        plan(layeggStage, lh, 1000);
    }

    @Test
    public void findsPlansOfOneTestTypeInPlanTimeOrder() {
        // A stage that carries only a test type works as a filter: of the three plans, the two
        // layegg ones match and the sperm one does not.
        TestPlanStage probe = new TestPlanStage();
        probe.setBaseTestType(layegg);
        List<TestPlanResult> plans = dao.findResultPlan(probe);
        assertEquals(2, plans.size());
        assertEquals(1000, plans.get(0).getPlanTime().getTime());
        assertEquals(3000, plans.get(1).getPlanTime().getTime());
        assertEquals("layegg", plans.get(0).getTestPlanStage().getBaseTestType().getTestTypeEnName());

        // With this data, both rows from findResultPlanByWoman are the layegg plans, and the first
        // carries the LH reagent.
        List<TestPlanResult> woman = dao.findResultPlanByWoman();
        assertEquals(2, woman.size());
        assertEquals(lh.getId(), woman.get(0).getBaseReagent().getId());
    }

    @Test
    public void updateChangesTheRowInsteadOfAddingOne() {
        // This is the overload that filters by reagent; either LH plan would serve.
        TestPlanResult plan = dao.findResultPlan(lh).get(0);
        plan.setStatus(TestPlanResult.PLAN_RESULT_RETEST);
        plan.setNeedDiluted(true);
        // update returns the number of rows changed, so 1 means exactly the stored row was
        // rewritten.
        assertEquals(1, dao.update(plan));

        // The count stays at 3, which shows update did not insert a copy.
        assertEquals(3, dao.queryForAll().size());
        TestPlanResult stored = dao.queryForId(plan.getId());
        assertEquals(Integer.valueOf(TestPlanResult.PLAN_RESULT_RETEST), stored.getStatus());
        assertEquals(true, stored.isNeedDiluted());
        // A result probe with only a status set matches the single retested row, because the other
        // two are still PLAN_RESULT_UNTEST.
        TestPlanResult probe = new TestPlanResult();
        probe.setStatus(TestPlanResult.PLAN_RESULT_RETEST);
        assertEquals(1, dao.findResultPlan(probe).size());
    }

    @Test
    public void deletesByReagentAndClearRestartsIds() {
        // Deleting by SEMEN removes only the sperm plan, so 3 rows become 2.
        dao.deleteByReagentType(semen);
        assertEquals(0, dao.findResultPlan(semen).size());
        assertEquals(2, dao.queryForAll().size());

        // Once clear() runs, id 1 is gone, yet the next create is given id 1 again: clear resets
        // the id sequence as well as removing rows.
        dao.clear();
        assertEquals(0, dao.queryForAll().size());
        assertNull(dao.queryForId(1));
        TestPlanResult plan = new TestPlanResult();
        dao.create(plan);
        assertEquals(Integer.valueOf(1), plan.getId());
    }

    private BaseTestType type(String name) {
        BaseTestType type = new BaseTestType();
        type.setTestTypeEnName(name);
        new BaseTestTypeDao(context).create(type);
        return type;
    }

    private TestPlanStage stage(BaseTestType type, TestPlanPeriod period) {
        TestPlanStage stage = new TestPlanStage();
        stage.setBaseTestType(type);
        stage.setTestPlanPeriod(period);
        stage.setStatus(1);
        new TestPlanStageDao(context).create(stage);
        return stage;
    }

    /**
     * Every plan starts as PLAN_RESULT_UNTEST, with planTime given in milliseconds since the
     * epoch.
     */
    private void plan(TestPlanStage stage, BaseReagent reagent, long planTime) {
        TestPlanResult plan = new TestPlanResult();
        plan.setTestPlanStage(stage);
        plan.setBaseReagent(reagent);
        plan.setPlanTime(new Timestamp(planTime));
        plan.setStatus(TestPlanResult.PLAN_RESULT_UNTEST);
        dao.create(plan);
    }
}
