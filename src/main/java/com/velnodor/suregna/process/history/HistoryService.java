/*
 * Read-only lookups of test-data periods, stages and results, used to list past test records. Each
 * query builds a probe entity whose set fields act as the filter and hands it to a DAO, which
 * returns the matching rows. The constructor builds all six DAOs from one Context, and no other
 * state is kept between calls.
 */
package com.velnodor.suregna.process.history;

import android.content.Context;

import com.velnodor.suregna.db.dao.TestDataPeriodDao;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.dao.TestPlanPeriodDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;

import java.util.List;

public class HistoryService {

	private TestPlanPeriodDao periodPlanDao;
	private TestPlanStageDao stagePlanDao;
	private TestPlanResultDao resultPlanDao;
	private TestDataPeriodDao periodDataDao;
	private TestDataStageDao stageDataDao;
	private TestDataResultDao resultDataDao;

	public HistoryService(Context context) {
		periodPlanDao = new TestPlanPeriodDao(context);
		stagePlanDao = new TestPlanStageDao(context);
		resultPlanDao = new TestPlanResultDao(context);
		periodDataDao = new TestDataPeriodDao(context);
		stageDataDao = new TestDataStageDao(context);
		resultDataDao = new TestDataResultDao(context);
	}

	public List<TestDataPeriod> queryPeriodData() {
		TestDataPeriod tempPeriod = new TestDataPeriod();
		// Only the status field is set, so the DAO matches every period whose status is 2.
		tempPeriod.setStatus(2);
		return periodDataDao.findPeriodData(tempPeriod);
	}

	public List<TestDataResult> queryTestDataList(Integer stageId) {
		return resultDataDao.findResultDataByStageId(stageId);
	}

	/**
	 * Wraps a period that carries only an id inside a probe stage, so stages are matched by their
	 * owning period's id.
	 */
	public List<TestDataStage> queryStageByPeriodId(Integer periodId) {
		TestDataPeriod temPeriod = new TestDataPeriod();
		temPeriod.setId(periodId);
		TestDataStage selStage = new TestDataStage();
		selStage.setProTestDataPeriod(temPeriod);
		return stageDataDao.findStageData(selStage);
	}

	/**
	 * The probe period carries status 2 and no id, so the stages returned are those of every
	 * period with that status.
	 */
	public List<TestDataStage> queryStageData(Integer periodId) {

		TestDataPeriod temPeriod = new TestDataPeriod();
		temPeriod.setStatus(2);

		TestDataStage selStage = new TestDataStage();
		selStage.setProTestDataPeriod(temPeriod);
		return stageDataDao.findStageData(selStage);

	}

	/**
	 * A stage probe with only its id set, so the list holds at most the rows with that id.
	 */
	public List<TestDataStage> queryTestStageById(Integer TestStageId) {

		TestDataStage temStage = new TestDataStage();
		temStage.setId(TestStageId);

		return stageDataDao.findStageData(temStage);
	}

}
