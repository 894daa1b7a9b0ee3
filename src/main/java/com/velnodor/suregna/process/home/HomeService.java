/*
 * Query and update helpers behind the home screen, over both test-plan tables and recorded
 * test-data tables. Lookups for the stage in progress filter on period status 1 and then pick a
 * stage by test type. Plan lookups fetch the plan stages for a test type and then the plan results
 * of the first such stage. The only write is updateTestPlan, which saves a plan result. Apart from
 * the Context and the DAOs built in the constructor, no state is kept between calls.
 */
package com.velnodor.suregna.process.home;

import android.content.Context;

import com.velnodor.suregna.db.dao.TestDataPeriodDao;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.dao.TestImageDao;
import com.velnodor.suregna.db.dao.TestPlanPeriodDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;

import java.util.ArrayList;
import java.util.List;

public class HomeService {

	private static final String TAG = "HomeService";
	private Context context;

	private TestPlanPeriodDao periodPlanDao;
	private TestPlanStageDao stagePlanDao;
	private TestPlanResultDao resultPlanDao;
	private TestImageDao testImageDao;
	private TestDataPeriodDao periodDataDao;
	private TestDataStageDao stageDataDao;
	private TestDataResultDao resultDataDao;

	public HomeService(Context context) {
		this.context = context;
		periodPlanDao = new TestPlanPeriodDao(context);
		stagePlanDao = new TestPlanStageDao(context);
		resultPlanDao = new TestPlanResultDao(context);
		testImageDao = new TestImageDao(context);

		periodDataDao = new TestDataPeriodDao(context);
		stageDataDao = new TestDataStageDao(context);
		resultDataDao = new TestDataResultDao(context);
	}

	public List<TestPlanResult> getResultPlanAll() {
		return resultPlanDao.queryForAll();
	}

	/**
	 * Passes the bare period straight to the DAO's period overload, giving the stages of every
	 * period with status 1.
	 */
	public List<TestDataStage> getStageDataAll() {
		TestDataPeriod period = new TestDataPeriod();
		period.setStatus(1);
		return stageDataDao.findStageData(period);
	}

	/**
	 * Returns null for a null type, for a null DAO list or when no stage matches. Otherwise it
	 * returns the first status-1 stage whose test type English name equals the given one. equals
	 * is called on the stage's name, so that name must be non-null.
	 */
	public TestDataStage getTestingStageData(BaseTestType bt) {
		if (bt == null) {
			return null;
		}

		TestDataStage stage = null;
		TestDataPeriod period = new TestDataPeriod();
		period.setStatus(1);
		List<TestDataStage> result = stageDataDao.findStageData(period);
		if (result != null) {
			for (TestDataStage ssss : result) {
				if (ssss.getBaseTestType().getTestTypeEnName().equals(bt.getTestTypeEnName())) {
					stage = ssss;
					break;
				}
			}
		}

		return stage;
	}

	/**
	 * 查询TestPlanStage列表
	 * @param stage
	 * @return
	 */
	public List<TestPlanStage> getStagePlan(TestPlanStage stage) {
		return stagePlanDao.findStagePlan(stage);
	}

	/**
	 * Takes the first plan stage for the type. It returns null when the DAO list is null or empty,
	 * so callers must check for null.
	 */
	public TestPlanStage getTestStagePlan(BaseTestType bt) {
		TestPlanStage stage = null;
		List<TestPlanStage> temp = stagePlanDao.findStagePlan(bt);
		if (temp == null || temp.size() == 0) {
		} else {
			stage = temp.get(0);
		}
		return stage;
	}

	/**
	 * 查询TestPlanStage列表
	 * @param bt
	 * @return
	 */
	public List<TestPlanStage> getStagePlan(BaseTestType bt) {
		return stagePlanDao.findStagePlan(bt);
	}

	/**
	 * 通过stage查询结果list
	 * @param planProjectResult
	 * @return
	 */
	public List<TestPlanResult> getResultPlanList(TestPlanResult planProjectResult) {

		return resultPlanDao.findResultPlan(planProjectResult);
	}

	/**
	 * 通过dataStage查询结果list
	 * @param stage
	 * @return
	 */
	public List<TestDataResult> getResultDataList(TestDataStage stage) {

		return resultDataDao.findResultData(stage);
	}

	/**
	 * A null stage or one without an id (not yet saved) gives null rather than an empty list.
	 */
	public List<TestPlanResult> queryResultPlan(TestPlanStage stage) {
		if (stage == null || stage.getId() == null) {
			return null;
		}
		return resultPlanDao.findResultPlan(stage);
	}

	/**
	 * Copies only the first matching stage's id into a fresh probe, so results are filtered by
	 * that id alone. Unlike the stage overload, this returns an empty list, not null, when the
	 * type has no plan stage.
	 */
	public List<TestPlanResult> queryResultPlan(BaseTestType bt) {
		TestPlanStage stage = new TestPlanStage();

		List<TestPlanStage> temp = stagePlanDao.findStagePlan(bt);
		if (temp.size() != 0) {
			stage.setId(temp.get(0).getId());
		}

		List<TestPlanResult> result = new ArrayList<TestPlanResult>();

		if (stage.getId() != null) {
			result = resultPlanDao.findResultPlan(stage);
		}

		return result;
	}

	/**
	 * A null result is ignored, so no DAO call is made.
	 */
	public void updateTestPlan(TestPlanResult result) {
		if(result != null){
			resultPlanDao.update(result);
		}
	}
	
}
