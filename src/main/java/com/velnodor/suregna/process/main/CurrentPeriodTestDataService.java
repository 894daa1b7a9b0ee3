/*
 * Serves data scoped to the current test period. It holds two cached records: the data period (the
 * first with status 1) and the plan period (the first of all plan periods). Both are loaded in
 * init and re-fetched lazily only while still null, so a period that appears later is seen and a
 * cached one is never refreshed. On top of these it answers result and plan queries per test type
 * and picks the next pending plan item. It also assembles the TestFinishVo for the completion
 * screen, which bulidTestingParamVo then turns into a TestingParamVo for the next test.
 */
package com.velnodor.suregna.process.main;

import android.content.Context;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.dao.TestDataPeriodDao;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.dao.TestImageDao;
import com.velnodor.suregna.db.dao.TestPlanPeriodDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.bramefen.generalutil.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取当前疗程测试计划以及测试结果的域，全局的数据
 * 
 */
public class CurrentPeriodTestDataService {
	private static final String TAG = "CurrentPeriodTestDataService";
	private Context context;

	private TestPlanPeriodDao periodPlanDao;
	private TestPlanStageDao stagePlanDao;
	private TestPlanResultDao resultPlanDao;
	private TestImageDao testImageDao;
	private TestDataPeriodDao periodDataDao;
	private TestDataStageDao stageDataDao;
	private TestDataResultDao resultDataDao;
	private TestDataPeriod testDataPeriod;
	private TestPlanPeriod testPlanPeriod;

	public CurrentPeriodTestDataService(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		stagePlanDao = new TestPlanStageDao(context);
		periodPlanDao = new TestPlanPeriodDao(context);
		resultPlanDao = new TestPlanResultDao(context);
		testImageDao = new TestImageDao(context);
		periodDataDao = new TestDataPeriodDao(context);
		stageDataDao = new TestDataStageDao(context);
		resultDataDao = new TestDataResultDao(context);
		// Must run after the DAOs above are created, because both loaders query them.
		testDataPeriod = getCurrentPeriodData();
		// getCurrentPeriodPlan also writes testPlanPeriod itself, so this assignment just repeats
		// that value.
		testPlanPeriod = getCurrentPeriodPlan();
	}

	/**
	 * 构建进入完成界面的载体
	 * 
	 * @param nowType
	 *            当前测试类型
	 * @param nowResultDatas
	 *            当前测试结果
	 * @param testState
	 *            1,继续水平试验 2,切换下一个类型测试 3,结束本次试验
	 * @return
	 */
	public TestFinishVo buildTestFinishVo(BaseTestType nowType, List<TestDataResult> nowResultDatas,
			int testState) {
		// Each setter below runs its own database query for the same type, so the VO reflects the
		// data at build time.
		TestFinishVo finishVo = new TestFinishVo();
		finishVo.setTestType(nowType);
		finishVo.setStageData(getTestDataStage(nowType));
		finishVo.setResultDataList(getALLTestDataResult(nowType));
		finishVo.setResultPlanList(getAllTestPlanResult(nowType));
		finishVo.setNextResultPlan(getNextTestPlanResult(nowType));
		finishVo.setTestState(testState);
		// With no results passed in, it falls back to every result of this type in the current
		// period. That is the same query getALLTestDataResult(nowType) runs, except that a null
		// type yields null.
		if (nowResultDatas == null) {
			finishVo.setCurrentResultDataList(getLastTestDataResult(nowType));
		} else {
			finishVo.setCurrentResultDataList(nowResultDatas);
		}
		return finishVo;
	}

	/**
	 * 构建测试参数VO，通过已构建的testFinishVo
	 * 
	 * @param testFinishVo
	 * @return
	 */
	public TestingParamVo bulidTestingParamVo(TestFinishVo testFinishVo) {
		TestingParamVo testingParamVo = new TestingParamVo();
		testingParamVo.setTestType(testFinishVo.getTestType());
		testingParamVo.setResultDatas(testFinishVo.getResultDataList());
		// Always a one-element list. Its element is null when getNextTestPlanResult found no next
		// plan.
		List<TestPlanResult> plans = new ArrayList<TestPlanResult>();
		plans.add(testFinishVo.getNextResultPlan());
		testingParamVo.setResultPlans(plans);
		testingParamVo.setStageData(testFinishVo.getStageData());
		return testingParamVo;
	}

	public List<TestDataResult> getALLTestDataResult() {
		return getALLTestDataResult(null);
	}

	/**
	 * A null type leaves the stage's type unset, giving the results of every type in the current
	 * period. It returns null when no status-1 data period exists.
	 */
	public List<TestDataResult> getALLTestDataResult(BaseTestType bt) {
		if (testDataPeriod == null) {
			testDataPeriod = getCurrentPeriodData();
			if (testDataPeriod == null) {
				return null;
			}
		}
		TestDataStage stage = new TestDataStage();
		if (bt != null) {
			stage.setBaseTestType(bt);
		}
		stage.setProTestDataPeriod(testDataPeriod);
		return resultDataDao.findResultData(stage);
	}

	public List<TestPlanResult> getALLTestPlanResult() {
		return getAllTestPlanResult(null);
	}

