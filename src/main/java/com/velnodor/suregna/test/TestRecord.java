/*
 * State of one test in progress (status, parameters, test type, reagent, start time, dilution
 * flag, total duration and plan), kept as a plain bean so TestRecordManager can write it to JSON
 * and read it back. isEmpty decides whether a stored record describes a usable running test.
 */
package com.velnodor.suregna.test;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;

public class TestRecord {

    /**
     * Starts idle, and an idle status alone makes isEmpty true.
     */
    private int recordTestStatus = TestManager.TEST_STATUS_IDLE;
    private TestingParamVo testingParamVo;
    private BaseTestType testType;
    private TaskTokenResponse taskTokenResponse;
    private ReagentResponse reagentResponse;
    private long startTestTime;
    private boolean isNeedDiluted;
    /**
     * -1 means unset. isEmpty treats any value up to 0 as missing.
     */
    private int totalTestTime = -1;
    private TestPlanResult testPlanResult;

    public TestRecord() {
        startTestTime = 0;
    }

    public TestingParamVo getTestingParamVo() {
        return testingParamVo;
    }

    public void setTestingParamVo(TestingParamVo testingParamVo) {
        this.testingParamVo = testingParamVo;
    }

    public BaseTestType getTestType() {
        return testType;
    }

    public void setTestType(BaseTestType testType) {
        this.testType = testType;
    }

    public TaskTokenResponse getTaskTokenResponse() {
        return taskTokenResponse;
    }

    public void setTaskTokenResponse(TaskTokenResponse taskTokenResponse) {
        this.taskTokenResponse = taskTokenResponse;
    }

    public long getStartTestTime() {
        return startTestTime;
    }

    public void setStartTestTime(long startTestTime) {
        this.startTestTime = startTestTime;
    }

    public boolean isNeedDiluted() {
        return isNeedDiluted;
    }

    public void setNeedDiluted(boolean needDiluted) {
        isNeedDiluted = needDiluted;
    }

    public int getTotalTestTime() {
        return totalTestTime;
    }

    public void setTotalTestTime(int totalTestTime) {
        this.totalTestTime = totalTestTime;
    }

    public ReagentResponse getReagentResponse() {
        return reagentResponse;
    }

    public void setReagentResponse(ReagentResponse reagentResponse) {
        this.reagentResponse = reagentResponse;
    }

    public TestPlanResult getTestPlanResult() {
        return testPlanResult;
    }

    public void setTestPlanResult(TestPlanResult testPlanResult) {
        this.testPlanResult = testPlanResult;
    }

    public int getRecordTestStatus() {
        return recordTestStatus;
    }

    public void setRecordTestStatus(int recordTestStatus) {
        this.recordTestStatus = recordTestStatus;
    }

    /**
     * Returns true if any one required piece is missing. A new record is empty because it is idle,
     * its start is 0 and its total is -1. A record with everything set except totalTestTime, which
     * is still -1, is also empty.
     */
    public boolean isEmpty(){
        if(this.reagentResponse == null || this.recordTestStatus == TestManager.TEST_STATUS_IDLE || this.startTestTime <= 0 || this.testPlanResult == null || this.totalTestTime <= 0){
            return true;
        }
        return false;
    }



}
