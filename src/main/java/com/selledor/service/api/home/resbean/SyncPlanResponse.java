/*
 * Holds one planned test as read from the schedule: its number, reagent, plan date, time-out,
 * type, dilution fields and status, followed by the same facts for the stage it belongs to.
 * Plan-level and stage-level values are separate fields, so a plan's dilution method and its
 * stage's can differ. Counts and codes are boxed Integers that stay null when absent, while the
 * two needDiluted flags are primitive booleans.
 */
package com.selledor.service.api.home.resbean;

/**
 * One planned test of test_schedule with its stage; dates are "yyyy-MM-dd HH:mm:ss" strings.
 */
public class SyncPlanResponse {
    /**
     * Unboxing num, or any other Integer here, into an int throws NullPointerException when the
     * answer left it out, so check for null first.
     */
    private Integer num;
    private String reagent;
    /**
     * Kept as text; turning it into a date is left to the reader, who uses the pattern noted
     * above.
     */
    private String planDate;
    private Integer timeOut;
    private String ptype;
    private Integer diluteMethod;
    /**
     * A missing needDiluted reads as false and cannot be told apart from an explicit false, unlike
     * the boxed fields around it.
     */
    private boolean needDiluted;
    private Integer status;
    private Integer stageNum;
    private String testType;
    /**
     * Stage begin and end dates are text too, and nothing here checks that the begin date comes
     * before the end date.
     */
    private String stageBeginDate;
    private String stageEndDate;
    private Integer stageStatus;
    /**
     * The stage dilution fields sit beside the plan-level diluteMethod, and nothing here checks
     * that they agree.
     */
    private Integer stageDiluteMethod;
    private Integer stageToDiluteMethod;
    private String stageDiluteChangeTime;
    /**
     * Like needDiluted, this is primitive, so an absent value reads as false.
     */
    private boolean stageNeedDiluted;

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public String getReagent() {
        return reagent;
    }

    public void setReagent(String reagent) {
        this.reagent = reagent;
    }

    public String getPlanDate() {
        return planDate;
    }

    public void setPlanDate(String planDate) {
        this.planDate = planDate;
    }

    public Integer getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Integer timeOut) {
        this.timeOut = timeOut;
    }

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public Integer getDiluteMethod() {
        return diluteMethod;
    }

    public void setDiluteMethod(Integer diluteMethod) {
        this.diluteMethod = diluteMethod;
    }

    public boolean isNeedDiluted() {
        return needDiluted;
    }

    public void setNeedDiluted(boolean needDiluted) {
        this.needDiluted = needDiluted;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStageNum() {
        return stageNum;
    }

    public void setStageNum(Integer stageNum) {
        this.stageNum = stageNum;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public String getStageBeginDate() {
        return stageBeginDate;
    }

    public void setStageBeginDate(String stageBeginDate) {
        this.stageBeginDate = stageBeginDate;
    }

    public String getStageEndDate() {
        return stageEndDate;
    }

    public void setStageEndDate(String stageEndDate) {
        this.stageEndDate = stageEndDate;
    }

    public Integer getStageStatus() {
        return stageStatus;
    }

    public void setStageStatus(Integer stageStatus) {
        this.stageStatus = stageStatus;
    }

    public Integer getStageDiluteMethod() {
        return stageDiluteMethod;
    }

    public void setStageDiluteMethod(Integer stageDiluteMethod) {
        this.stageDiluteMethod = stageDiluteMethod;
    }

    public Integer getStageToDiluteMethod() {
        return stageToDiluteMethod;
    }

    public void setStageToDiluteMethod(Integer stageToDiluteMethod) {
        this.stageToDiluteMethod = stageToDiluteMethod;
    }

    public String getStageDiluteChangeTime() {
        return stageDiluteChangeTime;
    }

    public void setStageDiluteChangeTime(String stageDiluteChangeTime) {
        this.stageDiluteChangeTime = stageDiluteChangeTime;
    }

    public boolean isStageNeedDiluted() {
        return stageNeedDiluted;
    }

    public void setStageNeedDiluted(boolean stageNeedDiluted) {
        this.stageNeedDiluted = stageNeedDiluted;
    }
}
