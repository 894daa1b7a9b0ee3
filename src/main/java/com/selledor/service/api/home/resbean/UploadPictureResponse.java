/*
 * Lists one result per tested paper after a picture upload. Java serialization of it works only if
 * the list it holds, such as an ArrayList, is itself serializable.
 */
package com.selledor.service.api.home.resbean;

import java.io.Serializable;
import java.util.List;

public class UploadPictureResponse implements Serializable {
    private List<TestResultResponse> testResult;

    public List<TestResultResponse> getTestResult() {
        return testResult;
    }

    public void setTestResult(List<TestResultResponse> testResult) {
        this.testResult = testResult;
    }
}