	public List<TestPlanResult> getAllTestPlanResult(BaseTestType bt) {
		// Same lazy load as for the data period; if there is still no plan period, null is
		// returned rather than an empty list.
		if (testPlanPeriod == null) {
			testPlanPeriod = getCurrentPeriodPlan();
			if (testPlanPeriod == null) {
				return null;
			}
		}
		TestPlanStage stage = new TestPlanStage();
		if (bt != null) {
			stage.setBaseTestType(bt);
		}
		stage.setTestPlanPeriod(testPlanPeriod);
		return resultPlanDao.findResultPlan(stage);
	}

	/**
	 * 获取当前测试类型的下一项测试项目
	 * 
	 * @param bt
	 * @return
	 */
	public TestPlanResult getNextTestPlanResult(BaseTestType bt) {
		if (bt == null) {
			return null;
		}
		if (testPlanPeriod == null) {
			testPlanPeriod = getCurrentPeriodPlan();
			if (testPlanPeriod == null) {
				return null;
			}
		}

		TestPlanStage stage = new TestPlanStage();
		stage.setBaseTestType(bt);
		stage.setTestPlanPeriod(testPlanPeriod);
		// Only the first plan result is examined. If its ptype is "after", null is returned
		// without looking at later entries.
		List<TestPlanResult> list = resultPlanDao.findResultPlan(stage);
		if ((list != null) && (list.size() > 0)) {
			if (!"after".equals(list.get(0).getPtype())) {
				return list.get(0);
			}
		}
		return null;
	}

	/**
	 * 获取下一项尚未到期的测试计划
	 * 
	 * @return
	 */
	public TestPlanResult getNextTestPlanResult() {
		// Walks the plans in DAO order and returns the first whose ptype is not "after" and whose
		// plan time is not earlier than now. For example, with now at 09:30, a plan at 09:00 gives
		// a negative difference and is skipped, while one at 10:00 is returned. If none qualify it
		// returns null.
		TestPlanResult testPlanResult = null;

		List<TestPlanResult> plans = resultPlanDao.findResultPlanByWoman();
		if (plans != null) {
			for (int i = 0; i < plans.size(); i++) {
				testPlanResult = plans.get(i);
				long tempTime = TimeUtil.getDataTimeToLong(testPlanResult.getPlanTime());
				// The current time is read again on every iteration, so a long list is compared
				// against a slowly advancing now.
				long nowTime = TimeUtil.getCurrentTime();
				if ((!"after".equals(testPlanResult.getPtype())) && ((tempTime - nowTime) >= 0)) {
					return testPlanResult;
				}
			}
		}

		return null;
	}

	/**
	 * 获取当前测试类型的上一项测试结果
	 * 
	 * @param bt
	 * @return
	 */
	public List<TestDataResult> getLastTestDataResult(BaseTestType bt) {
		if (bt == null) {
			return null;
		}
		if (testDataPeriod == null) {
			testDataPeriod = getCurrentPeriodData();
			if (testDataPeriod == null) {
				return null;
			}
		}

		TestDataStage stage = new TestDataStage();
		stage.setBaseTestType(bt);
		stage.setProTestDataPeriod(testDataPeriod);
		return resultDataDao.findResultData(stage);
	}

	/**
	 * Not limited to the cached period: it matches any stage of this type with stage status 1 and
	 * returns the first, or null.
	 */
	public TestDataStage getTestDataStage(BaseTestType bt) {
		TestDataStage stage = new TestDataStage();
		stage.setBaseTestType(bt);
		stage.setStatus(1);
		List<TestDataStage> result = stageDataDao.findStageData(stage);
		if (result != null && result.size() > 0) {
			return result.get(0);
		}

		return null;
	}

	/**
	 * 获取1C测试结果值
	 * 
	 * @param stage
	 * @return
	 */
	public TestDataResult get1CResultData(TestDataStage stage) {
		// Filters by the reagent registered under "FSH" in the application-wide map and by the
		// given stage. It returns the last element of the DAO's list, or null if the list is null
		// or empty.
		BaseReagent reagent = BaseApplication.getReagentMap().get("FSH");
		TestDataResult result = new TestDataResult();
		result.setReagentBaseReagent(reagent);
		result.setStorgeTestDataStage(stage);
		List<TestDataResult> temp = resultDataDao.findResultData(result);
		if (temp != null && temp.size() > 0) {
			return temp.get(temp.size() - 1);
		}
		return null;
	}

	/**
	 * 获取当前可用的疗程实验
	 * 
	 * @return
	 */
	private TestDataPeriod getCurrentPeriodData() {
		// The first status-1 period found by queryForMatching is treated as current, and null is
		// returned when none exists.
		TestDataPeriod temPeriod = new TestDataPeriod();
		temPeriod.setStatus(1);
		List<TestDataPeriod> list = periodDataDao.queryForMatching(temPeriod);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 获取当前可用的疗程计划
	 * 
	 * @return
	 */
	private TestPlanPeriod getCurrentPeriodPlan() {
		// Takes the first of all plan periods. When the table is empty, the field's previous
		// value, possibly null, is returned unchanged.
		List<TestPlanPeriod> list = periodPlanDao.queryForAll();
		if (list != null && list.size() > 0) {
			testPlanPeriod = list.get(0);
		}
		return testPlanPeriod;
	}
}
