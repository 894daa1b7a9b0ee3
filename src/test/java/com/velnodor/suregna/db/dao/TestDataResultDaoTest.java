/*
 * Fills a fresh database with two test types, two periods (status 1 and 2) and three stages. It
 * adds four results with different plan and test times, then checks the result, stage and period
 * DAO queries against those rows. The helpers save each entity through its own DAO before
 * returning it, so later rows can refer to the earlier ones.
 */
package com.velnodor.suregna.db.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.Timestamp;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestDataResultDaoTest extends DaoTestBase {

    private TestDataResultDao dao;
    private BaseTestType embryo;
    private TestDataPeriod current;

    @Before
    public void fill() {
        dao = new TestDataResultDao(context);
        embryo = type("embryo");
        BaseTestType layegg = type("layegg");
        current = period(1);
        TestDataPeriod finished = period(2);
        TestDataStage embryoNow = stage(embryo, current);
        // Rows as plan/test ms: embryo now 1000/5000 and 2000/7000; layegg now 3000/6000; embryo
        // in the finished period 4000/8000.
        result(embryoNow, 1000, 5000);
        result(embryoNow, 2000, 7000);
        result(stage(layegg, current), 3000, 6000);
        result(stage(embryo, finished), 4000, 8000);
    }

    @Test
    public void findsResultsOfATypeInAPeriodNewestFirst() {
        TestDataStage probe = new TestDataStage();
        probe.setBaseTestType(embryo);
        probe.setProTestDataPeriod(current);
        // Only the two embryo rows in the current period match. The layegg row and the row in the
        // finished period are left out.
        List<TestDataResult> results = dao.findResultData(probe);
        assertEquals(2, results.size());
        // Newest test time first: 7000 before 5000.
        assertEquals(7000, results.get(0).getTestTime().getTime());
        assertEquals(5000, results.get(1).getTestTime().getTime());

        TestDataPeriod active = new TestDataPeriod();
        active.setStatus(1);
        // The status-1 period has two stages, embryo and layegg, so a probe holding only status 1
        // finds both.
        assertEquals(2, new TestDataStageDao(context).findStageData(active).size());
        // A probe with no fields set finds both periods.
        assertEquals(2, new TestDataPeriodDao(context).findPeriodData(new TestDataPeriod()).size());
    }

    @Test
    public void findsResultsByPlanTimeComparison() {
        // With true, the query keeps plan times from 2000 up, which gives 2000, 3000 and 4000, in
        // rising order.
        List<TestDataResult> later = dao.findResultDataByPlanTime(new Timestamp(2000), 3, true);
        assertEquals(3, later.size());
        assertEquals(2000, later.get(0).getPlanTime().getTime());
        assertEquals(4000, later.get(2).getPlanTime().getTime());

        // With false and 3000, two rows come back and the first has plan time 2000.
        List<TestDataResult> earlier = dao.findResultDataByPlanTime(new Timestamp(3000), 2, false);
        assertEquals(2, earlier.size());
        assertEquals(2000, earlier.get(0).getPlanTime().getTime());
    }

    private BaseTestType type(String name) {
        BaseTestType type = new BaseTestType();
        type.setTestTypeEnName(name);
        new BaseTestTypeDao(context).create(type);
        return type;
    }

    private TestDataPeriod period(int status) {
        TestDataPeriod period = new TestDataPeriod();
        period.setStatus(status);
        new TestDataPeriodDao(context).create(period);
        return period;
    }

    private TestDataStage stage(BaseTestType type, TestDataPeriod period) {
        TestDataStage stage = new TestDataStage();
        stage.setBaseTestType(type);
        stage.setProTestDataPeriod(period);
        new TestDataStageDao(context).create(stage);
        return stage;
    }

    private void result(TestDataStage stage, long planTime, long testTime) {
        TestDataResult result = new TestDataResult();
        // Each result is tied to its stage through this field, which is what the type and period
        // query follows.
        result.setStorgeTestDataStage(stage);
        result.setPlanTime(new Timestamp(planTime));
        result.setTestTime(new Timestamp(testTime));
        dao.create(result);
    }
}
