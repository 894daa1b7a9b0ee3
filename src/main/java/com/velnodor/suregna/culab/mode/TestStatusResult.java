/*
 * Status reply with an integer code, a nested Data holding a status string, and a list of
 * TestResultResponse entries. data and testResult stay null until set, so readers must check both
 * before use.
 */
package com.velnodor.suregna.culab.mode;

import com.selledor.service.api.home.resbean.TestResultResponse;
import java.util.List;

public class TestStatusResult {
    private int code;
    private Data data;
    private List<TestResultResponse> testResult;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public List<TestResultResponse> getTestResult() {
        return testResult;
    }

    public void setTestResult(List<TestResultResponse> testResult) {
        this.testResult = testResult;
    }

    /**
     * The status is kept as a String and is not parsed.
     */
    public static class Data {
        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
