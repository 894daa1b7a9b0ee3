/*
 * Creates and closes device test sessions in the local database, and answers queries over the
 * planned and recorded test tables. A session reuses the first plan period with status 1, or
 * creates one; it then creates a stage, one or more plan results, and one image record per
 * capture. Each result and its image point at each other. Repeat-test overloads skip the period
 * and stage and attach new images to a result that already exists. stopTest deletes or resets the
 * plan records and moves matching data stages from status 1 to 2, in the sperm case only after a
 * server call answers.
 */
package com.velnodor.suregna.process.testing;

import android.content.Context;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.resbean.FinishTestResponse;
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
import com.velnodor.suregna.db.entity.TestImage;
import com.velnodor.suregna.db.entity.TestPlanPeriod;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TestingService {

    private static final String TAG = "TestingService";

    /**
     * Plan DAOs hold scheduled work (period, stage, result) plus the captured image records; the
     * data DAOs below hold recorded outcomes. Every DAO is built from the same context in the
     * constructor.
     */
    private TestPlanPeriodDao periodPlanDao;
    private TestPlanStageDao stagePlanDao;
    private TestPlanResultDao resultPlanDao;
    private TestImageDao testImageDao;

    private TestDataPeriodDao periodDataDao;
    private TestDataStageDao stageDataDao;
    private TestDataResultDao resultDataDao;

    /**
     * Kept so stopTest and StopTestCallBack can build their network objects after construction.
     */
    private Context context;

    public TestingService(Context context) {

        this.context = context;
        periodPlanDao = new TestPlanPeriodDao(context);
        stagePlanDao = new TestPlanStageDao(context);
        resultPlanDao = new TestPlanResultDao(context);
        testImageDao = new TestImageDao(context);

        periodDataDao = new TestDataPeriodDao(context);
        stageDataDao = new TestDataStageDao(context);
        resultDataDao = new TestDataResultDao(context);

    }

    /**
     * The woman-specific filtering is done entirely inside the DAO call; this method adds nothing
     * to it.
     */
    public List<TestPlanResult> queryResultPlan() {
        return resultPlanDao.findResultPlanByWoman();
    }

    public TestPlanResult queryResultPlanById(int planid) {
        return resultPlanDao.queryForId(planid);
    }

    /**
     * Only the first stage found for the test type is used; any later stages for the same type are
     * ignored.
     */
    public List<TestPlanResult> queryResultPlan(BaseTestType baseTestType) {
        TestPlanStage signStage = new TestPlanStage();

        List<TestPlanStage> stageList = stagePlanDao.findStagePlan(baseTestType);
        if (stageList.size() != 0)
            signStage.setId(stageList.get(0).getId());

        // Starts as an empty list, so a type with no stage returns an empty list rather than null.
        List<TestPlanResult> resultList = new ArrayList<TestPlanResult>();
        // The probe stage's id stays null when no stage was found, which is what skips the DAO
        // query.
        if(signStage.getId()!=null){
            resultList = resultPlanDao.findResultPlan(signStage);
        }
        return resultList;
    }

    public List<TestPlanStage> queryStagePlan(BaseTestType baseTestType) {
        return stagePlanDao.findStagePlan(baseTestType);
    }

    public List<TestPlanStage> queryStagePlans(TestPlanStage signStage) {
        return stagePlanDao.findStagePlan(signStage);
    }

    public List<TestPlanStage> queryStagePlans() {
        return stagePlanDao.queryForAll();
    }

    /**
     * The probe period carries only status 1; the DAO decides how that period constrains the stage
     * search.
     */
    public List<TestDataStage> queryStageDatas() {
        TestDataPeriod signPeriod = new TestDataPeriod();
        signPeriod.setStatus(1);

        return stageDataDao.findStageData(signPeriod);
    }


    public List<TestPlanResult> queryResultPlans(TestPlanResult signResult) {
        return resultPlanDao.findResultPlan(signResult);
    }

    public List<TestDataResult> queryResultData(TestDataStage signStage) {
        return resultDataDao.findResultData(signStage);
    }

    /**
     * Builds a probe holding both the stage and the plan time, and returns the first matching
     * record, or null when nothing matches.
     */
    public TestDataResult queryResultDataByPlantime(Timestamp planTime,TestDataStage testDataStage) {
        TestDataResult signResult = new TestDataResult();
        signResult.setStorgeTestDataStage(testDataStage);
        signResult.setPlanTime(planTime);
        List<TestDataResult> resultList = resultDataDao.findResultData(signResult);
        if (resultList.size()!=0){
            return resultList.get(0);
        }else {
            return null;
        }
    }

    //开始一次男性检测(使用已有的检测计划)
    public List<TestPlanResult> startManTest(BaseTestType baseTestType, DeviceTestModel deviceTestModel,TestPlanResult existingResult) {
        // With no existing result this falls back to the full session setup, which creates a new
        // period, stage and results.
        if (existingResult == null) {
            return startManTest(baseTestType, deviceTestModel);
        }
        // The returned list holds the same existingResult object once per capture; a count of 0
        // creates no images and returns an empty list.
        List<TestPlanResult> testResults = new ArrayList<TestPlanResult>();
        int size =  deviceTestModel.getCount();
        for (int i = 0; i < size; i++) {

            // Capture time is testTime + fromNow + interal * i, kept in the model's own unit
            // without the * 1000 used for plan times; e.g. 1000 + 60 + 300 * 2 = 1660.
            TestImage testImage = new TestImage();
            testImage.setImageName(ToolUtil.buildPicName(deviceTestModel.getTestTime()
                    + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i, deviceTestModel.getBarCode()));
            testImage.setImageBarcode(deviceTestModel.getBarCode());
            testImage.setTestTime(deviceTestModel.getTestTime() + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i);
            testImage.setTestFromNow(deviceTestModel.getFromNow());
            testImage.setTestCount(deviceTestModel.getCount());
            testImage.setTestInteral(deviceTestModel.getInteral());
            testImage.setTestExposureAbsolute(deviceTestModel.getExposureAbsolute());
            testImage.setTestPlanResult(existingResult);
            testImageDao.create(testImage);

            // The result is updated on every pass, so after the loop it points at the image from
            // the last capture only.
            existingResult.setStatus(1);
            existingResult.setTestImage(testImage);
            resultPlanDao.update(existingResult);

            testResults.add(existingResult);
            int testsize = resultPlanDao.queryForAll().size();
        }

        return testResults;
    }
    //开始一次男性检测
    public List<TestPlanResult> startManTest(BaseTestType baseTestType, DeviceTestModel deviceTestModel) {
        // Unlike the repeat overload, missing arguments give null rather than an empty list.
        if (baseTestType == null || deviceTestModel == null) {
            return null;
        }
        TestPlanPeriod planStatus = new TestPlanPeriod();
        planStatus.setStatus(1);
        // Reuses the first period with status 1 so repeated sessions share one period; only when
        // none exists is a new one stored, stamped with server time.
        List<TestPlanPeriod> planPeriods = periodPlanDao.queryForMatching(planStatus);
        TestPlanPeriod testPeriod ;
        if (planPeriods.size() > 0) {
            testPeriod = planPeriods.get(0);
        } else {
            testPeriod = new TestPlanPeriod();
            testPeriod.setStartTime(new Timestamp(TimeUtil.getServerTime()));
            testPeriod.setStatus(1);
            periodPlanDao.create(testPeriod);
        }

        //获取服务器时间
        long startime = TimeUtil.getServerTime() ;
        // 1000 * 60 * 30 = 1,800,000 ms after start; the pregnant type shortens this to 600,000
        // ms.
        long stoptime  = TimeUtil.getServerTime() +(1000*60*30); // 测试时间是30分钟
        if(baseTestType.getTestTypeEnName().equals("pregnant")){
            stoptime = TimeUtil.getServerTime() +(1000*60*10);   //如果是孕检，测试时间是10分钟
        }
        TestPlanStage testStage = new TestPlanStage();//创建一个阶段
        testStage.setBaseTestType(baseTestType);
        testStage.setPlanStartTime(new Timestamp(startime));
        testStage.setPlanEndTime(new Timestamp(stoptime));
        testStage.setStatus(1);
        testStage.setTestPlanPeriod(testPeriod);
        stagePlanDao.create(testStage);

        List<TestPlanResult> testResults = new ArrayList<TestPlanResult>();
        int size =  deviceTestModel.getCount();
        for (int i = 0; i < size; i++) {

            TestPlanResult testResult = new TestPlanResult();
            // Picks the reagent from the application-wide map by the test type name; a name
            // matching no branch leaves the reagent unset on the result.
            if (baseTestType.getTestTypeEnName().equals("sperm")) {
                testResult.setBaseReagent(BaseApplication.getReagentMap().get("SEMEN"));
            } else if (baseTestType.getTestTypeEnName().equals("male_fsh")) {
                testResult.setBaseReagent(BaseApplication.getReagentMap().get("MFSH"));
            }else if(baseTestType.getTestTypeEnName().equals("mock_test")){
                testResult.setBaseReagent(BaseApplication.getReagentMap().get("MOCK"));
            }else if(baseTestType.getTestTypeEnName().equals("mock_test")){
                testResult.setBaseReagent(BaseApplication.getReagentMap().get("MOCK"));
            }else if(baseTestType.getTestTypeEnName().equals("pregnant")){
                testResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));

            }
            // Plan time is the capture time multiplied by 1000 before becoming a Timestamp; e.g.
            // testTime 1000, fromNow 60, interal 300, i = 2 gives 1660 * 1000 = 1,660,000 ms.
            testResult.setPlanTime(new Timestamp(new Long(deviceTestModel.getTestTime()
                    + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i) * 1000));
            testResult.setStatus(1);
            testResult.setTestPlanStage(testStage);
            testResult.setPtype("normal");
            // 600 * 48 = 28,800, stored as is; the unit is whatever the result entity expects.
            testResult.setTimeOut(600 * 48);
            // The result is stored before the image is built so the image has a persisted result
            // to reference; the update below then links the result back to its image.
            resultPlanDao.create(testResult);

            TestImage testImage = new TestImage();
            // Image name and test time use the same per-capture time as the plan time, but without
            // the * 1000 scaling.
            testImage.setImageName(ToolUtil.buildPicName(deviceTestModel.getTestTime()
                    + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i, deviceTestModel.getBarCode()));
            testImage.setImageBarcode(deviceTestModel.getBarCode());
            testImage.setTestTime(deviceTestModel.getTestTime() + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i);
            testImage.setTestFromNow(deviceTestModel.getFromNow());
            testImage.setTestCount(deviceTestModel.getCount());
            testImage.setTestInteral(deviceTestModel.getInteral());
            testImage.setTestExposureAbsolute(deviceTestModel.getExposureAbsolute());
            testImage.setTestPlanResult(testResult);
            testImageDao.create(testImage);

            testResult.setTestImage(testImage);
            resultPlanDao.update(testResult);

            testResults.add(testResult);

        }

        return testResults;
    }

    // 开始一次女性检测
    public TestPlanResult startWomanTest(BaseTestType baseTestType, DeviceTestModel deviceTestModel) {
        // Same period reuse and stage creation as the male session, but only one result and one
        // image are made whatever the count.
        if (baseTestType == null || deviceTestModel == null) {
            return null;
        }
        TestPlanPeriod planStatus = new TestPlanPeriod();
        planStatus.setStatus(1);
        List<TestPlanPeriod> planPeriods = periodPlanDao.queryForMatching(planStatus);

        TestPlanPeriod testPeriod;
        if (planPeriods.size() > 0) {
            testPeriod = planPeriods.get(0);
        } else {
            testPeriod = new TestPlanPeriod();
            testPeriod.setStartTime(new Timestamp(TimeUtil.getServerTime()));
            testPeriod.setStatus(1);
            periodPlanDao.create(testPeriod);
        }

        long startime = TimeUtil.getServerTime() ;
        // 1000 * 60 * 10 = 600,000 ms after start, for every female type.
        long stoptime  = TimeUtil.getServerTime() +(1000*60*10); // 女性检测时间需要10分钟


        TestPlanStage testStage = new TestPlanStage();
        testStage.setBaseTestType(baseTestType);
        testStage.setPlanStartTime(new Timestamp(startime));
        testStage.setPlanEndTime(new Timestamp(stoptime));

        testStage.setStatus(1);
        testStage.setTestPlanPeriod(testPeriod);
        stagePlanDao.create(testStage);

        TestPlanResult testResult = new TestPlanResult();
        // Both pregnant and milk map to the same HCG_HIGH reagent; an unmatched type name leaves
        // the reagent unset.
        if (baseTestType.getTestTypeEnName().equals("layegg")) {
            testResult.setBaseReagent(BaseApplication.getReagentMap().get("LH"));
        } else if (baseTestType.getTestTypeEnName().equals("embryo")) {
            testResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_LOW"));
        }else if(baseTestType.getTestTypeEnName().equals("pregnant")){
            testResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));

        }else if(baseTestType.getTestTypeEnName().equals("milk")){
            testResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));
        }

        // Index fixed at 0, so the plan time is (testTime + fromNow) * 1000 and interal has no
        // effect here.
        testResult.setPlanTime(new Timestamp(new Long(deviceTestModel.getTestTime()
                + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * 0) * 1000));
        testResult.setStatus(1);
        testResult.setTestPlanStage(testStage);
        testResult.setPtype("normal");
        testResult.setTimeOut(600 * 48);
        resultPlanDao.create(testResult);

        TestImage testImage = new TestImage();
        testImage.setImageName(ToolUtil.buildPicName(deviceTestModel.getTestTime() + deviceTestModel.getFromNow(), deviceTestModel.getBarCode()));
        testImage.setImageBarcode(deviceTestModel.getBarCode());
        testImage.setTestTime(deviceTestModel.getTestTime() + deviceTestModel.getFromNow());
        testImage.setTestFromNow(deviceTestModel.getFromNow());
        // The device count is still recorded on the single image even though only one capture is
        // planned.
        testImage.setTestCount(deviceTestModel.getCount());
        testImage.setTestInteral(deviceTestModel.getInteral());
        testImage.setTestExposureAbsolute(deviceTestModel.getExposureAbsolute());
        testImage.setTestPlanResult(testResult);
        testImageDao.create(testImage);

        testResult.setTestImage(testImage);
        resultPlanDao.update(testResult);

        return testResult;
    }

    //开始一次女性检测(重复检测)
    public TestPlanResult startWomanTest(BaseTestType baseTestType, TestPlanResult existingResult, DeviceTestModel deviceTestModel) {
        // baseTestType is used only for this fallback; the repeat path below never reads it.
        if (existingResult == null) {
            return startWomanTest(baseTestType, deviceTestModel);
        }
        int size =  deviceTestModel.getCount();
        // Adds one image per capture to the same result, updating it each time; the result ends up
        // linked to the last image and is returned as is.
        for (int i = 0; i < size; i++) {
            TestImage testImage = new TestImage();
            testImage.setImageName(ToolUtil.buildPicName(deviceTestModel.getTestTime()
                    + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i, deviceTestModel.getBarCode()));
            testImage.setImageBarcode(deviceTestModel.getBarCode());
            testImage.setTestTime(deviceTestModel.getTestTime() + deviceTestModel.getFromNow() + deviceTestModel.getInteral() * i);
            testImage.setTestFromNow(deviceTestModel.getFromNow());
            testImage.setTestCount(deviceTestModel.getCount());
            testImage.setTestInteral(deviceTestModel.getInteral());
            testImage.setTestExposureAbsolute(deviceTestModel.getExposureAbsolute());

            testImage.setTestPlanResult(existingResult);
            testImageDao.create(testImage);

            existingResult.setStatus(1);
            existingResult.setTestImage(testImage);
            resultPlanDao.update(existingResult);
        }
        return existingResult;
    }

    /**
     * Passes the fixed arguments 2 and false to the DAO along with the plan time; their effect is
     * defined inside the DAO.
     */
    public List<TestDataResult> queryResultDataByPlanTime(Timestamp planTime) {
        return resultDataDao.findResultDataByPlanTime(planTime,2,false);
    }

    // 关闭结束
    public void stopTest(List<TestPlanResult> results) {
        // The test type, stage and reagent are all read from the first result only; an empty or
        // null list does nothing.
        if (results != null && results.size() > 0) {
            String stype = results.get(0).getTestPlanStage().getBaseTestType().getTestTypeEnName();
            TestPlanStage apiStage = results.get(0).getTestPlanStage();
            BaseReagent baseReagent = results.get(0).getBaseReagent();
            BaseTestType baseTestType = results.get(0).getTestPlanStage().getBaseTestType();
            if ("sperm".equals(stype)) {
                ApiRest apiRest = new ApiRest(context);
                // Synchronous server call with the current user's token; the local cleanup below
                // runs only when it returns a body, so on a null response or null body nothing is
                // changed.
                BaseResBean<FinishTestResponse> resultBean = apiRest.buildSentFinishTest(BaseApplication.getUser_2().getToken(),"sperm");
                if (resultBean != null && resultBean.getResultObj() != null) {
                    FinishTestResponse finishTestResponse = resultBean.getResultObj();
                    int serverCode = finishTestResponse.getCode();
                    String overSuggest = finishTestResponse.getComment();

                    // Deletes every plan result sharing this reagent, not just the ones passed in,
                    // then removes the stage by id.
                    resultPlanDao.deleteByReagentType(baseReagent);
                    stagePlanDao.delete(apiStage.getId());

                    // Probe for data stages of this test type with status 1; each match is moved
                    // to status 2 and given the server's code and comment.
                    TestDataStage signStage = new TestDataStage();
                    signStage.setStatus(1);
                    signStage.setBaseTestType(baseTestType);
                    List<TestDataStage> stageDatas = stageDataDao.findStageData(signStage);
                    for (TestDataStage stageData : stageDatas) {
                        stageData.setStatus(2);
                        stageData.setServerCode(serverCode);
                        stageData.setOverSuggest(overSuggest);
                        stageDataDao.update(stageData);
                    }
                }
            } else if ("male_fsh".equals(stype)) {
                // Same local cleanup as the sperm branch but with no server call, so the data
                // stages get status 2 without a server code or comment.
                resultPlanDao.deleteByReagentType(baseReagent);
                stagePlanDao.delete(apiStage.getId());

                TestDataStage signStage = new TestDataStage();
                signStage.setStatus(1);
                signStage.setBaseTestType(baseTestType);
                List<TestDataStage> stageDatas = stageDataDao.findStageData(signStage);
                for (TestDataStage stageData : stageDatas) {
                    stageData.setStatus(2);
                    stageDataDao.update(stageData);
                }
            }else if("mock_test".equals(stype)){
                resultPlanDao.deleteByReagentType(baseReagent);
                stagePlanDao.delete(apiStage.getId());

                TestDataStage signStage = new TestDataStage();
                signStage.setStatus(1);
                signStage.setBaseTestType(baseTestType);
                List<TestDataStage> stageDatas = stageDataDao.findStageData(signStage);
                for (TestDataStage stageData : stageDatas) {
                    stageData.setStatus(2);
                    stageDataDao.update(stageData);
                }
            } else {
                // Any other type only sets the first result's status to 0; the stage, the other
                // results and the data stages are left untouched.
                results.get(0).setStatus(0);
                resultPlanDao.update(results.get(0));
            }
        }
    }

    /**
     * Asynchronous form of the sperm cleanup: the type and reagent are captured from the first
     * result when constructed, so the list must be non-empty, and onSucceed applies the server's
     * code and comment.
     */
    private class StopTestCallBack extends ApiRestCallBack<FinishTestResponse> {

        private BaseTestType testType;
        private BaseReagent baseReagent;

        private StopTestCallBack(List<TestPlanResult> results) {
            super(context);
            this.testType = results.get(0).getTestPlanStage().getBaseTestType();
            this.baseReagent = results.get(0).getBaseReagent();
        }

        @Override
        public void onSucceed(BaseResBean<FinishTestResponse> resultBean) {
            FinishTestResponse finishTestResponse = resultBean.getResultObj();
            int serverCode = finishTestResponse.getCode();
            String overSuggest = finishTestResponse.getComment();

            // Deletes plan results by reagent but, unlike the sperm branch in stopTest, leaves the
            // plan stage in place.
            resultPlanDao.deleteByReagentType(baseReagent);

            // Same status 1 to 2 move as in stopTest, with the server code and comment written
            // onto each matching data stage.
            TestDataStage signStage = new TestDataStage();
            signStage.setStatus(1);
            signStage.setBaseTestType(testType);
            List<TestDataStage> stageDatas = stageDataDao.findStageData(signStage);
            for (TestDataStage stageData : stageDatas) {
                stageData.setStatus(2);
                stageData.setServerCode(serverCode);
                stageData.setOverSuggest(overSuggest);
                stageDataDao.update(stageData);
            }
        }
    }

}
