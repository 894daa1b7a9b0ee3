/*
 * Holds the result of one test paper: a code, the paper, a comment, the display texts and a value.
 */
package com.selledor.service.api.home.resbean;

import java.io.Serializable;

/**
 * One paper's result; showInfo is what the result screens show.
 */
public class TestResultResponse implements Serializable {
    /**
     * Primitive here, so a missing code is 0, while the same field in SyncResultResponse is an
     * Integer that would be null.
     */
    private int code;
    private String testPaper;
    private String comment;
    /**
     * ShowInfoResponse is Serializable, which this field needs for Java serialization of the whole
     * result to work.
     */
    private ShowInfoResponse showInfo;
    private Double value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getTestPaper() {
        return testPaper;
    }

    public void setTestPaper(String testPaper) {
        this.testPaper = testPaper;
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

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
