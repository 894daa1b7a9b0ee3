/*
 * Process-wide singleton that caches, for the two test types whose English names are "layegg" and
 * "embryo", a plan, an unfinished stage and that stage's results, plus an int stage type. onCreate
 * creates the HomeService once and then runs the plan, result and stage-type steps in that order.
 * notifyDataChange reruns the same steps while holding the object's lock, and only while a service
 * exists. onDestroy drops the service, so later refreshes do nothing until onCreate is called
 * again.
 */
package com.velnodor.suregna.framework.ViewModel;

import android.content.Context;

import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.process.home.HomeService;

import java.util.List;
import java.util.Observable;

public class MainViewModel extends Observable {
    /**
     * The holder class is loaded on the first get() call, so the instance is created lazily, and
     * class loading makes that creation thread-safe.
     */
    private static class Holder {
        public static MainViewModel instance = new MainViewModel();
    }

    private MainViewModel() {
        // Holds 0 until onCreate runs dealTestStageType.
        testStageType = 0;
    }

    public static MainViewModel get() {
        return Holder.instance;
    }
    private HomeService homeService;

    public void onCreate(Context context){
        // An existing service is kept, so the context from the first onCreate is used until
        // onDestroy clears it.
        if (homeService == null){
            homeService = new HomeService(context);
        }

        dealPlanResult();
        dealTestResult();
        dealTestStageType();
    }

    public void onDestroy(){
        homeService = null;
    }

    public boolean isNull(){
        return homeService == null;
    }

    /**
     * Returns false without a service; neither caller reads the result.
     */
    private boolean dealPlanResult(){
        if (homeService == null){
            return false;
        }

        List<TestPlanResult> testPlanResultList =  homeService.getResultPlanAll();
        // Plans lacking a stage or type are skipped; when several plans share a type, the later
        // one in the list wins, and these fields are not reset when no plan matches.
        for (TestPlanResult testPlanResult : testPlanResultList){
            if (testPlanResult.getTestPlanStage() == null
                    || testPlanResult.getTestPlanStage().getBaseTestType() == null) {
                continue;
            }
            if ("layegg".equals(testPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())){
                testPlanResultLh = testPlanResult;
            }else if ("embryo".equals(testPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName())){
                testPlanResultHcg = testPlanResult;
            }
        }

        return true;
    }

    private boolean dealTestResult(){
        if (homeService == null){
            return false;
        }
        List<TestDataStage> stages = homeService.getStageDataAll();
        // For each matching stage the result list is fetched right away, so each type's list
        // always belongs to the stage stored beside it.
        for (TestDataStage stageData : stages){
            // status 2: stage already finished
            if (stageData.getStatus().intValue() == 2 || stageData.getBaseTestType() == null){
                continue;
            }
            if ("layegg".equals(stageData.getBaseTestType().getTestTypeEnName())){
                // 测试阶段排卵试纸
                testDataStageLh = stageData;
                testDataResultListLh = homeService.getResultDataList(testDataStageLh);
            }else if ("embryo".equals(stageData.getBaseTestType().getTestTypeEnName())){
                // 测试阶段早早孕试纸
                testDataStageHcg = stageData;
                testDataResultListHcg = homeService.getResultDataList(testDataStageHcg);
            }
        }

        return true;
    }


    private void dealTestStageType(){
        // 有早早孕试纸拿到
        testStageType = SpUtil.getTestStageType();
        if (testStageType >= 0){
            return;
        }
        TestDataResult testDataResult = null;
        // The size check keeps get(0) from failing on an empty list; for example, a stored -1 with
        // three HCG results gives 1, while an empty or null list gives 0.
        if (testDataResultListHcg != null && testDataResultListHcg.size() > 0){
            testDataResult = testDataResultListHcg.get(0);
        }
        if (null != testDataResult){
            testStageType = 1;
        }else {
            testStageType = 0;
        }
    }

    private int testStageType;

    private TestPlanResult testPlanResultLh;
    private TestPlanResult testPlanResultHcg;

    private List<TestDataResult> testDataResultListLh;
    private List<TestDataResult> testDataResultListHcg;

    private TestDataStage testDataStageLh;
    private TestDataStage testDataStageHcg;

    public int getTestStageType() {
        return testStageType;
    }

    public TestPlanResult getTestPlanResultLh() {
        return testPlanResultLh;
    }

    public TestPlanResult getTestPlanResultHcg() {
        return testPlanResultHcg;
    }

    public List<TestDataResult> getTestDataResultListLh() {
        return testDataResultListLh;
    }

    public List<TestDataResult> getTestDataResultListHcg() {
        return testDataResultListHcg;
    }

    public TestDataStage getTestDataStageLh() {
        return testDataStageLh;
    }

    public TestDataStage getTestDataStageHcg() {
        return testDataStageHcg;
    }

    /**
     * Unlike onCreate, this never creates a service, and it runs the steps in the same order
     * because the stage type depends on the HCG list.
     */
    public synchronized void notifyDataChange(){
        if (homeService != null){
            dealPlanResult();
            dealTestResult();
            dealTestStageType();
        }
    }
}
