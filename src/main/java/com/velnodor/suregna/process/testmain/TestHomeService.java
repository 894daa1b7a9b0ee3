/*
 * Wraps the plan and data DAOs and answers queries for the test home screen, with each DAO built
 * from the same Context. Most queries build a partly filled probe entity, such as a stage with
 * only a test type and period set, and pass it to a DAO finder. On the plan side, a test type
 * leads to its stage plans and then to the result plans under the first stage. On the data side, a
 * period with status 1 or a given period's id leads to that test type's stages. Those stages can
 * then be turned into index-aligned lists of start times and ids.
 */
package com.velnodor.suregna.process.testmain;

import android.content.Context;

import com.velnodor.suregna.db.dao.TestDataPeriodDao;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestDataResultMilkDao;
import com.velnodor.suregna.db.dao.TestDataStageDao;
import com.velnodor.suregna.db.dao.TestPlanPeriodDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataPeriod;
import com.velnodor.suregna.db.entity.TestDataResultMilk;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class TestHomeService {
	private TestPlanPeriodDao periodPlanDao;
	private TestPlanStageDao stagePlanDao;
	private TestPlanResultDao resultPlanDao;
	
	private TestDataPeriodDao periodDataDao;
	private TestDataStageDao stageDataDao;
	private TestDataResultDao resultDataDao;

    private TestDataResultMilkDao testDataResultMilkDao;

	
	public TestHomeService(Context context){
		this.periodPlanDao = new TestPlanPeriodDao(context);
		this.stagePlanDao = new TestPlanStageDao(context);
		this.resultPlanDao = new TestPlanResultDao(context);
		
		this.periodDataDao = new TestDataPeriodDao(context);
		this.stageDataDao = new TestDataStageDao(context);
		this.resultDataDao = new TestDataResultDao(context);
        this.testDataResultMilkDao = new TestDataResultMilkDao(context);
	}

    public List<TestDataResultMilk> queryAllMilkResult(){
       return testDataResultMilkDao.queryForAll();
    }

	public List<TestPlanStage>  queryStagePlan(BaseTestType testType){

		 TestPlanStage testPlanStage = new TestPlanStage();

		 testPlanStage.setBaseTestType( testType );

		return stagePlanDao.findStagePlan(testPlanStage);
	}
	
	public List<TestPlanResult> queryResultPlan(BaseTestType testType){

		TestPlanStage testPlanStage = new TestPlanStage();
	
		testPlanStage.setBaseTestType(testType);
		
		List<TestPlanStage> list = stagePlanDao.findStagePlan(testPlanStage);
		// Only the first stage plan's id is used, and an empty list leaves the probe's id null.
		if(list.size() != 0){
			testPlanStage.setId( list.get(0).getId() );
		}

		TestPlanResult result = new TestPlanResult();
		result.setTestPlanStage(testPlanStage);

		List<TestPlanResult> resultList = new ArrayList<TestPlanResult>();
		// With no stage id, no query runs and an empty list comes back instead of null.
		if(testPlanStage.getId() != null)
			resultList = resultPlanDao.findResultPlan(result);

		return resultList;
	}
	
	public List<TestPlanResult> queryResultPlan(TestPlanResult result){
		
		return resultPlanDao.findResultPlan(result);
	}


    /**
     * Runs the same finder with the same probe as queryResultPlan(TestPlanResult).
     */
    public List<TestPlanResult> queryResultPlanByMan(TestPlanResult result){
        return resultPlanDao.findResultPlan(result);
    }

	/**
	 * A null period returns null at once, with no query.
	 */
	public TestDataStage queryStageData(BaseTestType testType, TestDataPeriod testDataPeriod){
		if(testDataPeriod == null)
			return null;
		
		// The stage probe gets a fresh period holding only the given period's id.
		TestDataPeriod period = new TestDataPeriod();
		period.setId(testDataPeriod.getId());
		
		TestDataStage stage = new TestDataStage();
		
		stage.setBaseTestType(testType);
		stage.setProTestDataPeriod(period);
		
		List<TestDataStage> pages = stageDataDao.findStageData(stage);
		// Only the first matching stage is returned, and no match gives null.
		if(pages.size() != 0)
			return pages.get(0);
		return null;
	}

	
	public TestDataPeriod queryPeriodData(){
		TestDataPeriod period = new TestDataPeriod();
		// The probe carries only status 1, and the first matching period is returned.
		period.setStatus(1);
		
		return periodDataDao.queryForFirst(period);
	}
	

	public TestPlanPeriod queryPeriodPlan(){
		
		// Loads every plan period and returns the first, or null when the table is empty.
		List<TestPlanPeriod> list = periodPlanDao.queryForAll();
		if(list.size() != 0)
			return list.get(0);
		return null;
	}

	public List<TestDataStage> queryStageDataList(BaseTestType testType){
		TestDataPeriod testDataPeriod = new TestDataPeriod();
		// The period probe has status 1 and no id, so stages are matched by test type plus the
		// period status.
		testDataPeriod.setStatus(1);
		
		TestDataStage stage = new TestDataStage();
		stage.setBaseTestType(testType);
		stage.setProTestDataPeriod(testDataPeriod);
		
		return stageDataDao.findStageData(stage);
	}
	
	public List<TestDataStage> queryStageDataList(BaseTestType testType, TestDataPeriod testDataPeriod){
		// A null period falls back to the same status-1 probe that the one-argument overload uses.
		if(testDataPeriod == null){
			testDataPeriod = new TestDataPeriod();
			testDataPeriod.setStatus(1);
		}
		
		TestDataStage stage = new TestDataStage();
		stage.setBaseTestType(testType);
		stage.setProTestDataPeriod(testDataPeriod);
		
		return stageDataDao.findStageData(stage);
	}
	
	public List<String> queryStageDataTime(List<TestDataStage> TestDataStagelist){
		// Null or empty input returns null, not an empty list, so callers must check before
		// iterating.
		if(TestDataStagelist == null || TestDataStagelist.size()==0)
			return null;
		else{
			List<String> timeList = new ArrayList<String>();
			for(TestDataStage stage : TestDataStagelist){
				// Times keep the input order, so index i here matches index i of queryStageDataIds
				// for the same list.
				timeList.add(ToolUtil.getTimeToString(stage.getStartTime()));
			}
			return timeList;
		}
	}
	
	public List<Integer> queryStageDataIds(List<TestDataStage> TestDataStagelist){
		if(TestDataStagelist == null || TestDataStagelist.size()==0)
			return null;
		else{
			List<Integer> timeList = new ArrayList<Integer>();
			for(TestDataStage stage : TestDataStagelist){
				timeList.add(stage.getId());
			}
			return timeList;
		}
	}


}
