/*
 * Holds one test result as read back from the server: its measured values, display texts and
 * colors, dilution and validity flags, and the stage and period it falls in. The stage fields
 * repeat those in SyncPlanResponse and add a stage code and comment, and the period fields add a
 * third level above the stage. Numbers are boxed and stay null when absent, while the diluted,
 * valid and overflow flags are primitive and read as false instead. The same class also serves
 * each entry of SyncMilkResultResponse.
 */
package com.selledor.service.api.home.resbean;

/**
 * One test result of test_data (or of the milk data) with its stage and period; dates are
 * "yyyy-MM-dd HH:mm:ss" strings.
 */
public class SyncResultResponse {
    private Integer num;
    /**
     * reagent and testPaper are both plain strings, and nothing here links one to the other.
     */
    private String reagent;
    private String testPaper;
    /**
     * value, originalValue and curveValue are three separate Doubles. Nothing here derives one
     * from another, and each may be null, so unboxing one without a check throws
     * NullPointerException.
     */
    private Double value;
    private Double originalValue;
    private Double curveValue;
    private String planDate;
    private String testDate;
    /**
     * code and status are Integer, so a missing one is null rather than 0, and comparing either
     * with == against an int unboxes it and throws on null.
     */
    private Integer code;
    private Integer status;
    private String comment;
    /**
     * This may be null when the result carries no display texts, so check it before calling its
     * getters.
     */
    private ShowInfoResponse showInfo;
    private String resultText;
    /**
     * textColor and backgroundColor pair with resultText, just as the three rate fields below pair
     * with rateText; the colors are plain strings and are not parsed here.
     */
    private String textColor;
    private String backgroundColor;
    private String rateText;
    private String rateTextColor;
    private String rateBackgroundColor;
    /**
     * Primitive, so a result without this flag reads as not diluted. The diluteMethod field below
     * is boxed and can be null even when diluted is true.
     */
    private boolean diluted;
    private Integer diluteMethod;
    /**
     * valid and overflow default to false, so a result that is missing valid reads as invalid.
     */
    private boolean valid;
    private boolean overflow;
    private Integer stageNum;
    private String testType;
    /**
     * Dates are text, and the reader parses them with the pattern noted above.
     */
    private String stageBeginDate;
    private String stageEndDate;
    private Integer stageStatus;
    /**
     * The advice map in StageAdviceResponse is keyed by stage code as a String, so this Integer
     * must be turned into text before a lookup; for example, 3 becomes "3".
     */
    private Integer stageCode;
    private String stageComment;
    /**
     * The period fields mirror the stage fields one level up: a number, begin and end date
     * strings, and a status, each null when absent.
     */
    private Integer periodNum;
    private String periodBeginDate;
    private String periodEndDate;
    private Integer periodStatus;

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

    public String getTestPaper() {
        return testPaper;
    }

    public void setTestPaper(String testPaper) {
        this.testPaper = testPaper;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public Double getCurveValue() {
        return curveValue;
    }

    public void setCurveValue(Double curveValue) {
        this.curveValue = curveValue;
    }

    public String getPlanDate() {
        return planDate;
    }

    public void setPlanDate(String planDate) {
        this.planDate = planDate;
    }

    public String getTestDate() {
        return testDate;
    }

    public void setTestDate(String testDate) {
        this.testDate = testDate;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ShowInfoResponse getShowInfo() {
        return showInfo;
    }

    public void setShowInfo(ShowInfoResponse showInfo) {
        this.showInfo = showInfo;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getRateText() {
        return rateText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public String getRateTextColor() {
        return rateTextColor;
    }

    public void setRateTextColor(String rateTextColor) {
        this.rateTextColor = rateTextColor;
    }

    public String getRateBackgroundColor() {
        return rateBackgroundColor;
    }

    public void setRateBackgroundColor(String rateBackgroundColor) {
        this.rateBackgroundColor = rateBackgroundColor;
    }

    public boolean isDiluted() {
        return diluted;
    }

    public void setDiluted(boolean diluted) {
        this.diluted = diluted;
    }

    public Integer getDiluteMethod() {
        return diluteMethod;
    }

    public void setDiluteMethod(Integer diluteMethod) {
        this.diluteMethod = diluteMethod;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isOverflow() {
        return overflow;
    }

    public void setOverflow(boolean overflow) {
        this.overflow = overflow;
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

    public Integer getStageCode() {
        return stageCode;
    }

    public void setStageCode(Integer stageCode) {
        this.stageCode = stageCode;
    }

    public String getStageComment() {
        return stageComment;
    }

    public void setStageComment(String stageComment) {
        this.stageComment = stageComment;
    }

    public Integer getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(Integer periodNum) {
        this.periodNum = periodNum;
    }

    public String getPeriodBeginDate() {
        return periodBeginDate;
    }

    public void setPeriodBeginDate(String periodBeginDate) {
        this.periodBeginDate = periodBeginDate;
    }

    public String getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(String periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Integer getPeriodStatus() {
        return periodStatus;
    }

    public void setPeriodStatus(Integer periodStatus) {
        this.periodStatus = periodStatus;
    }
}
