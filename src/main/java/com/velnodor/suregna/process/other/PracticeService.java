/*
 * Answers two questions about the practice run, whose reagent is looked up under the key "MOCK" in
 * BaseApplication's reagent map. Both methods build a probe entity with only the filter fields set
 * and pass it to the DAO's queryForMatching. The DAOs are created in init, which the constructor
 * calls once.
 */
package com.velnodor.suregna.process.other;

import android.content.Context;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;

import java.util.List;

/**
 * 演练逻辑服务类 .
 * 
 */
public class PracticeService {

	private Context context;
	private TestPlanResultDao testPlanResultDao;
	private TestDataResultDao testDataResultDao;

	public PracticeService(Context context) {
		this.context = context;
		init();
	}

	private void init() {

		testPlanResultDao = new TestPlanResultDao(context);
		testDataResultDao = new TestDataResultDao(context);
	}

	/**
	 * 
	 * 得到演练状态 .
	 * 
	 * @return
	 */
	public TestPlanResult getPracticeTesting() {

		// Only the base reagent is set on the probe, so the first plan result with that reagent is
		// returned, or null when the list is null or empty.
		TestPlanResult testPlanResult = new TestPlanResult();
		testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get(
				"MOCK"));
		List<TestPlanResult> queryForMatching = testPlanResultDao
				.queryForMatching(testPlanResult);

		return (queryForMatching != null && queryForMatching.size() > 0) ? queryForMatching
				.get(0) : null;
	}

	/**
	 * 
	 * 判断是否演练过 .
	 * 
	 * @return
	 */
	public boolean isPracticeTested() {

		// A row matches only when it has both the practice reagent and status 2. Any such row
		// makes the answer true.
		TestDataResult testDataResult = new TestDataResult();
		testDataResult.setReagentBaseReagent(BaseApplication.getReagentMap()
				.get("MOCK"));
		// 状态 2：已完成的测试
		testDataResult.setStatus(2);

		List<TestDataResult> queryForMatching = testDataResultDao
				.queryForMatching(testDataResult);

		return (queryForMatching != null && queryForMatching.size() > 0);
	}

}
